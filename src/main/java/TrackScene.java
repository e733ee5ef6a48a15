/*
 * Sets up and runs one race scene: it loads models, track data, cloud strips and lens flares, then
 * advances a phase state machine each tick and draws the result. Callers go through configure,
 * then loadModels and loadScene, then start. start reloads track data only when the track number
 * changed, positions both vehicles and resets sprites. After that, update and renderScene are
 * called alternately. Both share the camera and player objects, the segments array, the smoothed
 * view pose and phaseTime, which drives the intro sweep, the start lights and the end of the race.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class TrackScene
{
	/**
	 * Twelve image ids per track, one row each. loadClouds reads entry i + trackNumber * 12, so
	 * with 48 entries trackNumber must stay in 0..3.
	 */
	private final static int[] cloudImageIds = new int[] {
		29, 26, 27, 26, 27, 28, 29, 26, 27, 26, 27, 28,
		33, 30, 31, 30, 31, 32, 33, 30, 31, 30, 31, 32,
		37, 34, 35, 34, 35, 36, 37, 34, 35, 34, 35, 36,
		29, 26, 27, 26, 27, 28, 29, 26, 27, 26, 27, 28
	};

	/**
	 * A value of -1 means no track is loaded. start compares this with trackNumber so that a
	 * restart on the same track skips reloading.
	 */
	public int loadedTrack = -1;
	/**
	 * Sized by loadTrack; trailing slots can stay null, and linkSegments treats the first null
	 * slot as the end of the track.
	 */
	public TrackSegment[] segments;
	public Chase3D game;
	public Camera camera;
	public int signStars;
	public int chargeStars;
	public int pickupStars;
	
	
	private Player player;
	/**
	 * Top edge of the clip rectangle that drawBackground applies while painting sky, clouds and
	 * ground.
	 */
	private int clipY;
	private int viewHeight, groundHeight;
	private int skyColor;
	private int groundColor;
	private Image[] clouds;
	/**
	 * Phase values used by update and renderScene: 0 idle after the race, 1 intro sweep, 2 racing,
	 * 3 past the finish, 4 set by enterResults.
	 */
	private int racePhase;
	private int trackNumber;
	private TrackSection[] sections;
	/**
	 * Percent from configure divided by 100, passed to player.startBoost.
	 */
	private float scale;
	private SpriteDefinition[] spriteDefinitions;
	private int cloudWidth;
	/**
	 * Width of all twelve cloud images side by side; one full heading turn scrolls the strip by
	 * this amount.
	 */
	private int cloudRepeatWidth;
	/**
	 * Smoothed view pose handed to Renderer3D; the overlay drawing methods restore the camera from
	 * these fields after drawing with a fixed camera.
	 */
	private float viewX, viewDirY, viewY, viewZ;
	private Model3D startLight0;
	private Model3D startLight1;
	private Model3D startLight2;
	private Model3D startLight3;
	private Model3D logo;
	/**
	 * Five points of four floats (x, y, z, w) for drawOcclusion; Renderer3D.projectVertices
	 * overwrites them in place.
	 */
	private float[] coords = new float[5 * 4];
	private Image bulb;
	private Image light;
	private Image spot;
	/**
	 * Diameter of the largest flare image, derived from the display size in createFlares.
	 */
	private int flareSize;
	private int horizonY;

	private int viewWidth;
	private int cloudHeight;
	public int mode;

	/**
	 * Advances by 50 per update. The intro and start-light thresholds are multiples of 1023: 1023,
	 * 2046, 3069, 4092 and 5115.
	 */
	private int phaseTime;

	private float viewDirX;

	public static int drawCount;

	/**
	 * Output of checkCollision, read right after it returns true.
	 */
	private float impulseX;

	private float impulseY;

	/**
	 * Two 2D points per vehicle, reused on every resolveCollisions call; row 0 comes from the
	 * front offset getters and row 1 from the back ones.
	 */
	private float[][] cameraCorners = new float[2][2];

	private float[][] playerCorners = new float[2][2];

	/**
	 * Per occlusion point, whether its section has type 1 and so gets ground colour painted over
	 * it.
	 */
	boolean[] fillsGround = new boolean[5];

	public TrackScene(Chase3D midlet, int width, int height)
	{
		game = midlet;
		viewWidth = width;
		// The horizon sits 16 pixels plus an eighth of the height from the top. For example, a
		// height of 320 gives horizonY 56 and groundHeight 264.
		horizonY = 16 + height / 8;
		groundHeight = height - horizonY;
		viewHeight = height;
		Renderer3D.init(horizonY, viewWidth, viewHeight);
		Renderer3D.loadTexture(0x80000035);
	}

	public final void configure(int track, int signStars, int chargeStars, int pickupStars, int percent, int y, int mode)
	{
		// Must run before start, which reads trackNumber, mode and scale. For example, percent 150
		// gives a scale of 1.5.
		scale = (float) percent / 100.0F;
		this.signStars = signStars;
		this.chargeStars = chargeStars;
		this.pickupStars = pickupStars;
		trackNumber = track;
		this.mode = mode;
		clipY = y;
	}

	/** Loads the model groups into Renderer3D, reporting loading progress before each group. */
	public final boolean loadModels()
	{
		short id;

		// Each group is a run of consecutive figure ids built with id++, so 201 to 206 here. The
		// method returns false as soon as updateLoadProgress declines, leaving the later groups
		// unloaded.
		if (!game.updateLoadProgress(10))
			return false;
		id = 201;
		int[] layout = new int[] { id++, id++, id++, id++, id++, id++ };
		Renderer3D.loadFigures(layout, 0x8000002E);

		if (!game.updateLoadProgress(13))
			return false;
		id = 501;
		int[] layout2 = new int[] { id++, id++, id++, id++, id++, id++ };
		Renderer3D.loadFigures(layout2, 0x80000034);

		if (!game.updateLoadProgress(18))
			return false;
		id = 401;
		// Thirty-seven ids, 401 to 437; readSceneObject maps object types 4 and up onto this range
		// through type + 397.
		int[] layout3 = new int[] { id++, id++, id++, id++, id++, id++, id++, id++, id++, id++,
				id++, id++, id++, id++, id++, id++, id++, id++, id++, id++,
				id++, id++, id++, id++, id++, id++, id++, id++, id++, id++,
				id++, id++, id++, id++, id++, id++, id++ };
		Renderer3D.loadFigures(layout3, 0x80000030);

		if (!game.updateLoadProgress(22))
			return false;
		// The ids are listed in this order, not ascending.
		int[] layout4 = new int[] { 302, 301, 303, 304 };
		Renderer3D.loadFigures(layout4, 0x8000002F);

		if (!game.updateLoadProgress(25))
			return false;
		id = 101;
		// Nineteen ids, 101 to 119, loaded into the group that loadTrack later copies section
		// meshes from.
		int[] layout5 = new int[] { id++, id++, id++, id++, id++, id++, id++, id++, id++, id++, id++, id++, id++, id++, id++,
				id++, id++, id++, id++ };
		Renderer3D.loadFigures(layout5, 0x80000033);
		return true;
	}

	public final boolean start()
	{
		if (!game.updateLoadProgress(50))
		{
			return false;
		}

		try
		{
			// Track data is read only when a different track is requested; otherwise only the
			// vehicles, camera and sprites are reset below.
			if (loadedTrack != trackNumber)
			{
				// The number is cleared before loading so that a load that fails or is cancelled
				// is not taken as loaded, and the next start tries again.
				loadedTrack = -1;
				loadClouds();

				if (!game.updateLoadProgress(55))
				{
					return false;
				}

				DataInputStream stream = ResourceLoader.openStream(0x80000032);

				if (!loadTrack(stream, trackNumber, 0))
				{
					stream.close();
					return false;
				}
				stream.close();

				loadedTrack = trackNumber;
			}
		} catch (IOException ex)
		{
			return false;
		}

		camera.setStart(8);
		player.setStart(11);
		// The sum of the two masked bits is non-zero exactly when bit 0x1 or bit 0x8 is set. For
		// example, mode 8 gives 0 + 8, so autoDrive is true.
		player.autoDrive = ((mode & 0x1) + (mode & 0x8)) != 0;

		// Mask 0x18 covers bits 0x8 and 0x10. The second branch is taken only when mode equals
		// 0x20 exactly, so mode 0x28 takes the first branch.
		if ((mode & 0x18) != 0)
		{
			player.startBoost(scale, false);
		} else if (mode == 0x20)
		{
			player.startBoost(scale, true);
		}

		// The initial view is set, phase 1 begins with phaseTime 0, and all sprites are reset. One
		// intro update then runs so that the first rendered frame already uses the sweep camera.
		initCamera();
		racePhase = 1;
		phaseTime = 0;
		initObjects();
		update();

		return true;
	}

	public final void enterResults()
	{
		// phaseTime starts at 5115, past the start-light window, so renderScene draws no start
		// lights. Phase 4 never fires the finish event in update.
		racePhase = 4;
		phaseTime = 5115;
	}

	public final int getDisplaySpeed()
	{
		// Scales camera speed so that Camera.maxSpeed shows as 33333; half the maximum speed gives
		// 16666.
		return (int) ((33333.0F / Camera.maxSpeed) * camera.speed);
	}

	private final void initCamera()
	{
		viewDirX = camera.dirX;
		viewDirY = camera.dirY;
		// The view starts 425 units behind the camera along its direction and 200 units above it,
		// with no roll.
		viewX = camera.posX - 425.0F * viewDirX;
		viewY = camera.posY - 425.0F * viewDirY;
		viewZ = camera.posZ + 200.0F;
		Renderer3D.setCamera(viewX, viewY, viewZ, viewDirX, viewDirY, 0.0F, 0.0F, 0.0F, 1.0F);
		Renderer3D.setFov(60.0F);
	}

	public final void setView(float x, float y, float z, float dirX, float dirY)
	{
		viewX = x;
		viewY = y;
		viewZ = z;
		viewDirX = dirX;
		viewDirY = dirY;
		Renderer3D.setCamera(viewX, viewY, viewZ, viewDirX, viewDirY, 0.0F, 0.0F, 0.0F, 1.0F);
		Renderer3D.setFov(60.0F);
	}

	private final void followCamera()
	{
		float speed;
		// The direction moves a fifth of the way to the camera's direction each tick. X and Y then
		// sit 425 units back along this smoothed direction, while the height is smoothed
		// separately.
		viewDirX = viewDirX * 0.8F + camera.dirX * 0.19999999F;
		viewDirY = viewDirY * 0.8F + camera.dirY * 0.19999999F;
		viewX = camera.posX - 425.0F * viewDirX;
		viewY = camera.posY - 425.0F * viewDirY;
		viewZ = 0.8F * viewZ + 0.19999999F * (camera.posZ + 200.0F);

		// Speeds below 0.01 count as zero, which keeps the field of view at exactly 60 when
		// stopped.
		if ((speed = camera.speed) < 0.01F)
		{
			speed = 0.0F;
		}

		// widen the field of view with speed
		float speedRatio = speed * (1.0F / Camera.maxSpeed);
		// The field of view grows with the square of the speed ratio: 60 at rest, 70 at half
		// speed, 100 at maxSpeed.
		Renderer3D.setFov(60.0F + 40.0F * speedRatio * speedRatio);
		Renderer3D.setCamera(viewX, viewY, viewZ, viewDirX, viewDirY, camera.getRoll(), 0.0F, 0.0F, 1.0F);
	}

	private final void introCamera()
	{
		// progress runs from 0 to 1 over the intro. The direction sweeps half a turn from (-1, 0)
		// through (0, 1) to (1, 0), and the distance factor shrinks from 2 (850 units) to 1 (425
		// units), the same distance followCamera uses.
		float progress = (float) phaseTime / 4092.0F;
		float cosine = (float) Math.cos(progress * 3.141592653589793);
		viewDirX = -cosine;
		viewDirY = (float) Math.sin(progress * 3.141592653589793);
		viewX = camera.posX - 425.0F * viewDirX * (2.0F - progress);
		viewY = camera.posY - 425.0F * viewDirY * (2.0F - progress);
		viewZ = camera.posZ + 200.0F;
		Renderer3D.setCamera(viewX, viewY, viewZ, viewDirX, viewDirY, 0.0F, 0.0F, 0.0F, 1.0F);
	}

	public final void setSteering(boolean left, boolean right)
	{
		camera.setInput(left, right, false);
	}

	// 1: intro camera sweep, 2 and 4: race running, 3: finish line passed
	public final void update()
	{
		switch (racePhase)
		{
			case 1:
				introCamera();
				// At 50 per tick the intro lasts 82 updates (82 × 50 = 4100 ≥ 4092). The tick that
				// switches to phase 2 returns without running any race step.
				phaseTime += 50;

				if (phaseTime >= 4092)
				{
					racePhase = 2;
					return;
				}
				break;

			case 2:
			case 4:
				// The increments stop once phaseTime reaches 5115 or more. Coming from 4100 it
				// settles at 5150, which ends the start-light window in renderScene.
				if (phaseTime < 5115)
				{
					phaseTime += 50;
				}

				// Object checks run on the current positions before anything moves. Collisions
				// then adjust velocities before both vehicles update, and the view follows last.
				checkCameraObjects();
				checkPlayerObjects();
				resolveCollisions();
				camera.update();
				player.update();
				followCamera();

				// Only phase 2 can fire event 0. Phase 4 keeps running the race step without
				// triggering the finish again.
				if (racePhase == 2 && camera.segIndex >= finishSegment)
				{
					game.onGameEvent(0, 0);
					racePhase = 3;
					return;
				}
				break;
			case 3:
				// The third input flag is set and the object checks are skipped, while collisions
				// and movement keep running until phaseTime reaches 7161. Then event 9 is sent and
				// phase 0 makes later updates do nothing.
				camera.setInput(false, false, true);
				resolveCollisions();
				camera.update();
				player.update();
				followCamera();
				phaseTime += 50;

				if (phaseTime >= 7161)
				{
					game.onGameEvent(9, 0);
					racePhase = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns false when the objects are already separating. Otherwise the impulse along the
	 * normal is stored in impulseX and impulseY.
	 */
	private boolean checkCollision(float nx, float ny, float vx, float vy, float massA, float massB)
	{
		// approach is the relative velocity projected on the normal; a positive value means the
		// objects are moving apart.
		float approach = nx * vx + ny * vy;

		if (approach > 0.0F)
		{
			impulseX = 0.0F;
			impulseY = 0.0F;
			return false;
		}

		float factor = 1.9F / (massA + massB);

		// The -20 pushes even at zero approach speed. With masses 5 and 1 the factor is 1.9 / 6 ≈
		// 0.317, so approach 0 gives an impulse of about -6.3 and approach -30 gives about -15.8.
		float impulse = factor * (approach - 20.0F);
		impulseX = impulse * nx;
		impulseY = impulse * ny;
		return true;
	}

	private void resolveCollisions()
	{
		if (player.finished)
		{
			return;
		}

		// Collisions are checked only when the camera is no more than 200 units above the player.
		float dz = camera.posZ - player.posZ;

		if (dz > 200.0F)
		{
			return;
		}

		float dx = camera.posX - player.posX;
		float dy = camera.posY - player.posY;
		float dist2 = dx * dx + dy * dy;

		// A near-zero distance would make the normalisation below divide by almost zero, so that
		// case is skipped.
		if (dist2 < 0.001F)
		{
			return;
		}

		// 440 * 440
		if (dist2 > 193600.0F)
		{
			return;
		}

		// Unit normal pointing from the player towards the camera.
		float inv = 1.0F / (float) Math.sqrt(dist2);
		float nx = dx * inv;
		float ny = dy * inv;

		// Camera corners are shifted by dx and dy so that both sets of points are relative to the
		// player's position and can be compared directly.
		cameraCorners[0][0] = camera.getOffsetX() + dx;
		cameraCorners[0][1] = camera.getOffsetY() + dy;
		cameraCorners[1][0] = camera.getOffsetXBack() + dx;
		cameraCorners[1][1] = camera.getOffsetYBack() + dy;

		playerCorners[0][0] = player.getOffsetX();
		playerCorners[0][1] = player.getOffsetY();
		playerCorners[1][0] = player.getOffsetXBack();
		playerCorners[1][1] = player.getOffsetYBack();

		// All four corner pairs are tested, so up to four impulses can be applied in one tick.
		// Each pair within 206 units that is still approaching gets its own impulse.
		for (int i = 0; i < 2; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				float[] cameraCorner = cameraCorners[i];
				float[] playerCorner = playerCorners[j];
				float ex = cameraCorner[0] - playerCorner[0];
				float ey = cameraCorner[1] - playerCorner[1];
				float dist = ex * ex + ey * ey;

				// 206 * 206
				if (dist < 0.001F || !(dist < 42436.0F))
				{
					continue;
				}

				if (checkCollision(nx, ny, camera.getVelocityX() - player.getVelocityX(),
						camera.getVelocityY() - player.getVelocityY(), 5.0F, 1.0F))
				{
					// behind is true when MathUtil.dot of the camera's direction and the
					// player-to-camera offset is negative.
					boolean behind = 0.0F > MathUtil.dot(camera.dirX, camera.dirY, dx, dy);
					// The impulse is split with the player taking five times it and the camera the
					// reverse of it once.
					player.collide(impulseX * 5.0F, impulseY * 5.0F, camera, behind);
					camera.push(-impulseX * 1.0F, -impulseY * 1.0F);
				}
			}
		}
	}

	private final void checkCameraObjects()
	{
		// Index 0 has no previous segment, so no check is made there.
		if (camera.segIndex <= 0)
			return;

		// Only the sprites of the section owning the segment just behind the camera are tested.
		Sprite[] signs = segments[camera.segIndex - 1].road.sprites;
		// Hit test point: midpoint of the camera's front and back offsets, moved into world
		// coordinates.
		float centerX = (camera.getOffsetX() + camera.getOffsetXBack()) * 0.5F;
		float centerY = (camera.getOffsetY() + camera.getOffsetYBack()) * 0.5F;
		float worldX = centerX + camera.posX;
		float worldY = centerY + camera.posY;

		for (int i = signs.length - 1; i >= 0; i--)
		{
			Sprite sign = signs[i];

			// Inactive sprites are skipped, as are those whose top (z + height) is at or below the
			// camera's height.
			if (!sign.active || !(camera.posZ < sign.z + sign.height))
			{
				continue;
			}

			float reach = sign.radius + 150.0F;
			float offsetX = worldX - sign.x;
			float offsetY = worldY - sign.y;

			if (offsetX * offsetX + offsetY * offsetY < reach * reach)
			{
				sign.hit(camera);
			}
		}
	}

	private final void checkPlayerObjects()
	{
		if (player.finished)
		{
			return;
		}

		if (player.segIndex <= 0)
		{
			return;
		}

		TrackSection sec = segments[player.segIndex - 1].road;
		Sprite[] signs = sec.sprites;

		for (int i = signs.length - 1; i >= 0; i--)
		{
			Sprite sign = signs[i];
			int type;

			// Types 1 and 3 (spinning and ramp sprites in readSceneObject) never affect the
			// player; any other sprite in reach resets its speed.
			if (!sign.active || (type = sign.type) == 1 || type == 3 || !(player.posZ < sign.z + sign.height))
			{
				continue;
			}

			float reach = sign.radius + 150.0F;
			float offsetX = player.posX - sign.x;
			float offsetY = player.posY - sign.y;

			if (offsetX * offsetX + offsetY * offsetY < reach * reach)
			{
				player.resetSpeed();
			}
		}
	}

	public final void renderScene(Object g)
	{
		Graphics gg = (Graphics) g;
		drawBackground(gg);

		Renderer3D.bindGraphics(g);
		// Every third segment from three behind the camera is sampled. A span of 17 gives six
		// samples (offsets 0, 3, …, 15), and a section is rendered again only when it differs from
		// the previous sample.
		int first = camera.segIndex - 3;

		// During the intro the sampling starts at segment 0, since the sweep camera looks at the
		// start area.
		if (racePhase == 1 && phaseTime < 4092)
		{
			first = 0;
		}

		int last = first + 17;

		// Results view: sampling covers segments 0 to 44 regardless of the camera's position.
		if (racePhase == 4)
		{
			first = 0;
			last = 45;
		}

		drawCount = 0;

		TrackSection lastSection = null;

		for (int j = first; j < last; j += 3)
		{
			if (j < 0)
			{
				continue;
			}

			// A null or missing slot marks the end of the track, so nothing beyond it is drawn.
			if (j >= segments.length || segments[j] == null)
			{
				break;
			}

			if (segments[j].road != lastSection)
			{
				segments[j].road.render();
				lastSection = segments[j].road;
			}
		}

		camera.render();
		player.render();

		if (phaseTime < 5115)
		{
			drawStartLights();
		}

		if ((racePhase == 3 || racePhase == 0) && game.goalReached)
		{
			drawRotatingModel();
		}

		// Graphics are released before the 2D flare drawing, which uses gg directly.
		Renderer3D.releaseGraphics(g);
		int halfFlare = flareSize >> 1;
		// The flare moves four screen widths across the screen per heading unit. For example,
		// width 240 and heading 0.5 give a shift of 480, so flareX = 480 - 480 = 0, which is
		// drawn.
		int shift = (int) (GameMIDlet.screenWidth * 4.0F * MathUtil.heading(viewDirX, viewDirY));
		int doubleWidth = GameMIDlet.screenWidth << 1;
		int flareX = doubleWidth - shift;

		// The flare is drawn only while its centre lies within half a flare of either screen edge.
		if (flareX > -halfFlare && flareX < GameMIDlet.screenWidth + halfFlare)
		{
			int flareY = halfFlare + horizonY;
			drawLights(gg, flareX, flareY);
		}

		gg.setClip(0, 0, viewWidth, viewHeight);
	}

	private final void drawStartLights()
	{
		Model3D light = null;

		// Nothing is shown for the first 1023 units. Each later slot of 1023 shows the next model,
		// and the fourth model stays from 4092 on.
		if (phaseTime < 1023)
		{
			return;
		}

		if (phaseTime < 2046)
		{
			light = startLight0;
		} else if (phaseTime < 3069)
		{
			light = startLight1;
		} else if (phaseTime < 4092)
		{
			light = startLight2;
		} else
		{
			light = startLight3;
		}

		// The live field of view is saved, a fixed camera at (0, 200, 0) looking down -y is used,
		// and both are restored afterwards.
		float fov = Renderer3D.getFov();
		Renderer3D.setFov(60.0F);
		Renderer3D.setCamera(0.0F, 200.0F, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F);

		if (light != null)
		{
			light.resetTransform();
			// fraction lies in 0..0.5, so the rotation argument goes from 0.75 down towards 0.25.
			float fraction = (float) (phaseTime & 0x3ff) / 2048.0F;
			light.rotate(0.75F - fraction, 0.0F, 0.0F, 1.0F);
			light.render();
		}

		Renderer3D.setFov(fov);
		Renderer3D.setCamera(viewX, viewY, viewZ, viewDirX, viewDirY, 0.0F, 0.0F, 0.0F, 1.0F);
	}

	private final void drawRotatingModel()
	{
		float fov = Renderer3D.getFov();
		Renderer3D.setFov(60.0F);
		Renderer3D.setCamera(0.0F, -150.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
		logo.resetTransform();
		logo.translate(0.0F, 0.0F, 35.0F);
		logo.rotate(0.05F, 1.0F, 0.0F, 0.0F);
		// The sine wobble repeats every 2048 ms, with an amplitude of 0.025 on the rotation
		// argument.
		logo.rotate((float) Math.sin((System.currentTimeMillis() & 0x7ffL) * 3.1415927F * 2.0F / 2048.0F) * 0.025F, 0.0F, 0.0F,
				1.0F);
		logo.render();
		Renderer3D.setFov(fov);
		Renderer3D.setCamera(viewX, viewY, viewZ, viewDirX, viewDirY, camera.getRoll(), 0.0F, 0.0F, 1.0F);
	}

	public final void drawLogo(Graphics g)
	{
		// The figure is looked up on every call.
		Model3D logo = Renderer3D.loadFigure(506, 0x80000034, true);
		Renderer3D.setFov(60.0F);
		Renderer3D.setCamera(0.0F, -100.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
		Renderer3D.bindGraphics(g);
		logo.resetTransform();
		// The angle advances one step per 16 ms and wraps at 360, a full turn every 5760 ms;
		// rotate receives it as a fraction of 360.
		float angle = (System.currentTimeMillis() >> 4) % 360L;
		logo.rotate(angle / 360.0F, 0.0F, 0.0F, 1.0F);
		logo.render();
		Renderer3D.releaseGraphics(g);
		g.setClip(0, 0, viewWidth, viewHeight);
	}

	private final void drawOcclusion(Graphics g)
	{
		TrackSegment seg = null;
		TrackSection sec = null;
		TrackSection prevSection = null;
		// The walk starts at the first segment of the camera's own section.
		int idx = segments[camera.segIndex].road.firstSegment;

		for (int i = 0; i < 5; i++)
		{
			// The loop advances past segments until it finds one from a different section, so each
			// of the five points comes from the first segment of a new section. If the segments
			// run out, the method returns before anything is drawn.
			while (sec == prevSection)
			{
				if (idx >= segments.length)
					return;

				if ((seg = segments[idx]) == null)
					return;

				sec = seg.road;
				idx++;
			}

			prevSection = sec;
			// The point lies three quarters of the way from (x1, y1) to (x2, y2); seg.roll is used
			// as its z.
			float pointX = 0.25F * (3.0F * seg.x2 + seg.x1);
			float pointY = 0.25F * (3.0F * seg.y2 + seg.y1);
			float pointZ = seg.roll;
			fillsGround[i] = (sec.type == 1);
			coords[4 * i + 0] = pointX;
			coords[4 * i + 1] = pointY;
			coords[4 * i + 2] = pointZ;
			coords[4 * i + 3] = 1.0F;
		}

		Renderer3D.projectVertices(coords);
		int bottom = viewHeight;
		g.setColor(0x4B5D0);

		// Points are processed from near to far. bottom tracks the highest screen row filled so
		// far, so each ground rectangle covers only the band between the new point and that row.
		for (int i = 0; i < 5; i++)
		{
			float depth;

			// A w below 0.01 means the point is at or behind the camera, so it is not mapped to
			// the screen.
			if ((depth = coords[4 * i + 3]) < 0.01F)
			{
				continue;
			}

			// Perspective divide, then mapped from -1..1 to the view width. Y uses the ground area
			// below the horizon.
			int screenX = (int) (0.5F * viewWidth * coords[4 * i + 0] / depth);
			screenX += viewWidth / 2;

			int screenY = (int) (-0.5F * groundHeight * coords[4 * i + 1] / depth) + groundHeight / 2 + horizonY;

			screenX = Math.min(screenX, viewWidth);
			screenX = Math.max(screenX, 0);

			screenY = Math.min(screenY, viewHeight);
			screenY = Math.max(screenY, 0);

			if (screenY >= bottom)
				continue;

			if (fillsGround[i])
			{
				// The fill runs from the point to the right edge and down to the previous band,
				// covering ground-coloured area on that side.
				g.fillRect(screenX, screenY, viewWidth - screenX, bottom - screenY);
			}

			bottom = screenY;
		}
	}

	public final void drawBackground(Graphics g)
	{
		g.setClip(0, clipY, viewWidth, viewHeight);

		int fullHeight = viewHeight;
		int ground = groundHeight;
		int cloudsHeight = cloudHeight;

		g.setColor(skyColor);
		// Since viewHeight = horizonY + groundHeight, the sky ends exactly at horizonY +
		// groundHeight/2 - cloudHeight, the top of the cloud strip.
		g.fillRect(0, 0, viewWidth, fullHeight - (ground >> 1) - cloudsHeight);
		g.setColor(groundColor);
		g.fillRect(0, horizonY + (ground >> 1), viewWidth, ground >> 1);

		float heading = MathUtil.heading(viewDirX, viewDirY);
		// The heading picks which of the 12 clouds starts the strip. A value of 12 or more
		// (heading 1.0) wraps to 0.
		int cloudIndex = (int) (heading * 12.0F);

		if (cloudIndex >= 12)
		{
			cloudIndex = 0;
			heading = 0.0F;
		}

		// Example: cloudWidth 60 and repeat width 720. Heading 0.25 gives index 3 and x = 180 -
		// 180 = 0. Heading 0.3 gives index 3 and x = 180 - 216 = -36.
		int x = cloudIndex * cloudWidth - (int) (heading * cloudRepeatWidth);

		// Clouds are tiled rightwards until the strip passes the view's width, wrapping the index
		// modulo 12; each image is bottom-aligned on the same row.
		for (int i = 0; x < viewWidth; i++)
		{
			g.drawImage(clouds[(cloudIndex + i) % 12], x, (groundHeight >> 1) + horizonY, Graphics.BOTTOM | Graphics.LEFT);

			x = x + cloudWidth;
		}

		drawOcclusion(g);
		g.setClip(0, 0, viewWidth, viewHeight);
	}

	private final void loadClouds()
	{
		// The old images are dropped and a collection is requested before the new set is
		// allocated.
		clouds = null;
		System.gc();
		clouds = new Image[12];

		for (int i = 0; i < clouds.length; i++)
		{
			clouds[i] = ResourceLoader.loadImage(cloudImageIds[i + trackNumber * 12]);
		}

		// All twelve images are assumed to share the first image's size.
		cloudWidth = clouds[0].getWidth();
		cloudHeight = clouds[0].getHeight();
		cloudRepeatWidth = cloudWidth * 12;

		// Colours are set only for tracks 0 to 3; any other value keeps the colours from the
		// previous track.
		switch (trackNumber)
		{
			case 0:
			case 3:
				groundColor = 0x34BB1F;
				skyColor = 0xEA5A77;
				return;
			case 1:
				groundColor = 0x34BB1F;
				skyColor = 0x51C3DF;
				return;
			case 2:
				groundColor = 0xFFE892;
				skyColor = 0x456ED5;
				break;
			default:
				break;
		}
	}

	public final boolean loadScene() throws Exception
	{
		// One-time loads are guarded by null checks, so repeated calls only redo the progress
		// reports and anything still missing.
		if (startLight0 == null)
		{
			startLight0 = Renderer3D.loadFigure(501, 0x80000034, true);
			startLight1 = Renderer3D.loadFigure(502, 0x80000034, true);
			startLight2 = Renderer3D.loadFigure(503, 0x80000034, true);
			startLight3 = Renderer3D.loadFigure(504, 0x80000034, true);
			logo = Renderer3D.loadFigure(505, 0x80000034, true);
			createFlares(Chase3D.displaySize);
		}

		if (!game.updateLoadProgress(30))
		{
			return false;
		}

		if (camera == null)
		{
			camera = new Camera(this);
			player = new Player(this);

			camera.init();
			camera.bodyModel = Renderer3D.loadFigure(201, 0x8000002E, true);
			camera.shadowModel = Renderer3D.loadFigure(205, 0x8000002E, true);
			camera.wheelModel = Renderer3D.loadFigure(204, 0x8000002E, true);

			Model3D[] playerModels = new Model3D[3];
			playerModels[0] = Renderer3D.loadFigure(202, 0x8000002E, true);
			playerModels[1] = Renderer3D.loadFigure(206, 0x8000002E, true);
			playerModels[2] = Renderer3D.loadFigure(203, 0x8000002E, true);
			player.setPath(playerModels);
			// The marker is a copy, so its transform is separate from the shared figure.
			player.marker = Renderer3D.loadFigure(303, 0x8000002F, true).copy();
		}

		if (!game.updateLoadProgress(40))
		{
			return false;
		}

		if (spriteDefinitions == null)
		{
			DataInputStream stream = ResourceLoader.openStream(0x80000031);
			spriteDefinitions = SpriteDefinition.load(stream);
			stream.close();
		}

		return true;
	}

	public final void initObjects()
	{
		// Every sprite of every section gets reset(this), which start relies on before each race.
		for (int i = sections.length - 1; i >= 0; i--)
		{
			TrackSection section = sections[i];
			for (int j = section.sprites.length - 1; j >= 0; j--)
			{
				section.sprites[j].reset(this);
			}
		}
	}

	private final void readSceneObject(DataInputStream stream, Vector sprites, Vector models) throws IOException
	{
		// A type byte selects the record: 0 to 3 become sprites, any other value a static model.
		// Every record carries x, y, z and a yaw in degrees, and the sprite records also carry a
		// variant byte.
		int type = stream.read();

		switch (type)
		{
			case 0:
			{
				SignSprite sign = new SignSprite(stream.readFloat(), stream.readFloat(), stream.readFloat(),
						stream.readFloat() / 360.0F, type);
				sign.variant = stream.readByte();
				sprites.addElement(sign);
			}
				return;
			case 1:
			{
				SpinningSprite item = new SpinningSprite(stream.readFloat(), stream.readFloat(), stream.readFloat(),
						stream.readFloat() / 360.0F, type);
				item.variant = stream.readByte();
				sprites.addElement(item);
			}
				return;
			case 2:
			{
				SpeedPadSprite item = new SpeedPadSprite(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat()
						/ 360.0F, type);
				item.variant = stream.readByte();
				sprites.addElement(item);
			}
				return;
			case 3:
			{
				RampSprite item = new RampSprite(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat()
						/ 360.0F, type);
				item.variant = stream.readByte();
				sprites.addElement(item);
			}
				return;
			default:
			{
				float x = stream.readFloat();
				float y = stream.readFloat();
				float z = stream.readFloat();
				// All four floats are read before the model lookup, so the stream stays aligned
				// even when the figure is null and nothing is added.
				float yaw = stream.readFloat() / 360.0F;
				// Type 4 maps to 401, the start of the group loaded in loadModels.
				Model3D model = Renderer3D.loadFigure(type + 397, 0x80000030, false);

				if (model != null)
				{
					model = model.copy();
					model.resetTransform();
					model.translate(x, y, z);
					// After the yaw, the quarter turn about x is the same final step that
					// loadTrack applies to section meshes.
					model.rotate(yaw, 0.0F, 0.0F, -1.0F);
					model.rotate(0.25F, 1.0F, 0.0F, 0.0F);
					models.addElement(model);
				}
			}

		}
	}

	/**
	 * Segment index at or beyond which update ends phase 2; set by linkSegments.
	 */
	private int finishSegment;

	private final boolean linkSegments()
	{
		// A track that fills every slot has its finish 15 segments before the end of the array.
		finishSegment = segments.length - (11 + 4);
		// Each segment is linked to its predecessor. For example, 100 slots all filled give
		// finishSegment 85, while a first null at 60 gives 45.
		for (int i = 0; i < segments.length; i++)
		{
			// Progress is reported only every fourth segment and maps onto 80..100 percent. A
			// false return from updateLoadProgress aborts the load.
			if ((i & 0x3) == 3 && !game.updateLoadProgress(80 + 20 * i / segments.length))
			{
				return false;
			}

			if (segments[i] == null)
			{
				finishSegment = i - (11 + 4);
				break;
			}

			if (i > 0)
			{
				segments[i].link(segments[i - 1]);
			}
		}

		return true;
	}

	public final boolean loadTrack(DataInputStream stream, int track, int alt)
	{
		try
		{
			unloadTrack();

			Transform transform = new Transform();

			// Header: one byte is skipped, then track × 4 bytes to reach this track's int. That
			// int is read and skipped as an offset from the current position, which puts the
			// stream at the track's data.
			stream.read();
			stream.skip(track * 4);
			stream.skip(stream.readInt());

			int segmentCount = stream.readShort();
			int sectionCount = stream.readShort();
			// Each section adds its definition's segment count minus one, because neighbouring
			// sections share a boundary segment. The array therefore needs the total count minus
			// sectionCount plus 1.
			segments = new TrackSegment[segmentCount - sectionCount + 1];
			sections = new TrackSection[sectionCount];

			int segmentIndex = 0;

			Vector modelList = new Vector(16);
			Vector spriteList = new Vector(16);

			for (int i = 0; i < sectionCount; i++)
			{
				// Sections report progress every fourth index across 60..80 percent, and
				// linkSegments continues from 80.
				if ((i & 0x3) == 3 && !game.updateLoadProgress(60 + 20 * i / sectionCount))
				{
					return false;
				}

				short modelId = stream.readShort();
				boolean flipped = stream.readBoolean();
				float posX = stream.readFloat();
				float posY = stream.readFloat();
				float posZ = stream.readFloat();
				float quatScale = Short.MAX_VALUE;
				// Quaternion components are stored as shorts scaled by 32767.
				float quatX = stream.readShort() / quatScale;
				float quatY = stream.readShort() / quatScale;
				float quatZ = stream.readShort() / quatScale;
				float quatW = stream.readShort() / quatScale;
				// The skipped byte and the cap and object counts are single unsigned bytes.
				stream.read();
				int beginCap = stream.read();
				int endCap = stream.read();
				int objectCount = stream.read();
				modelList.removeAllElements();
				spriteList.removeAllElements();

				for (int idx = 0; idx < objectCount; idx++)
				{
					readSceneObject(stream, spriteList, modelList);
				}

				Sprite[] signs = new Sprite[spriteList.size()];

				for (int idx = spriteList.size() - 1; idx >= 0; idx--)
				{
					signs[idx] = (Sprite) spriteList.elementAt(idx);
				}

				// Slot 0 holds a copy of the section's own mesh, placed and rotated; the scene
				// objects read above follow it.
				Model3D[] models = new Model3D[1 + modelList.size()];
				models[0] = Renderer3D.loadFigure(modelId, 0x80000033, true).copy();
				models[0].resetTransform();
				models[0].translate(posX, posY, posZ);
				models[0].rotateQuat(quatX, quatY, quatZ, quatW);
				models[0].rotate(0.25F, 1.0F, 0.0F, 0.0F);

				for (int idx = modelList.size() - 1; idx >= 0; idx--)
				{
					models[1 + idx] = (Model3D) modelList.elementAt(idx);
				}

				TrackSection section = new TrackSection(models, beginCap, endCap);
				sections[i] = section;
				section.sprites = signs;
				section.firstSegment = segmentIndex;

				// The transform used to build segments has the position and rotation but not the
				// extra quarter turn given to the mesh.
				transform.setIdentity();
				transform.postTranslate(posX, posY, posZ);
				transform.postRotateQuat(quatX, quatY, quatZ, quatW);
				SpriteDefinition definition = null;

				// Each section's model id must have a matching definition, found by linear search.
				for (int idx = 0; idx < spriteDefinitions.length; idx++)
				{
					if (modelId == spriteDefinitions[idx].id)
					{
						definition = spriteDefinitions[idx];
						break;
					}
				}

				definition.build(segments, segmentIndex, transform, flipped, section);
				// The next section starts on this section's last segment, so consecutive sections
				// share it.
				segmentIndex += definition.segmentCount - 1;
			}

			System.gc();
		} catch (IOException exception)
		{
			return false;
		}

		if (!linkSegments())
		{
			return false;
		}

		return true;
	}

	public final void unloadTrack()
	{
		// Only references are dropped, with a collection request; loadedTrack is left as is.
		segments = null;
		sections = null;
		System.gc();
	}

	// Builds the three round lens flare images from one-pixel-high colour ramps.
	private void createFlares(int source)
	{
		// Three images are built from one pixel buffer sized for the largest. For example, display
		// size 240 gives a bulb of 80 px, a light of 40 px and a spot of 26 px.
		flareSize = source / 3;
		int[] buffer = new int[256];
		int[] pixels = new int[flareSize * flareSize];
		Image image = ResourceLoader.loadImage(38);
		image.getRGB(buffer, 0, 256, 0, 0, 256, 1);
		int w = flareSize;
		int radius = w / 2;
		int index = 0;
		// ux maps the radius onto the 256 ramp entries. Pixels farther than the radius get value
		// 0, fully transparent in the alpha image.
		float ux = 256.0F / (float) radius;

		for (int i = 0; i < w; i++)
		{
			for (int j = 0; j < w; j++)
			{
				int d1 = i - radius;
				int d2 = j - radius;
				d1 = (int) (ux * Math.sqrt(d1 * d1 + d2 * d2));

				if (d1 < 256)
				{
					pixels[index++] = buffer[d1];
				} else
				{
					pixels[index++] = 0;
				}
			}
		}

		this.bulb = Image.createRGBImage(pixels, w, w, true);
		image = ResourceLoader.loadImage(40);
		image.getRGB(buffer, 0, 256, 0, 0, 256, 1);
		w = flareSize >> 1;
		radius = w / 2;
		index = 0;
		ux = 256.0F / (float) radius;

		for (int i = 0; i < w; i++)
		{
			for (int j = 0; j < w; j++)
			{
				int d1 = i - radius;
				int d2 = j - radius;
				d1 = (int) (ux * Math.sqrt(d1 * d1 + d2 * d2));

				if (d1 < 256)
				{
					pixels[index++] = buffer[d1];
				} else
				{
					pixels[index++] = 0;
				}
			}
		}

		this.light = Image.createRGBImage(pixels, w, w, true);
		image = ResourceLoader.loadImage(39);
		image.getRGB(buffer, 0, 256, 0, 0, 256, 1);
		w = flareSize / 3;
		radius = w / 2;
		index = 0;
		ux = 256.0F / (float) radius;

		for (int i = 0; i < w; i++)
		{
			for (int j = 0; j < w; j++)
			{
				int d1 = i - radius;
				int d2 = j - radius;
				d1 = (int) (ux * Math.sqrt(d1 * d1 + d2 * d2));

				if (d1 < 256)
				{
					pixels[index++] = buffer[d1];
				} else
				{
					pixels[index++] = 0;
				}
			}
		}

		this.spot = Image.createRGBImage(pixels, w, w, true);
	}

	private void drawLights(Graphics g, int x, int y)
	{
		g.drawImage(bulb, x, y, Graphics.HCENTER | Graphics.VCENTER);

		// secondary flares lie on the line from the sun through the horizon centre
		int ox = GameMIDlet.screenWidth >> 1, oy = (groundHeight >> 1) + horizonY;
		int dx = x - ox, dy = y - oy;
		// Four secondary images sit at 2/3, 1/4, -1/3 and -3/5 of the offset from the centre. For
		// example, dx = 90 places them at 60, 22, -30 and -54.
		g.drawImage(light, ox + 2 * dx / 3, oy + 2 * dy / 3, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(spot, ox + dx / 4, oy + dy / 4, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(light, ox + dx / -3, oy + dy / -3, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(spot, ox + 3 * dx / -5, oy + 3 * dy / -5, Graphics.HCENTER | Graphics.VCENTER);
	}
}
