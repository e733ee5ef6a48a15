/**
 * One slice of track whose edge (x1, y1) to (x2, y2) spans the road, Player lerping along it to
 * choose a lane. The constructor stores that edge with its unit normal and inverse length; link
 * then joins it to the following segment, deriving join directions, a surface quaternion that
 * treats roll as height, and a unit bank vector from the next midpoint back to this one. The
 * scratch arrays are static, so only one construction or link may run at a time.
 */
final class TrackSegment {
	public TrackSection road;
	public float x1;
	public float y1;
	public float x2;
	public float y2;
	public float invLength;
	public float joinX;
	public float joinY;
	public float joinNormalX;
	public float joinNormalY;
	public float normX;
	public float normY;

	public float qx;
	public float qy;
	public float qz;
	public float qw;
	public float roll;
	public float bankX;
	public float bankY;
	public TrackSegment next;
	private static float[] vec3 = new float[3];
	private static float[] vec2 = new float[2];
	private static float[] quat = new float[4];

	public TrackSegment(TrackSection road, float x1, float y1, float startWidth, float endWidth, int lanes, float x2, float y2, float startHeight, float endHeight, int kind, float roll, int index) {
		this.road = road;
		qx = 0.0F;
		qy = 0.0F;
		qz = 0.0F;
		qw = 1.0F;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.roll = roll;
		next = null;
		// The normal is (dy, -dx) normalised; an edge from (0, 0) to (10, 0) gives (0, -1).
		vec2[0] = this.y2 - this.y1;
		vec2[1] = -(this.x2 - this.x1);
		MathUtil.normalize2D(vec2);
		normX = vec2[0];
		normY = vec2[1];
		float dx = this.x1 - this.x2;
		float dy = this.y1 - this.y2;
		// A zero-length edge makes this infinite.
		invLength = 1.0f / (float)Math.sqrt((double)(dx * dx + dy * dy));
	}

	/**
	 * Until this runs the orientation stays the identity quaternion and the bank vector zero.
	 */
	public final void link(TrackSegment next) {
		this.next = next;
		vec3[0] = y1 - this.next.y1;
		vec3[1] = -(x1 - this.next.x1);
		MathUtil.normalize2D(vec3);
		joinX = vec3[0];
		joinY = vec3[1];
		vec3[0] = -(y2 - this.next.y2);
		vec3[1] = x2 - this.next.x2;
		MathUtil.normalize2D(vec3);
		joinNormalX = vec3[0];
		joinNormalY = vec3[1];
		// a sums both edges, the across direction; b sums the x1 and x2 end offsets to the next
		// segment, the along direction.
		float ax = x2 - x1 + (this.next.x2 - this.next.x1);
		float ay = y2 - y1 + (this.next.y2 - this.next.y1);
		float ivZ = 0.0f;
		float bx = x1 - this.next.x1 + (x2 - this.next.x2);
		float by = y1 - this.next.y1 + (y2 - this.next.y2);
		float b = ax * by - ay * bx;
		// surface normal from the across and along vectors
		vec3[0] = ay * (2.0f * (roll - this.next.roll)) - ivZ * by;
		vec3[1] = ivZ * bx - ax * (2.0f * (roll - this.next.roll));
		vec3[2] = b;
		MathUtil.normalize3D(vec3);
		// The normal is paired with +Z for SpriteDefinition.quaternionBetween, and the result
		// becomes the orientation that Player.render applies.
		SpriteDefinition.quaternionBetween(quat, 0.0f, 0.0f, 1.0f, vec3[0], vec3[1], vec3[2]);
		qx = quat[0];
		qy = quat[1];
		qz = quat[2];
		qw = quat[3];
		bankX = 0.5F * (x1 + x2) - 0.5F * (this.next.x1 + this.next.x2);
		bankY = 0.5F * (y1 + y2) - 0.5F * (this.next.y1 + this.next.y2);
		// Coinciding midpoints give a zero length and a NaN bank vector.
		float len = (float)Math.sqrt((double)(bankX * bankX + bankY * bankY));
		bankX /= len;
		bankY /= len;
	}

	/**
	 * True when the cross product of the edge direction and the offset to the point is positive;
	 * for the edge (0, 0) to (1, 0), the point (0, 1) gives 1 and true, and points on the line
	 * give false.
	 */
	public final boolean isLeftOf(float px, float py) {
		float dx = px - x1;
		if ((py - y1) * (x2 - x1) > dx * (y2 - y1)) {
			return true;
		}

		return false;
	}
}
