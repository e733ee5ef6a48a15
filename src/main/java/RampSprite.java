/**
 * A ramp (type 3), drawn with the marker model 303. Driving over it throws the car in the air,
 * which starts a charge; the other car drives over it.
 */
public final class RampSprite extends Sprite
{
	public RampSprite(float x, float y, float z, float angle, int kind)
	{
		super(x, y, z, angle, kind);
		radius = 100.0F;
		height = 60.0F;
		// The transform is set once here, so the ramp never moves.
		transform = Renderer3D.loadFigure(303, 0x8000002F, true).copy();
		transform.resetTransform();
		transform.translate(this.x, this.y, this.z);
		transform.rotate(this.angle, 0.0F, 0.0F, -1.0F);
	}

	/** Ramps give the charges, so they unlock with the charge category's stars. */
	public final int getCost(TrackScene scene)
	{
		return scene.chargeStars;
	}

	public final boolean isBlocked(TrackScene scene)
	{
		return false;
	}
}
