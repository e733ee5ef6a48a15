/*
 * Stand-in for the MascotCapsule Micro3D v3 API, which no package registry serves. A plain
 * renderer stand-in: it keeps what it is given and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private Graphics target;

	public final void bind(Graphics g) {
		target = g;
	}

	public final void release(Graphics g) {
		target = null;
	}

	public final void flush() {
	}

	/** Draws nothing: this stand-in has no renderer. */
	public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}
}
