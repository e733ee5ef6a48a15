/**
 * One placed road template: its models (slot 0 the road, then scenery), its sprites and the
 * index of its first segment.
 */
public final class TrackSection
{
	public Sprite[] sprites;
	public int firstSegment;
	/** 1 when the ground fill of TrackScene.drawOcclusion applies; taken from the begin cap. */
	public int type;
	private Model3D[] models;

	public TrackSection(Model3D[] models, int beginCap, int endCap)
	{
		this.models = models;
		type = beginCap;
	}

	public final void render()
	{
		for (int i = 0; i < models.length; i++)
		{
			models[i].render();
		}

		for (int i = 0; i < sprites.length; i++)
		{
			Sprite sprite = sprites[i];

			if (sprite.active)
			{
				sprite.update();
				// Each sprite renders through the car the scene gave it in reset.
				sprite.applyTo(sprite.camera);
			}
		}
	}
}
