import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Transform;

/**
 * A road template (resource 49): the cross lines of one section model in its local frame, x
 * across, y forward, z up. Each line is x1 y1 x2 y2 z with (x1, y1) the left edge.
 */
public final class SpriteDefinition
{
	public int id;
	public int segmentCount;
	private float[] lines;
	/** Scratch for build: the two ends of one line as x, y, z, w quadruples. */
	private static float[] ends = new float[8];

	public static final SpriteDefinition[] load(DataInputStream stream) throws IOException
	{
		SpriteDefinition[] definitions = new SpriteDefinition[stream.readInt()];

		for (int i = 0; i < definitions.length; i++)
		{
			SpriteDefinition definition = new SpriteDefinition();
			definition.id = stream.readShort();
			definition.segmentCount = stream.readShort();
			definition.lines = new float[definition.segmentCount * 5];

			for (int j = 0; j < definition.lines.length; j++)
			{
				definition.lines[j] = stream.readFloat();
			}

			definitions[i] = definition;
		}

		return definitions;
	}

	/**
	 * Writes segments[first .. first + segmentCount - 1], world = transform x local. The first
	 * overwrites the previous section's last, which lies on the same line. Flipped mirrors local x
	 * and swaps the ends, so (x1, y1) stays the left edge.
	 */
	public final void build(TrackSegment[] segments, int first, Transform transform, boolean flipped, TrackSection section)
	{
		for (int i = 0; i < segmentCount; i++)
		{
			int k = i * 5;
			float z = lines[k + 4];

			if (flipped)
			{
				ends[0] = -lines[k + 2];
				ends[1] = lines[k + 3];
				ends[4] = -lines[k + 0];
				ends[5] = lines[k + 1];
			} else
			{
				ends[0] = lines[k + 0];
				ends[1] = lines[k + 1];
				ends[4] = lines[k + 2];
				ends[5] = lines[k + 3];
			}

			ends[2] = z;
			ends[3] = 1.0F;
			ends[6] = z;
			ends[7] = 1.0F;
			transform.transform(ends);
			float dx = ends[4] - ends[0];
			float dy = ends[5] - ends[1];
			float width = (float) Math.sqrt(dx * dx + dy * dy);
			// The segment's height is the middle of its two ends.
			segments[first + i] = new TrackSegment(section, ends[0], ends[1], width, width, 1, ends[4], ends[5], ends[2], ends[6],
					section.type, 0.5F * (ends[2] + ends[6]), first + i);
		}
	}

	/** The shortest rotation taking direction a onto direction b, as x, y, z, w. */
	public static final void quaternionBetween(float[] out, float ax, float ay, float az, float bx, float by, float bz)
	{
		float lengths = (float) Math.sqrt((ax * ax + ay * ay + az * az) * (bx * bx + by * by + bz * bz));
		float w = lengths + ax * bx + ay * by + az * bz;
		float x, y, z;

		if (w < lengths * 1.0E-6F)
		{
			// Opposite directions: half a turn about any axis across a.
			w = 0.0F;

			if (Math.abs(ax) > Math.abs(az))
			{
				x = -ay;
				y = ax;
				z = 0.0F;
			} else
			{
				x = 0.0F;
				y = -az;
				z = ay;
			}
		} else
		{
			// a x b
			x = ay * bz - az * by;
			y = az * bx - ax * bz;
			z = ax * by - ay * bx;
		}

		float inv = 1.0F / (float) Math.sqrt(x * x + y * y + z * z + w * w);
		out[0] = x * inv;
		out[1] = y * inv;
		out[2] = z * inv;
		out[3] = w * inv;
	}
}
