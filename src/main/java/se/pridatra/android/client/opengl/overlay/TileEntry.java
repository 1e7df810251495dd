package se.pridatra.android.client.opengl.overlay;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLUtils;

import se.pridatra.android.client.util.BitmapTile;
import se.pridatra.android.client.util.RecyclableBitmap;

/** A map tile on the tile layer, placed by its column, row and scale; its key is the tile's. */
public final class TileEntry extends GlMarker {
	/** The tile's image and, once drawn, its GL texture. */
	public static final class Image {
		public final BitmapTile tile;
		int texture;

		Image(BitmapTile tile) {
			this.tile = tile;
		}

		public Integer getTexture() {
			return texture;
		}
	}

	/** The corners of every tile's texture, in the order of its vertices. */
	private static final FloatBuffer TEXTURE_CORNERS = buffer(new float[] {0, 1, 1, 1, 0, 0, 1, 0});

	private final Image image;
	/** The tile's corners in world units, made once. */
	private final FloatBuffer vertices;

	public TileEntry(BitmapTile tile) {
		this.image = new Image(tile);
		name = tile.getKey();
		// Column and row count in pixels of the tile's scale; world units are degrees.
		float x0 = tile.tileX * tile.size / tile.scale, y0 = tile.tileY * tile.size / tile.scale;
		float x1 = x0 + tile.size / tile.scale, y1 = y0 + tile.size / tile.scale;
		vertices = buffer(new float[] {x0, y0, x1, y0, x0, y1, x1, y1});
	}

	public String getKey() {
		return name;
	}

	public Image getTile() {
		return image;
	}

	@Override
	public void draw(GL10 gl, float pixel) {
		BitmapTile tile = image.tile;
		if (image.texture == 0) {
			int[] id = new int[1];
			gl.glGenTextures(1, id, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, id[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, ((RecyclableBitmap) tile.data).getBitmap(), 0);
			image.texture = id[0];
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glColor4f(1, 1, 1, 1);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, image.texture);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TEXTURE_CORNERS);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/** Gives up the texture and the image. */
	@Override
	public void unload(TextureCache cache) {
		cache.release(image);
		image.tile.recycle();
	}
}
