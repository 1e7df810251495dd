/*
 * Collects the map items under a viewport into the engine's selectedItems and then asks the UI
 * handler to show the popup. Favourites are checked first, the position marker only if no
 * favourite matched, then destinations and disruptions. Afterwards an analytics event is logged
 * and message 1 is sent to uiHandler after 100 ms.
 */
package se.pridatra.android.client.opengl;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.concurrent.Callable;

import se.pridatra.android.client.opengl.overlay.GlObject;
import se.pridatra.android.client.opengl.overlay.GlTile;
import se.pridatra.android.client.opengl.overlay.Selectable;
import se.pridatra.route.Destination;
import se.pridatra.sound.route.traffic.Disruption;

final class PopupCallable implements Callable {
	
	final NavigationGLEngine engine;
	
	final Viewport viewport;
	
	PopupCallable(NavigationGLEngine engine, Viewport viewport) {
		this.engine = engine;
		this.viewport = viewport;
	}
	
	@Override
	public final Object call() {
		boolean show = false;
		for (GlObject object : this.engine.favouriteLayer.getItems()) {
			if (object instanceof Selectable && ((Selectable) object).contains(viewport)) {
				Destination item = (Destination) ((GlTile) object).getItem();
				// A favourite that is hit has its type set to 4 on the shared Destination object
				// itself; in the list adapter, type 4 shows the address as the second line when
				// there is no encoded set.
				item.type = 4;
				engine.selectedItems.add(item);
				show = true;
			}
		}

		// The current-position entry is added only when no favourite was hit.
		if (!show) {
			if (this.engine.positionMarker.contains(viewport)) {
				engine.selectedItems.add(NavigationGLEngine.currentDestination(engine));
			}
		}
		for (GlObject object : this.engine.destinationLayer.getItems()) {
			if (object instanceof Selectable) {
				if (((Selectable) object).contains(viewport)) {
					engine.selectedItems.add((Destination) ((GlTile) object).getItem());
				}
			}
		}

		for (GlObject object : this.engine.disruptionLayer.getItems()) {
			if (object instanceof Selectable) {
				if (((Selectable) object).contains(viewport)) {
					if (object instanceof GlTile) {
						// Disruption tiles of kind 11 never become popup entries.
						if (((GlTile) object).getKind() != 11) {
							engine.selectedItems.add((Disruption) ((GlTile) object).getItem());
						}
					}
				}
			}
		}
		
		Context context = TextureFactory.context;
		FlurryAgent.logEvent("Popup shown in map");
		// Message code 1 reaches the engine's uiHandler after 100 ms, once all matching items have
		// been added above.
		engine.uiHandler.sendEmptyMessageDelayed(1, 100L);
		
		return null;
	}
	
}
