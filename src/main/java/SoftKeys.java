import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The soft keys of the full-screen canvas, where lcdui shows no commands: the first command added
 * sits on the left key (-6), the second on the right key (-7). Each is drawn in its bottom corner
 * as its image, or as its label when it has none.
 */
public final class SoftKeys implements CommandHandler {
	private Vector commands = new Vector();
	private Vector images = new Vector();
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public final void add(Command command, Image image) {
		commands.addElement(command);
		images.addElement(image);
	}

	public final void remove(Command command) {
		int i = commands.indexOf(command);
		if (i >= 0) {
			commands.removeElementAt(i);
			images.removeElementAt(i);
		}
	}

	// Navigator drops every command when it moves to another screen
	final void removeAll() {
		commands.removeAllElements();
		images.removeAllElements();
	}

	/**
	 * The command on the pressed soft key, or null when the key is no soft key or has none.
	 */
	final Command getCommand(int keyCode) {
		int i = -1;
		if (keyCode == -6)
			i = 0;
		else if (keyCode == -7)
			i = 1;
		if (i < 0 || i >= commands.size())
			return null;
		return (Command) commands.elementAt(i);
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.setFont(font);
		int y = GameMIDlet.screenHeight - 2;
		for (int i = 0; i < commands.size() && i < 2; i++) {
			int x = i == 0 ? 2 : GameMIDlet.screenWidth - 2;
			int anchor = Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT);
			Image image = (Image) images.elementAt(i);
			if (image != null) {
				g.drawImage(image, x, y, anchor);
			} else {
				String label = ((Command) commands.elementAt(i)).getLabel();
				// dark outline keeps the label readable on any background
				g.setColor(0);
				g.drawString(label, x - 1, y, anchor);
				g.drawString(label, x + 1, y, anchor);
				g.drawString(label, x, y - 1, anchor);
				g.drawString(label, x, y + 1, anchor);
				g.setColor(0xffffff);
				g.drawString(label, x, y, anchor);
			}
		}
	}
}
