package se.pridatra.android.client.opengl.transform;

/** A 4x4 column-major transform for glMultMatrixf, the identity when new. */
public final class Matrix4 {
	public final float[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

	/** Rotates by the given angles (radians) about x, then y, then z; returns this. */
	public Matrix4 rotate(float ax, float ay, float az) {
		multiply(new float[] {1, 0, 0, 0, 0, cos(ax), sin(ax), 0, 0, -sin(ax), cos(ax), 0, 0, 0, 0, 1});
		multiply(new float[] {cos(ay), 0, -sin(ay), 0, 0, 1, 0, 0, sin(ay), 0, cos(ay), 0, 0, 0, 0, 1});
		multiply(new float[] {cos(az), sin(az), 0, 0, -sin(az), cos(az), 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
		return this;
	}

	private static float cos(float a) {
		return (float) Math.cos(a);
	}

	private static float sin(float a) {
		return (float) Math.sin(a);
	}

	private void multiply(float[] b) {
		float[] r = new float[16];
		for (int c = 0; c < 4; c++) {
			for (int row = 0; row < 4; row++) {
				for (int k = 0; k < 4; k++) {
					r[c * 4 + row] += m[k * 4 + row] * b[c * 4 + k];
				}
			}
		}
		System.arraycopy(r, 0, m, 0, 16);
	}
}
