/*
 * Sets the checked state of the my-position toggle button in the host Activity to the value
 * captured at construction; because it changes a view, it is meant to run on the UI thread.
 */
package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.widget.ToggleButton;

import org.microemu.android.se.pridatra.lp.Navigation.R;

final class MyPositionRunnable implements Runnable {

	final NavigationGLEngine engine;
	
	final boolean checked;
	
	MyPositionRunnable(NavigationGLEngine engine, boolean checked) {
		this.engine = engine;
		this.checked = checked;
	}
	
	@Override
	public final void run() {
		Activity context = (Activity) TextureFactory.context;
		ToggleButton myposition = (ToggleButton) context.findViewById(R.id.myposition_button);
		myposition.setChecked(checked);
	}

}
