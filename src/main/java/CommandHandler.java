import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Takes the soft-key commands of whatever is active; an image, when given, is drawn instead of
 * the label.
 */
public interface CommandHandler {
	public void add(Command command, Image image);

	public void remove(Command command);
}
