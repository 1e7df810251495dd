package se.pridatra.android.client.opengl.overlay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/** The base of everything a layer holds: a name to find it by and a visibility. */
public abstract class GlObject {
	public String name;
	public boolean visible = true;

	/** Draws this in world units; pixel is the size of one screen pixel in them. */
	public void draw(GL10 gl, float pixel) {
	}

	/** Hands the GL textures this holds to the cache for deletion. */
	public void unload(TextureCache cache) {
	}

	public static FloatBuffer buffer(float[] values) {
		FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		b.put(values).position(0);
		return b;
	}

	protected static void color(GL10 gl, int argb) {
		gl.glColor4f((argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f, (argb >>> 24) / 255f);
	}
}
