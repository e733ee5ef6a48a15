/*
 * Stand-in for the MascotCapsule Micro3D v3 API, which no package registry serves. A plain
 * renderer stand-in: it keeps what it is given and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

/** Render effects; the stand-in renderer applies none. */
public class Effect3D {
}
