/*
 * Drives the shop, purchase and account screens through Robolectric against a local
 * NavigationServer with a registered account. Robolectric starts no screen by itself, so each step
 * builds an activity, waits on the main looper for the intent it starts or for its list to fill,
 * then builds the next screen from that intent. The flow is chained by hand: shop, product list,
 * payment methods, then the purchase-in-progress screen. setUp clears the billing singletons and
 * Google Play's static binding state, so no earlier purchase carries over. Assertions read list
 * rows through a recursive walk over their text views, and read dialogs through ShadowAlertDialog.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.ScreenTestSupport.initializeRegistered;
import static se.pridatra.android.client.ScreenTestSupport.startServer;
import static se.pridatra.android.client.ScreenTestSupport.stopServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.MarketBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.Navigation.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.BillingManager;
import se.pridatra.android.client.ScreenTestSupport;
import se.pridatra.android.client.ScreenTestSupport.Condition;
import se.pridatra.android.client.billing.amazon.AmazonBillingObserver;
import se.pridatra.android.client.billing.googleplay.SupportState;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.map.TextUtil;
import se.pridatra.route.MenuEntry;
import se.pridatra.route.PaymentMethod;
import se.pridatra.route.SubscriptionProposal;
import se.pridatra.server.NavigationServer;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.request.BillingHelper;

/**
 * The shop, the purchases of each store, the account screens and push messages, as a user meets
 * them, against the stand-in server (and stand-in stores) on this machine. No purchase gets paid.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so each test talks to its own server
     * instance.
     */
    private NavigationServer server;
    /**
     * The registered application from initializeRegistered. It is the context for every intent,
     * and shadowOf(app) is the queue awaitStarted reads started activities from.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // Emptied before registering, so messages queued under an earlier test's account are gone
        // when this account is created.
        BillingHelper.pendingMessages.clear();
        app = initializeRegistered();
        // Both the billing manager and the pending payment in the billing config are reset, so a
        // purchase left pending by a previous test cannot change what the purchase screens show.
        BillingManager.getInstance().reset();
        AppContext.getInstance().billingConfig.clearPendingPayment();
        // Each test is a new process: Google Play's billing connection and state start anew.
        Class<?> billingService = Class.forName("se.pridatra.android.client.billing.googleplay.BillingService");
        // The Google Play service class is reached by name, and its static fields are set by
        // reflection. binding=false and service=null leave no bound store connection from a
        // previous test.
        ReflectionHelpers.setStaticField(billingService, "binding", false);
        ReflectionHelpers.setStaticField(billingService, "service", null);
        // With the state back at UNKNOWN, only the Google Play test, which calls checkSupportState
        // and waits for SUPPORTED, sees that store as supported.
        se.pridatra.android.client.billing.googleplay.BillingManager.state = SupportState.UNKNOWN;
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    /** A frame's time each round, so that layout passes (a spinner's selection) run too. */
    private static void await(Condition condition) throws InterruptedException {
        // At 16 ms a round the wait matches one frame at 60 fps. Posted layout work, such as a
        // spinner applying its selection, gets a chance to run between checks.
        ScreenTestSupport.await(condition, Duration.ofMillis(16));
    }

    /** The next started activity's intent that satisfies the check (others started meanwhile are skipped). */
    private Intent awaitStarted(final String component) throws InterruptedException {
        // A one-element array, because the anonymous Condition can capture only final locals but
        // must hand its match back.
        final Intent[] found = new Intent[1];
        await(new Condition() {
            public boolean holds() {
                // Drains started intents one at a time and stops at the first match, so intents
                // started after it stay queued for the next call. An intent with no component is
                // matched by its data URI instead. For example, an SMS intent matches
                // "smsto:72000", and a browser intent matches "/pay?sku=nav.month". String.valueOf
                // turns a missing URI into "null" rather than failing.
                for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && found[0] == null;
                        i = shadowOf(app).getNextStartedActivity()) {
                    if (String.valueOf(i.getComponent() != null ? i.getComponent().getClassName() : i.getData()).contains(component)) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start, postCreate, resume and makes the window visible, so views
        // and adapters exist when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The texts a list row shows, joined by " | ". */
    private static String row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row, so the text can be read even
        // though the ListView was never laid out.
        View view = list.getAdapter().getView(position, null, list);
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // Empty text views are skipped, so a row with "Navigation 1 month", "49 SEK" and an empty
        // label joins to "Navigation 1 month | 49 SEK" without an extra separator.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void awaitShown(final Activity screen, final int id, final String part) throws InterruptedException {
        await(new Condition() {
            public boolean holds() {
                return shown(screen, id).contains(part);
            }
        });
    }

    /**
     * Waits for at least the given number of rows; more rows also satisfy it, so callers search by
     * content rather than by exact count.
     */
    private static ListView awaitRows(Activity screen, final int rows) throws InterruptedException {
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        await(new Condition() {
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() >= rows;
            }
        });
        return list;
    }

    /** Shop, a category, a product: the payment screen of the product's methods. */
    private ShopPaymentActivity openPayment(String category, String product) throws InterruptedException {
        ShopActivity shop = start(ShopActivity.class, new Intent(app, ShopActivity.class));
        ListView categories = awaitRows(shop, 3);
        // The search starts at row 1, because the catalogue test finds the categories at rows 1
        // and 2.
        int c = 1;
        while (!row(categories, c).contains(category)) {
            c++;
        }
        shadowOf(categories).performItemClick(c);
        // awaitStarted skips any other activity started meanwhile and takes the product list's
        // intent.
        ShopProductActivity products = start(ShopProductActivity.class, awaitStarted("ShopProductActivity"));
        ListView list = awaitRows(products, 1);
        int p = 0;
        while (!row(list, p).contains(product)) {
            p++;
        }
        shadowOf(list).performItemClick(p);
        return start(ShopPaymentActivity.class, awaitStarted("ShopPaymentActivity"));
    }

    /** Chooses the payment method with the header and buys: the purchase screen that runs it. */
    private ShopPurchaseInProgressActivity buy(ShopPaymentActivity payment, String method) throws InterruptedException {
        ListView list = awaitRows(payment, 1);
        int m = 0;
        while (!row(list, m).contains(method)) {
            m++;
        }
        shadowOf(list).performItemClick(m);
        // The confirmation dialog opened by the method click; only after its positive button does
        // the purchase screen start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return start(ShopPurchaseInProgressActivity.class, awaitStarted("ShopPurchaseInProgressActivity"));
    }

    /** The purchase screen run with a payment method as the shop hands it on. */
    private ShopPurchaseInProgressActivity purchase(PaymentMethod method) throws Exception {
        Intent intent = new Intent(app, ShopPurchaseInProgressActivity.class);
        // The method travels serialized under the key "PaymentMethod", as the shop passes it, so
        // this skips the shop screens entirely.
        IntentReceivers.putSerialized(intent, "PaymentMethod", method);
        return start(ShopPurchaseInProgressActivity.class, intent);
    }

    @Test
    public void shopListsTheServersCatalogue() throws InterruptedException {
        ShopActivity shop = start(ShopActivity.class, new Intent(app, ShopActivity.class));
        ListView categories = awaitRows(shop, 3);
        // Each category row shows one text, so the joined row is just its name.
        assertEquals("Navigation", row(categories, 1));
        assertEquals("Traffic", row(categories, 2));

        shadowOf(categories).performItemClick(1);
        ShopProductActivity products = start(ShopProductActivity.class, awaitStarted("ShopProductActivity"));
        ListView list = awaitRows(products, 3);
        // Product rows join name and price, in the server's order (month, year, day), not sorted.
        assertEquals("Navigation 1 month | 49 SEK", row(list, 0));
        assertEquals("Navigation 1 year | 399 SEK", row(list, 1));
        assertEquals("Navigation 1 day | 9 SEK", row(list, 2));

        shadowOf(list).performItemClick(0);
        ShopPaymentActivity payment = start(ShopPaymentActivity.class, awaitStarted("ShopPaymentActivity"));
        ListView methods = awaitRows(payment, 2);
        // The first payment row is named after the product itself, which is how buy() picks the
        // web payment with "Navigation 1 month".
        assertEquals("Navigation 1 month", row(methods, 0));
        assertEquals("SMS | Pay with your phone bill", row(methods, 1));
    }

    @Test
    public void termsComeBeforeBuyingAProductThatHasThem() throws InterruptedException {
        ListView methods = awaitRows(openPayment("Navigation", "Navigation 1 day"), 2);
        // For a product with terms, the method click opens the terms screen instead of the
        // confirmation dialog.
        shadowOf(methods).performItemClick(0);
        ShopAdditionalInfoActivity terms = start(ShopAdditionalInfoActivity.class, awaitStarted("ShopAdditionalInfoActivity"));
        List<String> texts = new ArrayList<String>();
        collect(terms.findViewById(R.id.shop_inner), texts);
        assertTrue(texts.toString(), texts.contains("Navigation for one day in your country for 9 SEK."));
        View buy = terms.findViewById(R.id.button1);
        // The buy button stays disabled after one checkbox and is enabled only once the second is
        // ticked too.
        terms.findViewById(R.id.checkbox1).performClick();
        assertFalse(buy.isEnabled());
        terms.findViewById(R.id.checkbox2).performClick();
        assertTrue(buy.isEnabled());
        buy.performClick();
        // After the terms, the same confirmation dialog as in buy() must still be accepted before
        // the purchase starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStarted("ShopPurchaseInProgressActivity");
    }

    @Test
    public void webSmsAmazonAndServerPurchasesEndUnpaid() throws Exception {
        ShopPurchaseInProgressActivity web = buy(openPayment("Navigation", "Navigation 1 month"), "Navigation 1 month");
        // The web method starts a view intent whose URI carries the product's sku; it matches on
        // data, not on a component.
        assertTrue(awaitStarted("/pay?sku=nav.month") != null);
        awaitShown(web, R.id.purchase_init_text, "Payment not received.");

        ShopPurchaseInProgressActivity sms = buy(openPayment("Traffic", "Traffic 1 month"), "SMS");
        Intent message = awaitStarted("smsto:72000");
        // The SMS body is the sku, a space, then the account id.
        assertEquals("traffic.month " + AppContext.getInstance().account.accountId, message.getStringExtra("sms_body"));
        awaitShown(sms, R.id.purchase_init_text, "Payment not received.");

        // Amazon answers through the observer that an Amazon build registers: a failed purchase
        // leaves the purchase in progress.
        PurchasingManager.registerObserver(new AmazonBillingObserver(app));
        PaymentMethod amazon = new PaymentMethod();
        amazon.type = 4;
        amazon.sku = "nav.month";
        // Starts the purchase screen directly with the hand-built method, after the observer is
        // registered so the store's answer has somewhere to go.
        ShopPurchaseInProgressActivity store = purchase(amazon);
        awaitShown(store, R.id.purchase_init_text, app.getString(
                R.string.MOBILE_SHOP_YOUR_PURCHASE_IS_PROCESSED_CONFIRMATION_WHEN_PURCHASE_IS_FINISHED));

        // The server's own purchase (type 11) makes an order that stays unpaid.
        PaymentMethod own = new PaymentMethod();
        own.type = 11;
        own.sku = "nav.year";
        ShopPurchaseInProgressActivity order = purchase(own);
        awaitShown(order, R.id.purchase_init_text, "for nav.year: payment not received.");
        // An ended, unpaid order switches the screen title to the general info string.
        assertEquals(app.getString(R.string.GENERAL_INFO), order.getTitle());

        // Polled again, the pending order stays unpaid and the purchase in progress.
        ShopPurchaseInProgressActivity polled = buy(openPayment("Navigation", "Navigation 1 month"), "SMS");
        // The SMS path is chosen again for a product already pending. The sleep lets background
        // polling run, and idling the looper delivers its posted results before the text and
        // spinner are checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.MOBILE_SHOP_YOUR_PURCHASE_IS_PROCESSED_CONFIRMATION_WHEN_PURCHASE_IS_FINISHED),
                shown(polled, R.id.purchase_init_text));
        assertEquals(View.VISIBLE, polled.findViewById(R.id.purchase_progress_bar).getVisibility());
    }

    @Test
    public void googlePlayPurchaseIsCancelledByTheStoreAndStaysUnpaid() throws Exception {
        // The stand-in store is bound where the store's service would be.
        Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
        // The service's binder is mapped to the store's bind intent, so when the app calls
        // bindService with that intent it connects to this service.
        IBinder store = Robolectric.setupService(MarketBillingService.class).onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", MarketBillingService.class.getName()), store);
        // Support is checked once the binding exists; the wait below ends only when the manager
        // reports SUPPORTED.
        se.pridatra.android.client.billing.googleplay.BillingManager.checkSupportState(app);
        await(new Condition() {
            public boolean holds() {
                return se.pridatra.android.client.billing.googleplay.BillingManager.state == SupportState.SUPPORTED;
            }
        });

        ShopPurchaseInProgressActivity purchase = buy(openPayment("Navigation", "Navigation 1 month"), "Navigation 1 month");
        // The store's checkout opens (and, here, goes through at once); the store reports the order
        // cancelled, so the server gives no receipt.
        awaitShown(purchase, R.id.purchase_init_text, app.getString(R.string.FAILED_TO_GET_SERVICES));
        assertEquals(app.getString(R.string.GENERAL_INFO), purchase.getTitle());
        // A recorded intent-sender request shows the purchase launched the store's checkout
        // through startIntentSenderForResult.
        assertNotNull(shadowOf(purchase).getLastIntentSenderRequest());

        MyServicesActivity services = start(MyServicesActivity.class, new Intent(app, MyServicesActivity.class));
        // After the cancelled order, the services screen lists the sku as not active.
        assertEquals("nav.month: not active", row(awaitRows(services, 1), 0));
    }

    @Test
    public void profileEmailReachesTheServer() throws InterruptedException {
        MyProfileActivity profile = start(MyProfileActivity.class, new Intent(app, MyProfileActivity.class));
        ((TextView) profile.findViewById(R.id.email_edit)).setText("driver@example.org");
        // Saving sends the address to the server; the wait ends when a dialog's message contains
        // it.
        profile.findViewById(R.id.save_button).performClick();
        await(new Condition() {
            public boolean holds() {
                AlertDialog shownDialog = ShadowAlertDialog.getLatestAlertDialog();
                return shownDialog != null && shadowOf(shownDialog).getMessage().toString().contains("driver@example.org");
            }
        });

        // The account screen's profile, from the server, opens the profile with the new address.
        MyWisepilotActivity account = start(MyWisepilotActivity.class, new Intent(app, MyWisepilotActivity.class));
        // The account screen's entries come from the server, so the code waits for three rows
        // before using row 0.
        ListView entries = awaitRows(account, 3);
        assertEquals(app.getString(R.string.MOBILE_SHOP_MY_PROFILE), row(entries, 0));
        shadowOf(entries).performItemClick(0);
        MyProfileActivity again = start(MyProfileActivity.class, awaitStarted("MyProfileActivity"));
        assertEquals("driver@example.org", shown(again, R.id.email_edit));
        // The profile's login text includes the account id registered in setUp.
        assertTrue(shown(again, R.id.login_text).contains(AppContext.getInstance().account.accountId));
    }

    @Test
    public void accountScreenShowsTheServersLicence() throws InterruptedException {
        MyWisepilotActivity account = start(MyWisepilotActivity.class, new Intent(app, MyWisepilotActivity.class));
        assertTrue(shown(account, R.id.my_wisepilot_text).contains(AppContext.getInstance().account.accountId));
        ListView entries = awaitRows(account, 3);
        // The licence entry is the third row of the account list.
        assertEquals(app.getString(R.string.MOBILE_SHOP_LICENSE_INFORMATION), row(entries, 2));
        shadowOf(entries).performItemClick(2);
        await(new Condition() {
            public boolean holds() {
                AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
                return licence != null && shadowOf(licence).getMessage().toString().startsWith("This licence lets you use");
            }
        });
    }

    @Test
    public void serverActionOfAServiceBuysBySms() throws InterruptedException {
        MyServicesActivity screen = start(MyServicesActivity.class, new Intent(app, MyServicesActivity.class));
        MenuEntry service = new MenuEntry();
        service.id = 11;
        service.target = "nav.month";
        // Calls the service action directly with a hand-built entry. With id 11 and target
        // "nav.month", it starts an SMS with body "nav.month <accountId>" and shows a dialog
        // telling the user to send it.
        screen.performServiceAction(service);
        Intent message = awaitStarted("smsto:72000");
        assertEquals("nav.month " + AppContext.getInstance().account.accountId, message.getStringExtra("sms_body"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Send the SMS that opens to buy nav.month.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void wrongExtensionCodeShowsTheServersError() throws InterruptedException {
        SubscriptionProposal subscription = new SubscriptionProposal();
        subscription.name = "nav.month";
        // The proposal is passed through ObjectRegistry by key, not as a parcel; the screen looks
        // it up with the key under dataKey.
        Intent intent = new Intent(app, EnterCodeActivity.class).putExtra(ObjectRegistry.dataKey, ObjectRegistry.register(subscription));
        EnterCodeActivity enter = start(EnterCodeActivity.class, intent);
        ((TextView) enter.findViewById(R.id.enter_code_input)).setText("1234");
        enter.findViewById(R.id.enter_code_send).performClick();
        await(new Condition() {
            public boolean holds() {
                AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
                // The expected text is built with TextUtil.errorMessage from the same code and
                // server text, so the check holds whatever format errorMessage uses.
                return error != null && shadowOf(error).getMessage().toString()
                        .equals(TextUtil.errorMessage((byte) 63, "Not a valid code: 1234"));
            }
        });
    }
}
