import java.util.Random;

import javax.microedition.media.Manager;

/**
 * Static vector helpers and the shared random source; init must run before nextRandom.
 */
public final class MathUtil
{
	private static Random random;

	private MathUtil()
	{
	}

	public static final void init()
	{
		random = new Random(System.currentTimeMillis());
	}

	public static final int nextRandom()
	{
		return random.nextInt();
	}

	public static final void normalize2D(float[] v)
	{
		float inv = 1.0F / (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
		v[0] *= inv;
		v[1] *= inv;
	}

	public static final void normalize3D(float[] v)
	{
		float inv = 1.0F / (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		v[0] *= inv;
		v[1] *= inv;
		v[2] *= inv;
	}

	public static final float dot(float ax, float ay, float bx, float by)
	{
		return ax * bx + ay * by;
	}

	/**
	 * The direction of (x, y) as a fraction of a full turn, clockwise from +y: (0, 1) gives 0 and
	 * (1, 0) gives 0.25. A model facing +y turned by -heading about z faces (x, y).
	 */
	public static final float heading(float x, float y)
	{
		float ax = Math.abs(x);
		float ay = Math.abs(y);

		if (ax + ay == 0.0F)
		{
			return 0.0F;
		}

		// CLDC 1.1 has no atan2: the arctangent of a ratio in [0, 1], in turns, within 0.0003
		// turn, then mirrored into the right octant and quadrant.
		float r = ax < ay ? ax / ay : ay / ax;
		float turns = (0.7853982F * r - r * (r - 1.0F) * (0.2447F + 0.0663F * r)) * 0.15915494F;

		if (ax > ay)
		{
			turns = 0.25F - turns;
		}

		if (y < 0.0F)
		{
			turns = 0.5F - turns;
		}

		if (x < 0.0F)
		{
			turns = 1.0F - turns;
		}

		return turns;
	}

	/** A new best: a short high tone while the sound option (3) is on. */
	public static final void onRecord()
	{
		if (Navigator.getOption(3) != 0)
		{
			return;
		}

		try
		{
			// Note 84 is C two octaves above middle C, held 400 ms at full volume.
			Manager.playTone(84, 400, 100);
		} catch (Exception e)
		{
			// No tone device: the record passes silently.
		}
	}
}
