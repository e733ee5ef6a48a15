/*
 * Working replacement for javax.microedition.m3g.Transform (JSR 184), which no package registry
 * serves: the 4x4 matrix members the game calls, with real float math. Points are column vectors
 * and every post* call multiplies on the right, so the last call applies first.
 */
package javax.microedition.m3g;

public class Transform {
	/** Row-major 4x4. */
	private final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public final void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = (i % 5 == 0) ? 1f : 0f;
		}
	}

	public final void get(float[] out) {
		System.arraycopy(m, 0, out, 0, 16);
	}

	public final void postTranslate(float x, float y, float z) {
		postMultiply(new float[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1});
	}

	/** Rotates by angle degrees about the axis (ax, ay, az). */
	public final void postRotate(float angle, float ax, float ay, float az) {
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		float half = (float) Math.toRadians(angle) * 0.5f;
		float s = (float) Math.sin(half) / len;
		postRotateQuat(ax * s, ay * s, az * s, (float) Math.cos(half));
	}

	public final void postRotateQuat(float qx, float qy, float qz, float qw) {
		float len = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
		float x = qx / len, y = qy / len, z = qz / len, w = qw / len;
		postMultiply(new float[] {
			1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), 0,
			2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), 0,
			2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), 0,
			0, 0, 0, 1});
	}

	private void postMultiply(float[] b) {
		float[] r = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				float sum = 0f;
				for (int k = 0; k < 4; k++) {
					sum += m[i * 4 + k] * b[k * 4 + j];
				}
				r[i * 4 + j] = sum;
			}
		}
		System.arraycopy(r, 0, m, 0, 16);
	}

	/** Transforms each x, y, z, w quadruple of v in place. */
	public final void transform(float[] v) {
		for (int i = 0; i + 3 < v.length; i += 4) {
			float x = v[i], y = v[i + 1], z = v[i + 2], w = v[i + 3];
			for (int r = 0; r < 4; r++) {
				v[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
			}
		}
	}
}
