/**
 * A track sprite of radius 85 and height 100 with its own copy of figure 304, placed at its
 * position and turned by its angle; costs scene.chargeStars, blocked when scene.mode has bit 0x4.
 */
public final class SpeedPadSprite extends Sprite {
	public SpeedPadSprite(float x, float y, float z, float angle, int kind) {
		super(x, y, z, angle, kind);
		radius = 85.0F;
		this.height = 100.0F;
		transform = Renderer3D.loadFigure(304, 0x8000002F, true).copy();
		transform.resetTransform();
		transform.translate(this.x, this.y, this.z);
		transform.rotate(this.angle, 0.0F, 0.0F, -1.0F);
	}

	@Override
    public int getCost(TrackScene scene) {
		return scene.chargeStars;
	}

	@Override
    public boolean isBlocked(TrackScene scene) {
		if ((scene.mode & 0x4) != 0) {
			return true;
		}
		return false;
	}

	public void applyTo(Camera camera) {
		culled = false;
		camera.collect(this);
	}
}
