/*
 * Stand-in for the MascotCapsule Micro3D v3 API, which no package registry serves. A plain
 * renderer stand-in: it keeps what it is given and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	private int centerX;
	private int centerY;
	private int near;
	private int far;
	private int angleX;
	private int angleY;
	private AffineTrans affine;

	public final void setCenter(int x, int y) {
		centerX = x;
		centerY = y;
	}

	public final void setPerspective(int near, int far, int angleX, int angleY) {
		this.near = near;
		this.far = far;
		this.angleX = angleX;
		this.angleY = angleY;
	}

	public final void setAffineTrans(AffineTrans affine) {
		this.affine = affine;
	}
}
