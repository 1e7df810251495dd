/*
 * Replaces the engine's selected marker with a highlighted kind-4 tile at a disruption's position,
 * carrying the disruption as its item, and adds it to the overlay layer after removing the
 * previous selection.
 */
package se.pridatra.android.client.opengl;

import java.util.concurrent.Callable;

import se.pridatra.android.client.opengl.overlay.GlTile;
import se.pridatra.android.client.opengl.transform.Matrix4;
import se.pridatra.sound.route.traffic.Disruption;

final class PlaceDisruptionCallable implements Callable {

	final NavigationGLEngine engine;
	
	final Disruption disruption;
	
	PlaceDisruptionCallable(NavigationGLEngine engine, Disruption disruption) {
		this.engine = engine;
		this.disruption = disruption;
	}
	
	@Override
	public final Object call() {
		// A null selectedTile is checked before contains is called, so this also works when
		// nothing has been selected yet.
		if (engine.selectedTile != null && engine.overlayLayer.contains(engine.selectedTile)) {
			engine.overlayLayer.remove(engine.selectedTile);
		}
		
		engine.selectedTile = new GlTile(disruption.getPosition(), 4, disruption);
		engine.selectedTile.highlight = true;
		engine.selectedTile.setTransform(new Matrix4().rotate(-1.570796F, 0.0F, 0.0F));
		// The position comes from toPosition for the disruption and is shifted by -DEPTH_OFFSET on
		// z, as for the other selected tiles.
		engine.selectedTile.setPosition(NavigationGLEngine.toPosition(engine, disruption.getPosition(), engine.selectedTile.getMatrix()).translate(0.0F, 0.0F, -TextureFactory.DEPTH_OFFSET));
		engine.overlayLayer.add(engine.selectedTile);
		
		return null;
	}
}
