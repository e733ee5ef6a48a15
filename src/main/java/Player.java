/**
 * A self-steering car that each tick turns toward a point at fraction segmentT across the next
 * track segment, eases speed toward a target, and respawns ahead of the leader (scene.camera) when
 * it falls behind. update moves and steers, collide either crashes the car or, while boosting,
 * drains boostEnergy until it runs out, and render draws the chosen path model plus an optional
 * marker. setPath must run before setStart or startBoost, with at least two models, since the
 * random pick takes a remainder by path.length - 1. Once no next segment exists, finished is set
 * and update and render do nothing.
 */
public final class Player extends Camera {
	private static final float boostSpeed = baseSpeed * 1.25f;
	private static final float speedMargin = baseSpeed * 0.15f;
	/**
	 * Shared by every Player, so every fourth resetState across all cars gets the short step
	 * interval.
	 */
	private static int spawnCount = 0;

	private boolean crashed;
	public boolean autoDrive;
	public Model3D marker;
	private Model3D[] path;
	private int modelIndex = 0;
	private float segmentT;
	private float spin;
	private float spinSpeed;
	private float targetSpeed;
	private boolean boosting;
	private float boostEnergy;
	private float boostTimer;
	private float hitCooldown;
	private float stepTimer;
	private float stepInterval;
	private boolean reversed;
	private float steerGain;
	public boolean finished;

	/**
	 * Compared with the squared push length in collide, which avoids a square root.
	 */
	private static final float NEAR_DIST_SQ = square(cruiseSpeed * 0.2f);
	private static final float FAR_DIST_SQ = square(cruiseSpeed * 0.6f);
	/**
	 * Cycled by nextStep as lane positions across a segment, 0 at the x2 end and 1 at the x1 end.
	 */
	private static final float[] STEP_FRACTIONS = {0.3f,0.7f,0.4f,0.5f,0.6f,0.5f};

	private int stepIndex = 0;
	/**
	 * Indexed by modelIndex, so the getOffset methods need modelIndex below 3.
	 */
	private static final float[] OFFSETS_FWD = {110,110,110};
	private static final float[] OFFSETS_BACK = {-110,-110,-110};

	private static float square(float v) {
		return v * v;
	}

	Player(TrackScene scene) {
		super(scene);
	}

	public void setPath(Model3D[] models) {
		this.path = models;
		model = this.path[0];
		modelIndex = 0;
	}

	/**
	 * Passes 1.2 times the smaller of the current speed and cruiseSpeed; for example speed 500
	 * with cruiseSpeed 400 passes 480.
	 */
	public void resetSpeed() {
		float minSpeed = this.speed;
		if (minSpeed > cruiseSpeed) {
			minSpeed = cruiseSpeed;
		}

		applySpeed(false, false, minSpeed * 1.2f);
	}

	/**
	 * The last path model marks a boosting car; reverse raises steerGain from the default 1.45 to
	 * 2 and boostEnergy from the default 300 to 1200.
	 */
	public void startBoost(float speedFactor, boolean reverse) {
		targetSpeed = baseSpeed * speedFactor;
		boosting = true;
		model = path[path.length - 1];
		modelIndex = path.length - 1;
		reversed = reverse;
		if(reversed) {
			steerGain = 2f;
			boostEnergy = 1200f;
		}
	}

	public float getOffsetX() {
		return dirX * OFFSETS_FWD[modelIndex];
	}

	public float getOffsetY() {
		return dirY * OFFSETS_FWD[modelIndex];
	}

	public float getOffsetXBack() {
		return dirX * OFFSETS_BACK[modelIndex];
	}

	public float getOffsetYBack() {
		return dirY * OFFSETS_BACK[modelIndex];
	}

	/**
	 * dx, dy is the push vector; contacts shorter than NEAR only push. Others notify the leader,
	 * then either crash an unboosted car once or cost a boosting car energy.
	 */
	public void collide(float dx, float dy, Camera other, boolean left) {
		float sqDist = dx * dx + dy * dy;
		push(dx, dy);
		if (sqDist < NEAR_DIST_SQ) {
			return;
		}

		scene.camera.onCollision(this);
		if (!crashed && !boosting) {
			scene.game.onGameEvent(6, scene.game.scaleBySpeed(160));
			crashed = true;
		}

		if (!crashed && boosting) {
			if (hitCooldown > 0) {
				return;
			}

			float ratio = scene.camera.speed / topSpeed;
			// Loss grows with the leader's speed squared; at half topSpeed it is 75, and at full
			// speed 300 is capped to 270, so a default 300-energy car survives one full-speed hit
			// and crashes on the second.
			float loss = 300f * ratio * ratio;
			if(loss > 270f) loss = 270f;
			boostEnergy -= loss;
			scene.game.onGameEvent(8, (int)loss);
			// One second of cooldown, which the 0.05 decrement in update uses up in 20 ticks.
			hitCooldown = 1f;
			if (boostEnergy > 0) {
				boostTimer = 1.8f;
				return;
			}

			boostTimer = 0;
			crashed = true;
		}

		// Crashed cars, new or earlier, steer to the near edge, stop, and get a step timer long
		// enough that no new lane is chosen.
		segmentT = left ? 0.9f : 0.1f;
		targetSpeed = 0;
		stepTimer = 1000;
		if (sqDist < FAR_DIST_SQ) {
			return;
		}

		// Only pushes of at least the FAR distance add spin, its sign set by the side hit.
		spinSpeed = left ? 0.8f : -0.8f;
	}

	public void update() {
		if (finished) {
			return;
		}

		Camera leader = scene.camera;
		// Respawn once the leader is two or more segments ahead, unless this car is on a live
		// boost.
		if ((!boosting || crashed) && leader.segIndex - 1 > segIndex) {
			placeOnPath();
		}

		TrackSegment next = null;
		if (segIndex + 1 < scene.segments.length) {
			next = scene.segments[segIndex + 1];
		}

		if (next == null) {
			finished = true;
			return;
		}

		if (tumbling) {
			updateTumble();
		}

		// steer towards the chosen point across the next segment
		float dx = next.x1 - next.x2;
		float dy = next.y1 - next.y2;
		float aimX = next.x2 + dx * segmentT;
		float aimY = next.y2 + dy * segmentT;
		float toX = aimX - posX;
		float toY = aimY - posY;
		float sqDist;
		// Each tick nudges the unit heading by 0.05 times steerGain toward the aim, 0.0725 at the
		// default gain, then renormalises it.
		if ((sqDist = toX * toX + toY * toY) > 0.001f) {
			float inv = 1f / (float)Math.sqrt(sqDist);
			dirX += toX * inv * 0.05f * steerGain;
			dirY += toY * inv * 0.05f * steerGain;
			if (Math.abs(dirX) < 1e-05f) {
				dirX = 0;
			}

			if (Math.abs(dirY) < 1e-05f) {
				dirY = 0;
			}

			float invLen = 1f / (float)Math.sqrt(dirX * dirX + dirY * dirY);
			dirX *= invLen;
			dirY *= invLen;
		}

		// While boosting, more than three segments ahead of the leader slows to 85 percent, a
		// running boostTimer uses boostSpeed, and a leader that is ahead is chased at its speed
		// plus speedMargin.
		float wanted = targetSpeed;
		if (boosting) {
			if (segIndex - leader.segIndex > 3) {
				wanted = targetSpeed * 0.85f;
			} else if (boostTimer > 0) {
				wanted = boostSpeed;
			} else if (!crashed && isAhead(leader, this)) {
				wanted = scene.camera.speed + speedMargin;
			}
		}

		// Speed closes 10 percent of the gap per tick; from 0 toward 400 it reads 40, then 76.
		speed = wanted * 0.1f + speed * 0.9f;
		lateralSpeed *= 0.83f;
		if (Math.abs(lateralSpeed) < 1e-05f) {
			lateralSpeed = 0;
		}

		// Moves along the heading plus a sideways term perpendicular to it, scaled by the 0.05
		// tick.
		posX += (dirX * speed - dirY * lateralSpeed) * 0.05f;
		posY += (dirY * speed + dirX * lateralSpeed) * 0.05f;
		spin += spinSpeed * 0.05f;
		while (spin >= 1f) {
			spin -= 1f;
		}

		while (spin < 0) {
			spin += 1f;
		}

		if (Math.abs(spinSpeed) < 1e-06f) {
			spinSpeed = 0;
		}

		spinSpeed *= 0.93f;
		advanceSegment();
		followGround();
		// Unboosted cars pick the next lane when the timer runs out, then wait the interval plus
		// up to one unit of jitter, about 2000 ticks at interval 100.
		if (!boosting && stepTimer < 0) {
			nextStep();
			float jitter = (MathUtil.nextRandom() & 255) / 255f;
			stepTimer = stepInterval + jitter;
		}

		stepTimer -= 0.05f;
		boostTimer -= 0.05f;
		hitCooldown -= 0.05f;
	}

	/**
	 * True at or past the last index, or when this or the following slot is null.
	 */
	private boolean isPathEnd(int index) {
		return index >= scene.segments.length - 1 || scene.segments[index] == null || scene.segments[index + 1] == null;
	}

	private void nextStep() {
		if(stepIndex >= STEP_FRACTIONS.length) stepIndex = 0;
		segmentT = STEP_FRACTIONS[stepIndex++];
	}
	
	/**
	 * Boosting cars are finished instead of moved; others reappear eight segments ahead of the
	 * leader at a new lane fraction, facing the same fraction of the following segment.
	 */
	private void placeOnPath() {
		if (boosting) {
			finished = true;
			return;
		}

		nextStep();
		segIndex = scene.camera.segIndex + 8;
		if (isPathEnd(segIndex)) {
			finished = true;
			return;
		}

		TrackSegment segment;
		float dx = (segment = scene.segments[segIndex]).x1 - segment.x2;
		float dy = segment.y1 - segment.y2;
		posX = segment.x2 + dx * segmentT;
		posY = segment.y2 + dy * segmentT;
		posZ = segment.roll;
		TrackSegment following;
		dx = (following = scene.segments[segIndex + 1]).x1 - following.x2;
		dy = following.y1 - following.y2;
		float aimX = following.x2 + dx * segmentT;
		float aimY = following.y2 + dy * segmentT;
		dirX = aimX - posX;
		dirY = aimY - posY;
		float invLen = 1f / (float)Math.sqrt((double)(dirX * dirX + dirY * dirY));
		dirX *= invLen;
		dirY *= invLen;
		speed = cruiseSpeed;
		resetState();
		snapToSegment();
		// Picks among all but the last path model, which startBoost keeps for boosting cars.
		int i = ((MathUtil.nextRandom() >> 3) & 255) % (path.length - 1);
		model = path[i];
		modelIndex = i;
	}

	public void setStart(int index) {
		super.setStart(index);
		segmentT = 0.5f;
		stepIndex = 0;
		resetState();
		finished = false;
		reversed = false;
		steerGain = 1.45f;
	}

	private void resetState() {
		crashed = false;
		spin = 0;
		spinSpeed = 0;
		targetSpeed = cruiseSpeed;
		boosting = false;
		int i = ((MathUtil.nextRandom() >> 3) & 255) % (path.length - 1);
		model = path[i];
		modelIndex = i;
		boostEnergy = 300;
		boostTimer = 0;
		hitCooldown = 0;
		// Calls with spawnCount 0, 4, 8 and so on get interval 2; the rest get 100.
		stepInterval = (spawnCount++) % 4 != 0 ? 100f : 2f;
		stepTimer = stepInterval;
	}

	/**
	 * A higher segIndex wins; on equal segIndex the smaller distanceToEnd is ahead, and a full tie
	 * returns false.
	 */
	public static final boolean isAhead(Camera first, Camera second) {
		if(first.segIndex < second.segIndex) return false;
		else if(first.segIndex > second.segIndex) return true;
		else if(first.distanceToEnd < second.distanceToEnd) return true;
		return false;
	}

	public void render() {
		if (finished) {
			return;
		}

		// The model is placed, tilted to the segment surface quaternion, turned by heading, then
		// rolled by tumble and spin.
		float heading = MathUtil.heading(dirX, dirY);
		TrackSegment segment = scene.segments[segIndex];
		model.resetTransform();
		model.translate(posX, posY, posZ);
		model.rotateQuat(segment.qx, segment.qy, segment.qz, segment.qw);
		model.rotate(-heading, 0, 0, 1);
		if (tumbling) {
			model.rotate(tumbleAngle, 1, 0, 0);
		}

		if (Math.abs(spin) > 0.00027777778f) {
			model.rotate(spin, 0, 0, 1);
		}

		model.render();
		if(autoDrive && !crashed) {
			// The phase repeats every 1024 ms; the marker bobs 100 units around 500 above the car.
			float phase = (float)(System.currentTimeMillis() & 1023) / 1024f;
			marker.resetTransform();
			marker.translate(posX, posY, posZ + 500f + (float)Math.sin(phase * Math.PI * 2.0) * 100f);
			marker.rotate(phase, 0, 0, -1);
			marker.render();
		}
	}
}
