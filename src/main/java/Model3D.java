import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;

import javax.microedition.m3g.Transform;

/**
 * A figure with its own placement. Copies share the figure and keep separate transforms; the
 * transform is applied before the view's affine.
 */
public final class Model3D
{
	/** Shared scratch for render, so rendering must stay on one thread. */
	private static float[] matrix = new float[16];
	private static AffineTrans local = new AffineTrans();
	private static AffineTrans combined = new AffineTrans();

	private Figure figure;
	private Transform transform = new Transform();

	public Model3D(Figure figure)
	{
		this.figure = figure;
	}

	public final Model3D copy()
	{
		return new Model3D(figure);
	}

	public final void resetTransform()
	{
		transform.setIdentity();
	}

	public final void translate(float x, float y, float z)
	{
		transform.postTranslate(x, y, z);
	}

	/** Turns are fractions of a full turn: 0.25 is a quarter turn about the axis. */
	public final void rotate(float turns, float ax, float ay, float az)
	{
		transform.postRotate(turns * 360.0F, ax, ay, az);
	}

	public final void rotateQuat(float x, float y, float z, float w)
	{
		transform.postRotateQuat(x, y, z, w);
	}

	public final void render()
	{
		transform.get(matrix);
		// rotation in 4096 fixed point, translation in units
		local.m00 = (int) (matrix[0] * 4096.0F);
		local.m01 = (int) (matrix[1] * 4096.0F);
		local.m02 = (int) (matrix[2] * 4096.0F);
		local.m03 = (int) matrix[3];
		local.m10 = (int) (matrix[4] * 4096.0F);
		local.m11 = (int) (matrix[5] * 4096.0F);
		local.m12 = (int) (matrix[6] * 4096.0F);
		local.m13 = (int) matrix[7];
		local.m20 = (int) (matrix[8] * 4096.0F);
		local.m21 = (int) (matrix[9] * 4096.0F);
		local.m22 = (int) (matrix[10] * 4096.0F);
		local.m23 = (int) matrix[11];
		combined.mul(Renderer3D.getAffine(), local);
		Renderer3D.getLayout().setAffineTrans(combined);
		Renderer3D.getGraphics3D().renderFigure(figure, 0, 0, Renderer3D.getLayout(), null);
	}
}
