/**
 * The player's car, which the view follows. Each update is one 50 ms step: the car drives along
 * the track segments, moves across the road on left and right, stays between the road edges and
 * on the ground. segIndex is the cross line ahead of the car, distanceToEnd the distance to it.
 * Player extends it for the other car.
 */
public class Camera
{
	/** The speed limit; the gauge and the speed-scaled scores read it as full speed. */
	public static final float maxSpeed = 3000.0F;
	/** The speed a speed pad gives. */
	public static final float topSpeed = 2800.0F;
	/** The other car's reference speed; a level's percentage scales it. */
	public static final float baseSpeed = 2000.0F;
	/** The speed the car settles to by itself. */
	public static final float cruiseSpeed = 2000.0F;

	/** Distance the car's centre keeps from each road edge, half a car width. */
	private static final float EDGE = 60.0F;
	/** Sideways speed gained per step while left or right is held, and its limit. */
	private static final float STEER = 120.0F;
	private static final float LATERAL_MAX = 800.0F;
	private static final float GRAVITY = 1600.0F;
	/** A push stronger than this rolls the car over once. */
	private static final float TUMBLE_PUSH = 1500.0F;
	/** Wheel centres relative to the body, and the distance of one wheel turn. */
	private static final float[] WHEEL_X = { -45.0F, 45.0F, -45.0F, 45.0F };
	private static final float[] WHEEL_Y = { 70.0F, 70.0F, -70.0F, -70.0F };
	private static final float WHEEL_Z = 40.0F;
	private static final float WHEEL_TURN = 250.0F;

	private static float[] vec = new float[2];

	public TrackScene scene;
	public Model3D model;
	public Model3D bodyModel;
	public Model3D shadowModel;
	public Model3D wheelModel;
	public float posX;
	public float posY;
	public float posZ;
	public float dirX;
	public float dirY;
	public float speed;
	/** Sideways speed, positive to the left, along (-dirY, dirX). */
	public float lateralSpeed;
	public int segIndex;
	public float distanceToEnd;
	public boolean tumbling;
	public float tumbleAngle;

	private boolean steerLeft;
	private boolean steerRight;
	private boolean braking;
	/** In the air after a ramp; landing ends the charge. */
	private boolean airborne;
	private float climbSpeed;
	private float groundZ;
	/** Seconds a pad's speed is held before easing back to cruiseSpeed. */
	private float boostTime;
	private float wheelTurn;

	public Camera(TrackScene scene)
	{
		this.scene = scene;
	}

	/** Stops the car and clears its input, tumble, jump and boost. */
	public final void init()
	{
		dirX = 0.0F;
		dirY = 1.0F;
		speed = 0.0F;
		lateralSpeed = 0.0F;
		tumbling = false;
		tumbleAngle = 0.0F;
		steerLeft = false;
		steerRight = false;
		braking = false;
		airborne = false;
		climbSpeed = 0.0F;
		boostTime = 0.0F;
	}

	/** Places the car on the middle of line index, facing along the road, at cruising speed. */
	public void setStart(int index)
	{
		init();
		TrackSegment segment = scene.segments[index];
		TrackSegment next = scene.segments[index + 1];
		segIndex = index;
		posX = 0.5F * (segment.x1 + segment.x2);
		posY = 0.5F * (segment.y1 + segment.y2);
		dirX = next.bankX;
		dirY = next.bankY;
		speed = cruiseSpeed;
		snapToSegment();
	}

	public final void setInput(boolean left, boolean right, boolean brake)
	{
		steerLeft = left;
		steerRight = right;
		braking = brake;
	}

	public void update()
	{
		TrackSegment[] segments = scene.segments;

		if (tumbling)
		{
			updateTumble();
		}

		if (braking)
		{
			speed *= 0.9F;
		} else if (boostTime > 0.0F)
		{
			boostTime -= 0.05F;
		} else
		{
			speed += (cruiseSpeed - speed) * 0.05F;
		}

		// In the air, and with no key or both keys held, the sideways speed dies away.
		if (airborne || steerLeft == steerRight)
		{
			lateralSpeed *= 0.8F;
		} else if (steerLeft)
		{
			lateralSpeed = Math.min(lateralSpeed + STEER, LATERAL_MAX);
		} else
		{
			lateralSpeed = Math.max(lateralSpeed - STEER, -LATERAL_MAX);
		}

		// The heading eases toward the road direction here and one segment on, so the car takes
		// the bends by itself.
		int i = segIndex > 0 ? segIndex : 1;
		vec[0] = segments[i].bankX;
		vec[1] = segments[i].bankY;

		if (i + 1 < segments.length && segments[i + 1] != null)
		{
			vec[0] += segments[i + 1].bankX;
			vec[1] += segments[i + 1].bankY;
		}

		MathUtil.normalize2D(vec);
		vec[0] = dirX + (vec[0] - dirX) * 0.25F;
		vec[1] = dirY + (vec[1] - dirY) * 0.25F;
		MathUtil.normalize2D(vec);
		dirX = vec[0];
		dirY = vec[1];

		posX += (dirX * speed - dirY * lateralSpeed) * 0.05F;
		posY += (dirY * speed + dirX * lateralSpeed) * 0.05F;
		wheelTurn += speed * 0.05F / WHEEL_TURN;
		wheelTurn -= (int) wheelTurn;
		keepOnRoad();
		advanceSegment();
		followGround();

		if (airborne)
		{
			posZ += climbSpeed * 0.05F;
			climbSpeed -= GRAVITY * 0.05F;

			if (posZ <= groundZ)
			{
				// Landing releases the charge the ramp started.
				posZ = groundZ;
				airborne = false;
				climbSpeed = 0.0F;
				scene.game.onGameEvent(5, 0);
			}
		}
	}

	/** Pushes the car back inside the edges of the span it is in, using the inward join normals. */
	private final void keepOnRoad()
	{
		if (segIndex <= 0)
		{
			return;
		}

		TrackSegment segment = scene.segments[segIndex];
		// left edge through (x1, y1)
		float inside = (posX - segment.x1) * segment.joinX + (posY - segment.y1) * segment.joinY;

		if (inside < EDGE)
		{
			posX += (EDGE - inside) * segment.joinX;
			posY += (EDGE - inside) * segment.joinY;

			// Sideways speed that drives into the edge is dropped.
			if (lateralSpeed * (dirX * segment.joinY - dirY * segment.joinX) < 0.0F)
			{
				lateralSpeed = 0.0F;
			}
		}

		// right edge through (x2, y2)
		inside = (posX - segment.x2) * segment.joinNormalX + (posY - segment.y2) * segment.joinNormalY;

		if (inside < EDGE)
		{
			posX += (EDGE - inside) * segment.joinNormalX;
			posY += (EDGE - inside) * segment.joinNormalY;

			if (lateralSpeed * (dirX * segment.joinNormalY - dirY * segment.joinNormalX) < 0.0F)
			{
				lateralSpeed = 0.0F;
			}
		}
	}

	/**
	 * Moves segIndex past every line the car has crossed and measures distanceToEnd. The last
	 * line of the track is never passed, so segIndex always names a segment.
	 */
	public final void advanceSegment()
	{
		TrackSegment[] segments = scene.segments;

		while (segIndex + 1 < segments.length && segments[segIndex + 1] != null && segments[segIndex].isLeftOf(posX, posY))
		{
			segIndex++;
		}

		TrackSegment segment = segments[segIndex];
		// normX, normY points backward, so the distance is positive before the line.
		distanceToEnd = (posX - segment.x1) * segment.normX + (posY - segment.y1) * segment.normY;
	}

	/** The ground height between the line behind and the line ahead; the car sits on it unless in the air. */
	public final void followGround()
	{
		TrackSegment[] segments = scene.segments;
		TrackSegment segment = segments[segIndex];
		groundZ = segment.roll;

		if (segIndex > 0)
		{
			TrackSegment previous = segments[segIndex - 1];
			float along = -((posX - previous.x1) * previous.normX + (posY - previous.y1) * previous.normY);
			float span = along + distanceToEnd;

			if (span > 1.0F)
			{
				float t = Math.max(0.0F, Math.min(1.0F, along / span));
				groundZ = previous.roll + (segment.roll - previous.roll) * t;
			}
		}

		if (!airborne)
		{
			posZ = groundZ;
		}
	}

	/** Puts the car back on the ground of its segment: no sideways speed, tumble or jump. */
	public final void snapToSegment()
	{
		lateralSpeed = 0.0F;
		tumbling = false;
		tumbleAngle = 0.0F;
		airborne = false;
		climbSpeed = 0.0F;
		advanceSegment();
		followGround();
	}

	/** One roll over the car's cross axis takes a second. */
	public final void updateTumble()
	{
		tumbleAngle += 0.05F;

		if (tumbleAngle >= 1.0F)
		{
			tumbleAngle = 0.0F;
			tumbling = false;
		}
	}

	/**
	 * Sets the speed, up to maxSpeed. hold keeps it for two seconds before it eases back to
	 * cruiseSpeed; launch throws the car in the air, faster cars higher.
	 */
	public final void applySpeed(boolean launch, boolean hold, float newSpeed)
	{
		speed = Math.min(newSpeed, maxSpeed);

		if (hold)
		{
			boostTime = 2.0F;
		}

		if (launch)
		{
			// At cruiseSpeed the car climbs at 1000 units/s and lands after 1.25 s.
			airborne = true;
			climbSpeed = speed * 0.5F;
		}
	}

	/** Adds the velocity (dx, dy), split into forward and sideways speed. */
	public final void push(float dx, float dy)
	{
		speed = Math.max(0.0F, Math.min(maxSpeed, speed + dx * dirX + dy * dirY));
		lateralSpeed += dy * dirX - dx * dirY;

		if (!tumbling && dx * dx + dy * dy > TUMBLE_PUSH * TUMBLE_PUSH)
		{
			tumbling = true;
			tumbleAngle = 0.0F;
		}
	}

	/** A hit on the other car costs a tenth of the speed and ends a pad's boost. */
	public final void onCollision(Player other)
	{
		speed *= 0.9F;
		boostTime = 0.0F;
	}

	/** The road's slope under the car, used as the height of the view direction. */
	public final float getRoll()
	{
		if (segIndex <= 0)
		{
			return 0.0F;
		}

		TrackSegment segment = scene.segments[segIndex];
		TrackSegment previous = scene.segments[segIndex - 1];
		float dx = 0.5F * (segment.x1 + segment.x2 - previous.x1 - previous.x2);
		float dy = 0.5F * (segment.y1 + segment.y2 - previous.y1 - previous.y2);
		return (segment.roll - previous.roll) / (float) Math.sqrt(dx * dx + dy * dy);
	}

	public final float getVelocityX()
	{
		return dirX * speed - dirY * lateralSpeed;
	}

	public final float getVelocityY()
	{
		return dirY * speed + dirX * lateralSpeed;
	}

	/** Front and back of the car relative to its centre; a car is about 220 long. */
	public float getOffsetX()
	{
		return dirX * 110.0F;
	}

	public float getOffsetY()
	{
		return dirY * 110.0F;
	}

	public float getOffsetXBack()
	{
		return dirX * -110.0F;
	}

	public float getOffsetYBack()
	{
		return dirY * -110.0F;
	}

	/** Shadow on the ground, then the body and its four wheels at the car's height. */
	public void render()
	{
		TrackSegment segment = scene.segments[segIndex];
		float heading = MathUtil.heading(dirX, dirY);
		place(shadowModel, segment, heading, groundZ);
		shadowModel.render();
		place(bodyModel, segment, heading, posZ);
		bodyModel.render();

		for (int i = 0; i < 4; i++)
		{
			place(wheelModel, segment, heading, posZ);
			wheelModel.translate(WHEEL_X[i], WHEEL_Y[i], WHEEL_Z);
			// Rolling forward turns the top of the wheel toward +y.
			wheelModel.rotate(wheelTurn, -1.0F, 0.0F, 0.0F);
			wheelModel.render();
		}
	}

	/** Position, segment tilt, heading, then the tumble about the car's cross axis. */
	private final void place(Model3D target, TrackSegment segment, float heading, float z)
	{
		target.resetTransform();
		target.translate(posX, posY, z);
		target.rotateQuat(segment.qx, segment.qy, segment.qz, segment.qw);
		target.rotate(-heading, 0.0F, 0.0F, 1.0F);

		if (tumbling && target != shadowModel)
		{
			target.rotate(tumbleAngle, 1.0F, 0.0F, 0.0F);
		}
	}

	/** The render visitor: draws a sprite's model when it is visible and not culled. */
	public final void collect(Sprite sprite)
	{
		if (sprite.visible && !sprite.culled)
		{
			sprite.transform.render();
		}
	}
}
