/*
 * Stand-in for the MascotCapsule Micro3D v3 API, which no package registry serves. A plain
 * renderer stand-in: it keeps what it is given and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

/**
 * A 3x4 affine matrix: the rotation part in 4096 fixed point (4096 = 1.0), the translation m03,
 * m13, m23 in world units. Unlike the drawing classes it computes for real, because the game
 * projects points through it.
 */
public class AffineTrans {
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	/** Row-major m00..m23. */
	private void set(int[] m) {
		m00 = m[0]; m01 = m[1]; m02 = m[2]; m03 = m[3];
		m10 = m[4]; m11 = m[5]; m12 = m[6]; m13 = m[7];
		m20 = m[8]; m21 = m[9]; m22 = m[10]; m23 = m[11];
	}

	/** this = a x b, applying b first. */
	public final void mul(AffineTrans a, AffineTrans b) {
		int[] m = new int[12];
		int[] ra = {a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23};
		int[] rb = {b.m00, b.m01, b.m02, b.m03, b.m10, b.m11, b.m12, b.m13, b.m20, b.m21, b.m22, b.m23};
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 4; c++) {
				long sum = 0;
				for (int k = 0; k < 3; k++) {
					sum += (long) ra[r * 4 + k] * rb[k * 4 + c];
				}
				sum >>= 12;
				if (c == 3) {
					sum += ra[r * 4 + 3];
				}
				m[r * 4 + c] = (int) sum;
			}
		}
		set(m);
	}

	/**
	 * World to camera view: camera x is right, y down and z forward along look. look and up are
	 * directions in any scale; pos is in world units.
	 */
	public final void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
		float[] f = unit(look.x, look.y, look.z);
		// right = forward x up, down = forward x right
		float[] r = unit(f[1] * up.z - f[2] * up.y, f[2] * up.x - f[0] * up.z, f[0] * up.y - f[1] * up.x);
		float[] d = {f[1] * r[2] - f[2] * r[1], f[2] * r[0] - f[0] * r[2], f[0] * r[1] - f[1] * r[0]};
		m00 = (int) (r[0] * 4096); m01 = (int) (r[1] * 4096); m02 = (int) (r[2] * 4096);
		m10 = (int) (d[0] * 4096); m11 = (int) (d[1] * 4096); m12 = (int) (d[2] * 4096);
		m20 = (int) (f[0] * 4096); m21 = (int) (f[1] * 4096); m22 = (int) (f[2] * 4096);
		m03 = (int) -(r[0] * pos.x + r[1] * pos.y + r[2] * pos.z);
		m13 = (int) -(d[0] * pos.x + d[1] * pos.y + d[2] * pos.z);
		m23 = (int) -(f[0] * pos.x + f[1] * pos.y + f[2] * pos.z);
	}

	private static float[] unit(float x, float y, float z) {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		return new float[] {x / len, y / len, z / len};
	}
}
