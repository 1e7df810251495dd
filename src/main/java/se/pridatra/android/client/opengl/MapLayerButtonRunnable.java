/*
 * Shows the map layer button on the host Activity unless the engine is in view mode 6, where the
 * button is hidden; because it changes a view, it has to run on the UI thread.
 */
package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.view.View;

import org.microemu.android.se.pridatra.lp.Navigation.R;

final class MapLayerButtonRunnable implements Runnable {
	
	final NavigationGLEngine engine;
	
	MapLayerButtonRunnable(NavigationGLEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public final void run() {
		Activity host = (Activity)TextureFactory.context;
		View layersButton = host.findViewById(R.id.map_layer_button);
		if (engine.viewMode != 6){
			layersButton.setVisibility(View.VISIBLE);
		} else {
			layersButton.setVisibility(View.GONE);
		}
	}

}
