/**
 * A sprite whose model spins about the negative z axis each update; it never blocks, costs the
 * scene's pickupStars, and always marks itself visible and unculled before handing itself to the
 * camera.
 */
public final class SpinningSprite extends Sprite {
  public SpinningSprite(float x, float y, float w, float h, int level) {
    super(x, y, w, h, level);
    radius = 60.0f;
    height = 100.0f;
    transform =
      Renderer3D.loadFigure(302, 0x8000002F, true).
                 copy();
    transform.resetTransform();
    transform.translate(x, y, z);
    transform.rotate(angle, 0f, 0f, -1f);
  }

  public final int getCost(TrackScene s) {
    return s.pickupStars;
  }

  public final boolean isBlocked(TrackScene s) {
    return false;
  }

  /** Generates the model at the current rotation angle. */
  public final void update() {
    transform.resetTransform();
    transform.translate(x, y, z);
    // Masking to 1023 gives a value from 0 to 1023/1024 that repeats every 1024 ms, so 1500 ms
    // yields 476/1024, about 0.465.
    angle = (System.currentTimeMillis() & 1023) / 1024f;
    transform.rotate(angle, 0f, 0f, -1f);
    super.update();
  }

  /** Renders this sprite. */
  public final void applyTo(Camera c) {
    culled = false;
    visible = true;
    c.collect(this);
  }
}
