package se.pridatra.android.client.opengl.overlay;

import javax.microedition.khronos.opengles.GL10;

import se.pridatra.android.client.opengl.transform.Matrix4;
import se.pridatra.android.client.opengl.transform.Position;

/** A point on the map drawn as a dot of its style; highlighted ones are larger. */
public class GlMarker extends GlObject {
	private Position position = new Position();
	private Matrix4 transform = new Matrix4();
	private Style style = Style.DEFAULT;
	public boolean highlight;

	public final void setPosition(Position position) {
		this.position = position;
	}

	/** The marker's own position, to be filled by the engine's projection. */
	public final Position getMatrix() {
		return position;
	}

	public final void setTransform(Matrix4 transform) {
		this.transform = transform;
	}

	public final Matrix4 getTransform() {
		return transform;
	}

	public final void setStyle(Style style) {
		this.style = style;
	}

	protected int getColor() {
		return style.color;
	}

	@Override
	public void draw(GL10 gl, float pixel) {
		color(gl, getColor());
		gl.glPointSize(highlight ? style.size * 1.5f : style.size);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer(new float[] {position.x, position.y, position.z}));
		gl.glDrawArrays(GL10.GL_POINTS, 0, 1);
	}
}
