package se.pridatra.android.client.opengl.overlay;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import se.pridatra.android.client.opengl.transform.Matrix4;
import se.pridatra.android.client.opengl.transform.Position;
import se.pridatra.route.GeoPoint;

/** A line through points from..to of a route, drawn in its colour and relative to its position. */
public final class Segment extends GlObject {
	/** The points' world coordinates, less the first one's: x, y pairs. */
	public final float[] vertices;
	/** The vertices as GL takes them, made once. */
	private final FloatBuffer vertexBuffer;
	private final int color;
	private final float width;
	private Position position = new Position();
	private Matrix4 rotation = new Matrix4();

	public Segment(GeoPoint[] points, int from, int to, float bearing, float density, int color, float zoom, Style style) {
		to = Math.min(to, points.length - 1);
		vertices = new float[Math.max(0, to - from + 1) * 2];
		Position origin = new Position().project(points[from]);
		Position p = new Position();
		for (int i = from; i <= to; i++) {
			p.project(points[i]);
			vertices[2 * (i - from)] = p.x - origin.x;
			vertices[2 * (i - from) + 1] = p.y - origin.y;
		}
		vertexBuffer = buffer(vertices);
		this.color = color;
		this.width = Math.max(1, style.size / 2 * density);
	}

	/** A line through the lat, lon pairs in points[from..to) (float indices). */
	public Segment(float[] points, int from, int to, float bearing, float density, int color, float zoom, Style style) {
		this(pairs(points, from, to), 0, (to - from) / 2 - 1, bearing, density, color, zoom, style);
	}

	private static GeoPoint[] pairs(float[] points, int from, int to) {
		GeoPoint[] p = new GeoPoint[(to - from) / 2];
		for (int i = 0; i < p.length; i++) {
			p[i] = new GeoPoint(points[from + 2 * i], points[from + 2 * i + 1]);
		}
		return p;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public Position getPosition() {
		return position;
	}

	public void setRotation(Matrix4 rotation) {
		this.rotation = rotation;
	}

	@Override
	public void draw(GL10 gl, float pixel) {
		gl.glPushMatrix();
		gl.glTranslatef(position.x, position.y, position.z);
		gl.glMultMatrixf(rotation.m, 0);
		color(gl, color);
		gl.glLineWidth(width);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, vertices.length / 2);
		gl.glPopMatrix();
	}
}
