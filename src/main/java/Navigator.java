import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

/**
 * The menu system. A screen id names what the phone shows: 10 reset progress, 13 career, 15 quick
 * race and 16 total picture are played by the game (onMenuEvent), 2 high scores and 6 ranking are
 * Screens, and 4 main menu, 5 options, 7 track choice and 8 language are this class's own list
 * pages. The instance is the open list or text (on the Dialog) with its soft keys; the statics hold
 * the options and the record access.
 */
public final class Navigator {
	private static Navigator instance;
	private static int screen = 4;
	/**
	 * Highlighted item of the open list.
	 */
	public static int selection;
	public static boolean repaintAll;

	/**
	 * Persisted in the "opt" record: 2 language, 3 sound (0 on), 8 set to 1 opens the high scores at
	 * the table selector, 9 quick-race track (3, 4, 5 for slots 0, 1, 2).
	 */
	private static int[] options = new int[10];
	private static String[] names = new String[1];
	private static String writeName;
	private static ByteArrayOutputStream writeBuffer;

	/**
	 * The Screen shown while screen is 2 or 6, else null.
	 */
	Screen current;
	// list (0), text (1) or name entry (3), with count items
	private int type;
	private int count;
	// a choice on an own page waits for update
	private boolean chosen;
	/**
	 * The page the current activity was started from, and where exitTo(2) goes next.
	 */
	private int origin = 4;
	private int returnTo = 4;

	public Navigator() {
		instance = this;
	}

	public static final int getScreen() {
		return screen;
	}

	public static final void show(int id) {
		instance.enter(id);
	}

	/**
	 * Shows id, which then goes back to returnTo on exitTo(2); showing the screen that is already
	 * up only sets where it goes back to.
	 */
	public final void showScreen(int id, int back) {
		returnTo = back;
		if (id != screen)
			enter(id);
	}

	/**
	 * 1 goes to the main menu, 2 back to where the activity came from.
	 */
	public final void exitTo(int target) {
		int id = target == 1 ? 4 : returnTo;
		returnTo = origin;
		enter(id);
	}

	/**
	 * True while the game itself is shown and gets the keys and commands.
	 */
	final boolean inGame() {
		return screen == 10 || screen == 13 || screen == 15 || screen == 16;
	}

	private void enter(int id) {
		GameMIDlet midlet = GameMIDlet.instance;
		midlet.softkeys.removeAll();
		Dialog.close();
		type = 1;
		count = 0;
		chosen = false;
		current = null;
		screen = id;
		if (id == 2 || id == 6) {
			current = id == 2 ? (Screen) midlet.highScores : (Screen) midlet.ranking;
			current.checkResume();
		} else if (inGame()) {
			midlet.onMenuEvent();
		} else {
			openPage(id);
		}
		repaintAll = true;
	}

	// leaves an own page for an activity, which comes back here
	private void start(int id) {
		origin = screen;
		returnTo = screen;
		enter(id);
	}

	private void openPage(int id) {
		String[] items;
		String title;
		switch (id) {
			case 5:
				items = new String[]{ResourceLoader.getString(getOption(3) == 0 ? 21 : 22),
						ResourceLoader.getString(23), ResourceLoader.getString(24)};
				title = ResourceLoader.getString(19);
				break;
			case 7:
				items = new String[]{ResourceLoader.getString(50), ResourceLoader.getString(51),
						ResourceLoader.getString(52)};
				title = ResourceLoader.getString(16);
				break;
			case 8:
				items = ResourceLoader.getLocaleNames();
				title = ResourceLoader.getString(23);
				break;
			default:
				items = new String[]{ResourceLoader.getString(15), ResourceLoader.getString(16),
						ResourceLoader.getString(17), ResourceLoader.getString(18), ResourceLoader.getString(19),
						ResourceLoader.getString(20)};
				title = ResourceLoader.getString(25);
				break;
		}
		Dialog.openMenu(items.length, null, title, 0, 0, 0, -1, -1, null);
		for (int i = 0; i < items.length; i++)
			Dialog.setItem(i, null, items[i], 0);
		Command select = new Command(ResourceLoader.getString(8), Command.OK, 1);
		// the main menu has no way back, only Exit
		if (id == 4)
			open(0, items.length, new Command[]{select});
		else
			open(0, items.length, new Command[]{select, new Command(ResourceLoader.getString(11), Command.BACK, 1)});
		if (id == 8)
			selection = getOption(2);
	}

	/**
	 * Takes over the list or text now on the Dialog: type 0 a list of n items, 1 text, 3 the name
	 * entry. The commands, when given, go on the soft keys.
	 */
	public final void open(int kind, int n, Command[] commands) {
		type = kind;
		count = n;
		selection = 0;
		chosen = false;
		if (commands != null) {
			for (int i = 0; i < commands.length; i++)
				GameMIDlet.instance.softkeys.add(commands[i], null);
		}
	}

	/**
	 * Up and down (or 2 and 8) move the selection round the list, or turn the text's pages; fire
	 * (or 5) picks the item on an own page.
	 */
	public final void keyPressed(int key, int gameAction) {
		int action = gameAction;
		if (key == 50)
			action = 1;
		else if (key == 56)
			action = 6;
		else if (key == 53)
			action = 8;
		if (type == 0 && count > 0) {
			if (action == 1)
				selection = (selection + count - 1) % count;
			else if (action == 6)
				selection = (selection + 1) % count;
			else if (action == 8)
				chosen = true;
		} else if (action == 1) {
			Dialog.scroll(-1);
		} else if (action == 6 || action == 8) {
			Dialog.scroll(1);
		}
		repaintAll = true;
	}

	/**
	 * Per frame: carries out the item picked on an own page.
	 */
	public final void update(int elapsed, int keyState) {
		if (chosen) {
			chosen = false;
			choose();
		}
	}

	public final void onCommand(Command command) {
		if (command.getCommandType() == Command.OK) {
			chosen = true;
			return;
		}
		switch (screen) {
			case 5:
			case 7:
				enter(4);
				break;
			case 8:
				enter(5);
				break;
			default:
				exitTo(2);
				break;
		}
	}

	private void choose() {
		GameMIDlet midlet = GameMIDlet.instance;
		switch (screen) {
			case 4:
				switch (selection) {
					case 0:
						start(13);
						break;
					case 1:
						enter(7);
						break;
					case 2:
						start(16);
						break;
					case 3:
						setOption(8, 1);
						start(2);
						break;
					case 4:
						enter(5);
						break;
					case 5:
						midlet.exit();
						break;
				}
				break;
			case 5:
				switch (selection) {
					case 0:
						setOption(3, getOption(3) == 0 ? 1 : 0);
						midlet.updateSound();
						enter(5);
						break;
					case 1:
						enter(8);
						break;
					case 2:
						start(10);
						break;
				}
				break;
			case 7:
				setOption(9, 3 + selection);
				start(15);
				break;
			case 8:
				ResourceLoader.loadLocale(selection);
				setOption(2, selection);
				enter(5);
				break;
		}
	}

	public static final int getOption(int i) {
		return options[i];
	}

	public static final void setOption(int i, int value) {
		options[i] = value;
		try {
			DataOutputStream d = openWrite("opt");
			for (int j = 0; j < options.length; j++)
				d.writeInt(options[j]);
			closeRecord();
		} catch (Exception e) {
		}
	}

	// the MIDlet reads the options once at start; with no record they stay 0
	static final void readOptions() {
		try {
			DataInputStream d = openRead("opt");
			for (int j = 0; j < options.length; j++)
				options[j] = d.readInt();
		} catch (Exception e) {
		}
	}

	public static final String getName(int i) {
		return names[i];
	}

	public static final void setName(int i, String s) {
		names[i] = s;
	}

	/**
	 * The first record of record store name, or null when there is none.
	 */
	public static final DataInputStream openRead(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			if (data != null)
				return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Collects what is written until closeRecord stores it as the record of name.
	 */
	public static final DataOutputStream openWrite(String name) {
		writeName = name;
		writeBuffer = new ByteArrayOutputStream();
		return new DataOutputStream(writeBuffer);
	}

	public static final void closeRecord() {
		if (writeName == null)
			return;
		try {
			byte[] data = writeBuffer.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(writeName, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		writeName = null;
		writeBuffer = null;
	}
}
