/*
 * Marks a bare map point by replacing the engine's selected marker with a highlighted kind-4 tile
 * that has no item, then adds it to the overlay layer.
 */
package se.pridatra.android.client.opengl;

import java.util.concurrent.Callable;

import se.pridatra.android.client.opengl.overlay.GlTile;
import se.pridatra.android.client.opengl.transform.Matrix4;
import se.pridatra.route.GeoPoint;

final class PlaceTileCallable implements Callable {
	
	final NavigationGLEngine engine;
	
	final GeoPoint point;
	
	PlaceTileCallable(NavigationGLEngine engine, GeoPoint point) {
		this.engine = engine;
		this.point = point;
	}

	@Override
	public final Object call() {
		// The old selection is taken out of the overlay before selectedTile is overwritten, since
		// the reference is lost afterwards.
		if (engine.overlayLayer.contains(engine.selectedTile)) {
			engine.overlayLayer.remove(engine.selectedTile);
		}
		
		engine.selectedTile = new GlTile(point, 4, null);
		engine.selectedTile.highlight = true;
		engine.selectedTile.setTransform(new Matrix4().rotate(-1.570796F, 0.0F, 0.0F));
		// The point is converted by toPosition and shifted by -DEPTH_OFFSET on z, as for the other
		// selected tiles.
		engine.selectedTile.setPosition(NavigationGLEngine.toPosition(engine, point, engine.selectedTile.getMatrix()).translate(0.0F, 0.0F, -TextureFactory.DEPTH_OFFSET));
		engine.overlayLayer.add(engine.selectedTile);
		
		return null;
	}
}
