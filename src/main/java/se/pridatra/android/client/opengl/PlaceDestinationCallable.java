/*
 * Replaces the engine's selected marker with a highlighted tile for one destination and adds that
 * tile to the overlay layer. The previous selection is removed first so it does not stay in the
 * overlay next to the new one.
 */
package se.pridatra.android.client.opengl;

import java.util.concurrent.Callable;

import se.pridatra.android.client.opengl.overlay.GlTile;
import se.pridatra.android.client.opengl.transform.Matrix4;
import se.pridatra.route.Destination;

/**
 * Adds a {@link GlTile} for a destination to the overlay layer
 */
final class PlaceDestinationCallable implements Callable {

	final NavigationGLEngine engine;
	
	final Destination destination;
	
	PlaceDestinationCallable(NavigationGLEngine engine, Destination destination) {
		this.engine = engine;
		this.destination = destination;
	}
	
	@Override
	public final Object call() {
		if (engine.overlayLayer.contains(engine.selectedTile)) {
			engine.overlayLayer.remove(engine.selectedTile);
		}
		
		engine.selectedTile = new GlTile(this.destination.position, 0, this.destination);
		engine.selectedTile.highlight = true;
		// The -pi/2 rotation is set as the transform. The position comes from toPosition for the
		// destination and is then shifted by -DEPTH_OFFSET along z.
		engine.selectedTile.setTransform(new Matrix4().rotate(-1.570796F, 0.0F, 0.0F));
		engine.selectedTile.setPosition(NavigationGLEngine.toPosition(engine, this.destination.position, engine.selectedTile.getMatrix()).translate(0.0F, 0.0F, -TextureFactory.DEPTH_OFFSET));
		engine.overlayLayer.add(engine.selectedTile);
		
		return null;
	}
}
