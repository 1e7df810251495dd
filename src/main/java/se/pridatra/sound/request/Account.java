package se.pridatra.sound.request;

import java.io.IOException;

import se.pridatra.core.billing.ShopCallback;
import se.pridatra.core.ui.RecordStorage;
import se.pridatra.map.TextUtil;
import se.pridatra.sound.logging.Logger;

/**
 * The client's account on the server: its id and the session every request carries, kept in
 * record 1 (the record a "not registered" error clears). Setup runs through it: the terms
 * (onSetupResult, then onSetupReady) and the registration (onSetupCompleted) reach the screen
 * through the purchase callbacks; a failed request reaches it as onSetupError. So does an
 * extension code: verified and delivered, or refused as a wrong code.
 */
public final class Account implements RequestListener {
    private static final int RECORD = 1;

    public String accountId;
    public String sessionToken;
    /** The last purchase receipt the server sent. */
    public String receipt;

    private final ShopCallback purchaseListener;

    private Account(ShopCallback purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    /** The saved account, or an unregistered one. */
    public static Account load(ShopCallback purchaseListener) {
        Account account = new Account(purchaseListener);
        byte[] data = RecordStorage.read(RECORD);
        String[] fields = data == null ? new String[0] : new String(data, java.nio.charset.StandardCharsets.UTF_8).split("\n");
        if (fields.length == 2) {
            account.accountId = fields[0];
            account.sessionToken = fields[1];
            BillingHelper.sessionToken = account.sessionToken;
        }
        return account;
    }

    public boolean isRegistered() {
        return accountId != null && sessionToken != null;
    }

    /** The number of the account id (the server's ids are a letter and a number), 0 when unregistered. */
    public int getUserId() {
        String digits = accountId == null ? "" : accountId.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public ShopCallback getPurchaseListener() {
        return purchaseListener;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    /** Asks the server for the terms of use. */
    public BillingHelper requestTerms() {
        return BillingHelper.createEulaRequest(this);
    }

    /** Registers a new account on the server. */
    public BillingHelper register() {
        return BillingHelper.createRegistrationRequest(this);
    }

    /** Sends an extension code for the subscription. */
    public BillingHelper sendExtensionCode(String code) {
        return BillingHelper.createExtensionCodeRequest(code, this);
    }

    /** Forgets the account, as when the server no longer knows it. */
    public void clear() {
        accountId = null;
        sessionToken = null;
        BillingHelper.sessionToken = null;
        RecordStorage.delete(RECORD);
    }

    @Override
    public void onRequestFinished(BillingHelper request, int code, Object result) {
        if (code == BillingHelper.OP_EULA) {
            purchaseListener.onSetupResult((String) result);
            purchaseListener.onSetupReady();
        } else if (code == BillingHelper.OP_REGISTER) {
            Object[] ids = (Object[]) result;
            accountId = (String) ids[0];
            sessionToken = (String) ids[1];
            try {
                RecordStorage.write(RECORD, (accountId + "\n" + sessionToken).getBytes(java.nio.charset.StandardCharsets.UTF_8), true);
            } catch (IOException e) {
                Logger.DebugLog.error("Failed to save the account", e);
            }
            purchaseListener.onSetupCompleted();
        } else if (code == BillingHelper.OP_EXTENSION_CODE) {
            Object[] extension = (Object[]) result;
            purchaseListener.onCodeVerified((String) extension[0]);
            purchaseListener.deliverSubscriptionExtension((String) extension[1], null, null, true);
        }
    }

    @Override
    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
        if (status == BillingHelper.STATUS_CANCELLED) {
            return;
        }
        if (code == BillingHelper.OP_EXTENSION_CODE) {
            purchaseListener.onWrongExtensionCode(status, TextUtil.errorMessage(status, data));
        } else {
            purchaseListener.onSetupError(status, TextUtil.errorMessage(status, data));
        }
    }
}
