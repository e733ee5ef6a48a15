/*
 * Stand-in for the MascotCapsule Micro3D v3 API, which no package registry serves. A plain
 * renderer stand-in: it keeps what it is given and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
	private final byte[] data;

	public ActionTable(byte[] data) {
		this.data = data;
	}
}
