import org.junit.Test;

public class ProtoTest {
	@Test
	public void proto() throws Exception {
		long t0 = System.currentTimeMillis();
		Game.launch();
		java.util.LinkedHashSet<Integer> seen = new java.util.LinkedHashSet<>();
		int last = -9;
		while (Game.state() != 5 && System.currentTimeMillis() - t0 < 20000) {
			int s = Game.state();
			if (s != last) { System.out.println("state " + s + " at " + (System.currentTimeMillis() - t0)); last = s; }
			Thread.yield();
		}
		System.out.println("state 5 at " + (System.currentTimeMillis() - t0));
		javax.microedition.lcdui.Canvas c = (javax.microedition.lcdui.Canvas) Game.canvas();
		for (int k : new int[]{-1,-2,-3,-4,-5,-6,-7,48,53}) System.out.println("key " + k + " action " + c.getGameAction(k));
		Game.sleep(300);
		Game.press(Game.FIRE);
		Game.waitFor("menu", 20000, () -> Game.state() == 7);
		System.out.println("menu at " + (System.currentTimeMillis() - t0) + " screen " + Navigator.getScreen());
		TrackScene scene = (TrackScene) Game.get(Game.midlet, "scene");
		System.out.println("loadedTrack " + scene.loadedTrack);
		System.out.println(new java.io.File(Game.HOME, ".microemulator").getAbsolutePath());
		// career
		Game.press(Game.FIRE);
		Game.waitFor("career", 5000, () -> Navigator.getScreen() == 13);
		System.out.println("state " + Game.state());
		for (int i = 0; i < 10 && Game.state() != 8; i++) { Game.press(Game.FIRE); System.out.println(" -> " + Game.state()); }
		Game.waitFor("race", 10000, () -> Game.state() == 8);
		long r0 = System.currentTimeMillis();
		scene = (TrackScene) Game.get(Game.midlet, "scene");
		int fin = (Integer) Game.get(scene, "finishSegment");
		System.out.println("finish " + fin + " segs " + scene.segments.length);
		int ls = -1;
		while (Game.state() == 8 && System.currentTimeMillis() - r0 < 90000) {
			int[] sc = (int[]) Game.get(Game.midlet, "scores");
			Camera cam = scene.camera;
			if (cam.segIndex / 10 != ls) { ls = cam.segIndex / 10; System.out.println((System.currentTimeMillis() - r0) + " seg " + cam.segIndex + " speed " + cam.speed + " scores " + java.util.Arrays.toString(sc)); }
			Game.sleep(50);
		}
		System.out.println("race ended state " + Game.state() + " after " + (System.currentTimeMillis() - r0));
		java.nio.file.Files.walk(Game.HOME.toPath()).forEach(System.out::println);
	}
}
