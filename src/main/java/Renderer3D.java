/*
 * Static front end to the MascotCapsule micro3d Graphics3D, holding one shared layout, camera
 * transform and texture slots. init must run first: it makes the figure cache and texture array
 * and calls setup, which builds the FigureLayout, perspective and the eye, target and up vectors
 * that setCamera fills. loadFigure reads a whole figure package into the cache on a miss and
 * returns the requested key, while projectVertices transforms packed vertex arrays in place with
 * the same camera transform and field of view. Drawing is bracketed by bindGraphics and
 * releaseGraphics.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Renderer3D {
	/**
	 * Four slots; loadTexture fills only slot 0, and figures with the texture flag use slot 0.
	 */
	private static Texture[] textures;
	private static Graphics3D graphics3D;
	private static Hashtable figureCache;
	private static FigureLayout layout;
	private static AffineTrans affine;
	private static Vector3D eye;
	private static Vector3D target;
	private static Vector3D up;
	private static float fov;
	private static float aspect;
	private static int width;
	private static int height;

	private Renderer3D() {
	}

	public static final void init(int offset, int width, int height) {
		figureCache = new Hashtable();
		graphics3D = new Graphics3D();
		textures = new Texture[4];
		setup(offset, width, height);
	}

	/**
	 * The resource name is a slash plus id with its sign bit cleared; a failed read leaves the
	 * slot as it was.
	 */
	public static final void loadTexture(int id) {
		try {
			textures[0] = new Texture("/" + (id & 0x7fffffff), true);
		} catch (IOException e) {
		}
	}

	public static final Texture getTexture(int id) {
		return textures[id];
	}

	public static final Graphics3D getGraphics3D() {
		return graphics3D;
	}

	/**
	 * The clip is set to the viewport before binding.
	 */
	public static final void bindGraphics(Object g) {
		setClip(g);
		graphics3D.bind((Graphics)g);
	}

	/**
	 * Flushed before release so queued drawing reaches the target.
	 */
	public static final void releaseGraphics(Object g) {
		graphics3D.flush();
		graphics3D.release((Graphics)g);
	}

	/**
	 * Fills the cache with the whole package by asking for figure key 0.
	 */
	public static final void loadFigures(int[] ids, int packageId) {
		loadFigure(0, packageId, true);
	}

	/**
	 * A miss with persistent false returns null. Otherwise the stream holds a figure count and an
	 * action count, then per figure a key, a length-prefixed blob and a flag byte where 1 attaches
	 * texture slot 0. Read errors are swallowed, so a key absent from the package returns null.
	 */
	public static final Model3D loadFigure(int id, int packageId, boolean persistent) {
		Model3D model = (Model3D)figureCache.get(new Integer(id));
		if(model == null && persistent) {
			DataInputStream in = null;
			try {
				in = ResourceLoader.openStream(packageId);
				int figureCount = in.readInt();
				int actionCount = in.readInt();

				int i;
				for(i = 0; i < figureCount; ++i) {
					int key = in.readInt();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					Figure figure = new Figure(data);
					if(in.readByte() == 1) {
						figure.setTexture(textures[0]);
					}

					Model3D model3D = new Model3D(figure);
					figureCache.put(new Integer(key), model3D);
				}

				// action tables are read past but not attached
				for(i = 0; i < actionCount; ++i) {
					int key = in.readInt();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					new ActionTable(data);
					figureCache.get(new Integer(key));
				}
			} catch (Throwable e) {
			}
			// Close runs even after a read failure, and anything it throws is caught.
			try {
				in.close();
			} catch (Throwable e) {
			}

			model = (Model3D)figureCache.get(new Integer(id));
		}

		return model;
	}

	private static final void setup(int offset, int width, int height) {
		Renderer3D.width = width;
		Renderer3D.height = height;
		layout = new FigureLayout();
		// Shift binds looser than plus, so the centre is (height + offset) / 2; height 240 with
		// offset 0 gives 120.
		layout.setCenter(Renderer3D.width >> 1, Renderer3D.height + offset >> 1);
		// Integer arithmetic before the divide; height 320, offset 0 and width 240 give 288 / 240
		// = 1.2.
		aspect = (float)(Renderer3D.height * 9 / 10 + (offset >> 2)) / (float)Renderer3D.width;
		setFov(60.0F);
		affine = new AffineTrans();
		eye = new Vector3D();
		target = new Vector3D();
		up = new Vector3D();
	}

	public static final void setClip(Object g) {
		((Graphics)g).setClip(0, 0, width, height);
	}

	/**
	 * Vertices come in groups of four, x, y, z and a fourth slot; both z and that slot receive the
	 * view-space depth. The translation column is used unscaled, and x is scaled by 45 / fov, 0.75
	 * at fov 60, with y flipped and further scaled by aspect.
	 */
	public static final void projectVertices(float[] verts) {
		// rotation entries are 12-bit fixed point, scale them by 1/4096
		float m00 = affine.m00 * 0.00024414062F;
		float m01 = affine.m01 * 0.00024414062F;
		float m02 = affine.m02 * 0.00024414062F;
		float m03 = affine.m03;
		float m10 = affine.m10 * 0.00024414062F;
		float m11 = affine.m11 * 0.00024414062F;
		float m12 = affine.m12 * 0.00024414062F;
		float m13 = affine.m13;
		float m20 = affine.m20 * 0.00024414062F;
		float m21 = affine.m21 * 0.00024414062F;
		float m22 = affine.m22 * 0.00024414062F;
		float m23 = affine.m23;
		float sx = 1.0f / (fov / 45.0f);
		float sy = aspect * sx;

		for(int i = 0; i < verts.length; i += 4) {
			float x = verts[i + 0];
			float y = verts[i + 1];
			float z = verts[i + 2];
			float rx = m00 * x + m01 * y + m02 * z + m03;
			float ry = m10 * x + m11 * y + m12 * z + m13;
			float rz = m20 * x + m21 * y + m22 * z + m23;
			verts[i + 0] = rx * sx * 2.0f;
			verts[i + 1] = -ry * sy * 2.0f;
			verts[i + 2] = rz;
			verts[i + 3] = rz;
		}

	}

	public static final void setFov(float s) {
		fov = s;
		// At fov 60 the scale is 262144 × 60 / 45 = 349525, with the y scale multiplied by aspect;
		// near is 64 and far 32767.
		float scale = 262144.0F * fov / 45.0F;
		layout.setPerspective(64, 32767, (int)scale, (int)(scale * aspect));
	}

	public static final float getFov() {
		return fov;
	}

	public static final FigureLayout getLayout() {
		return layout;
	}

	public static final AffineTrans getAffine() {
		return affine;
	}

	/**
	 * The eye stays in whole units while target and up become 12-bit fixed point, so up (0, 0, 1)
	 * becomes (0, 0, 4096).
	 */
	public static final void setCamera(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ, float upX, float upY, float upZ) {
		eye.set((int)eyeX, (int)eyeY, (int)eyeZ);
		target.set((int)(targetX * 4096.0F), (int)(targetY * 4096.0F), (int)(targetZ * 4096.0F));
		up.set((int)(upX * 4096.0F), (int)(upY * 4096.0F), (int)(upZ * 4096.0F));
		affine.lookAt(eye, target, up);
	}
}
