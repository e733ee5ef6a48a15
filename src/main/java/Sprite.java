/**
 * An object on the track that the car can touch. type 0 is a sign, 1 a pickup, 2 a speed pad,
 * 3 a ramp that starts a charge. A touched sprite goes inactive, so it counts once per race.
 */
public abstract class Sprite
{
	public float x;
	public float y;
	public float z;
	public float angle;
	public int type;
	public int variant;
	public float radius;
	public float height;
	public boolean active;
	public boolean culled;
	public boolean visible;
	public Model3D transform;
	/** The car that renders this sprite, taken from the scene in reset. */
	Camera camera;

	public Sprite(float x, float y, float z, float angle, int type)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.angle = angle;
		this.type = type;
	}

	/** A sprite takes part in this race when its variant is within the scene's cost. */
	public final void reset(TrackScene scene)
	{
		camera = scene.camera;
		active = variant <= getCost(scene) && !isBlocked(scene);
		culled = false;
		visible = false;
	}

	public final void hit(Camera car)
	{
		active = false;

		switch (type)
		{
			case 0:
				car.scene.game.onGameEvent(1, 0);
				break;
			case 1:
				car.scene.game.onGameEvent(2, 0);
				break;
			case 2:
				car.applySpeed(false, true, Camera.topSpeed);
				break;
			case 3:
				// The ramp throws the car in the air; Camera.update ends the charge on landing.
				car.applySpeed(true, false, car.speed);
				car.scene.game.onGameEvent(4, 0);
				break;
			default:
				break;
		}
	}

	public void update()
	{
		visible = active;
	}

	/** Culls a sprite that lies more than 300 units behind the car, then hands it over. */
	public void applyTo(Camera c)
	{
		culled = MathUtil.dot(x - c.posX, y - c.posY, c.dirX, c.dirY) < -300.0F;
		c.collect(this);
	}

	public abstract int getCost(TrackScene scene);

	public abstract boolean isBlocked(TrackScene scene);
}
