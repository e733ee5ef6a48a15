/**
 * A roadside sign (type 0). Touching it scores a sign; it stops the other car.
 */
public final class SignSprite extends Sprite
{
	public SignSprite(float x, float y, float z, float angle, int kind)
	{
		super(x, y, z, angle, kind);
		radius = 60.0F;
		height = 200.0F;
		// The transform is set once here, so the sign never moves.
		transform = Renderer3D.loadFigure(301, 0x8000002F, true).copy();
		transform.resetTransform();
		transform.translate(this.x, this.y, this.z);
		transform.rotate(this.angle, 0.0F, 0.0F, -1.0F);
	}

	public final int getCost(TrackScene scene)
	{
		return scene.signStars;
	}

	public final boolean isBlocked(TrackScene scene)
	{
		return false;
	}
}
