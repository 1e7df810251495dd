package se.pridatra.android.client.opengl.overlay;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** GL textures given up on any thread, deleted on the GL thread at the next frame. */
public final class TextureCache {
	private final List<Integer> released = new ArrayList<Integer>();

	/** Takes a texture id, or a tile image whose texture is then made again when it is drawn. */
	public synchronized void release(Object texture) {
		if (texture instanceof TileEntry.Image) {
			TileEntry.Image image = (TileEntry.Image) texture;
			texture = image.getTexture();
			image.texture = 0;
		}
		if (texture instanceof Integer && (Integer) texture != 0) {
			released.add((Integer) texture);
		}
	}

	public synchronized void flush(GL10 gl) {
		if (!released.isEmpty()) {
			int[] ids = new int[released.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = released.get(i);
			}
			gl.glDeleteTextures(ids.length, ids, 0);
			released.clear();
		}
	}
}
