package se.pridatra.core.billing;

import se.pridatra.sound.net.ShopEventListener;
import se.pridatra.sound.request.RequestListener;

/**
 * The app side of the shop: told how setup, extension codes and purchases go, and asked to carry
 * out a purchase by the way its payment method names.
 */
public interface ShopCallback {
    void onSetupError(byte reason, Object target);

    void onSetupReady();

    void onSetupResult(String result);

    void onSetupOption(Object xmlStringOption);

    void onPurchaseInitiated(Object[] itemData, Integer responseCode);

    void deliverSubscriptionExtension(String serverMessage, String smsNumber, String smsMessage, boolean showStandardPopup);

    void onCodeVerified(String sku);

    void purchaseBySms(Object methodObj);

    void purchaseByGooglePlay(Object methodObj);

    void purchaseByAmazon(Object methodObj);

    void purchaseByTest(Object methodObj);

    void purchaseByUrl(Object methodObj);

    void onWrongExtensionCode(byte errorCode, Object errorMessage);

    void onServerMessage(String title, String serverMessage, String bodyText1, String bodyText2);

    void setEventListener(ShopEventListener listener);

    void onSetupCompleted();

    void onPurchaseCompleted(String title, String message);

    void resetPollTime();

    void setCountryCode(String countryCode);

    void confirmPurchase(Object methodObj, RequestListener sourceCo);

    void onPurchaseError(byte resourceId, Object paymentMethodObject);
}
