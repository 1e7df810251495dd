/*
 * A ProgressDialog whose two-argument constructor applies R.style.AppDialogTheme in place of the
 * theme argument, and which stores a settable dismissable flag.
 */
package se.pridatra.android.client.widget;

import android.app.ProgressDialog;
import android.content.Context;

import org.microemu.android.se.pridatra.lp.Navigation.R;

public final class AppProgressDialog extends ProgressDialog {
	public AppProgressDialog(Context context) {
		super(context);
	}

	public AppProgressDialog(Context context, int theme) {
		super(context, R.style.AppDialogTheme);
	}

	private boolean dismissable = false;

	public final void setDismissable(boolean dismissable) {
		this.dismissable = dismissable;
	}
}
