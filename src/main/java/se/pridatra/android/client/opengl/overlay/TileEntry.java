package se.pridatra.android.client.opengl.overlay;

import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLUtils;

import android.graphics.Bitmap;

import se.pridatra.route.TileData;

/** A map tile on the tile layer: its key and its image, placed by its column, row and scale. */
public final class TileEntry extends GlMarker {
	/** The tile's image and, once drawn, its GL texture. */
	public static final class Image {
		public final TileData tile;
		public final Bitmap bitmap;
		int texture;

		Image(TileData tile, Bitmap bitmap) {
			this.tile = tile;
			this.bitmap = bitmap;
		}

		public Integer getTexture() {
			return texture;
		}
	}

	private final String key;
	private final Image image;

	public TileEntry(String key, TileData tile, Bitmap bitmap) {
		this.key = key;
		this.image = new Image(tile, bitmap);
		name = key;
	}

	public String getKey() {
		return key;
	}

	public Image getTile() {
		return image;
	}

	@Override
	public void draw(GL10 gl, float pixel) {
		TileData tile = image.tile;
		if (image.texture == 0) {
			int[] id = new int[1];
			gl.glGenTextures(1, id, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, id[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image.bitmap, 0);
			image.texture = id[0];
		}
		// Column and row count in pixels of the tile's scale; world units are degrees.
		float x0 = tile.tileX * tile.size / tile.scale, y0 = tile.tileY * tile.size / tile.scale;
		float x1 = x0 + tile.size / tile.scale, y1 = y0 + tile.size / tile.scale;
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glColor4f(1, 1, 1, 1);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, image.texture);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, buffer(new float[] {x0, y0, x1, y0, x0, y1, x1, y1}));
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, buffer(new float[] {0, 1, 1, 1, 0, 0, 1, 0}));
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	@Override
	public void unload(TextureCache cache) {
		cache.release(image);
	}
}
