package se.pridatra.android.client.activity;

/**
 * Carries out an action the server sends in reply to a service request, on the screen's UI
 * thread: a message to show, a number to dial, a product to buy by SMS, a page to open.
 */
final class ServerActionHandler {
	final BaseActivity activity;

	ServerActionHandler(BaseActivity activity) {
		this.activity = activity;
	}

	/** action: {message, title, phone, product id, product data, url}; a null field is no step. */
	void handle(Object[] action) {
		activity.runOnUiThread(new ServerActionRunnable(this, (String) action[0], (String) action[1], (String) action[2],
				(String) action[3], (String) action[4], (String) action[5]));
	}
}
