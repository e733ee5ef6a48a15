import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one text box and list on screen. open and openMenu build a page with a title band and a
 * panel; setBounds places a bare text box whose frame the caller draws (the speech bubble). Text
 * is wrapped to the box and split into pages: the two characters backslash and p start a new
 * page, backslash and n a new line. The list highlights Navigator.selection.
 */
public final class Dialog {
	public static int x;
	public static int y;
	public static int width;
	public static int height;

	private static boolean visible;
	// true for open/openMenu pages, false for a setBounds box
	private static boolean framed;
	private static boolean hint;
	private static Image icon;
	private static String title;
	private static String[] items;
	private static Image[] itemIcons;
	// String[] lines per page
	private static Vector pages = new Vector();
	private static int page;
	private static int[] colors;

	private static final int[] pageColors = {0xffffff, 0x1c3c78, 0xffe63f};
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/**
	 * A text page at x, y of w by h (-1: the whole screen); extra, when not null, is its text.
	 * The type is not told apart: every page is drawn the same way.
	 */
	public static final void open(Image image, String text, int type, int px, int py, int w, int h, String extra) {
		place(px, py, w, h);
		framed = true;
		hint = false;
		icon = image;
		title = text;
		items = null;
		colors = pageColors;
		visible = true;
		setText(extra == null ? "" : extra);
	}

	/**
	 * A list page of n items, filled by setItem; arguments as for open.
	 */
	public static final void openMenu(int n, Image image, String text, int type, int px, int py, int w, int h,
			String extra) {
		place(px, py, w, h);
		framed = true;
		hint = false;
		icon = image;
		title = text;
		items = new String[n];
		itemIcons = new Image[n];
		colors = pageColors;
		pages.removeAllElements();
		page = 0;
		visible = true;
	}

	public static final void setItem(int i, Image image, String text, int flags) {
		items[i] = text;
		itemIcons[i] = image;
	}

	/**
	 * A bare text box without title or panel; the caller draws its frame. hint 1 adds the
	 * "press fire" mark in its corner. colors are text, fill and border.
	 */
	public static final void setBounds(int px, int py, int w, int h, int type, int hint, int[] colors) {
		place(px, py, w, h);
		framed = false;
		Dialog.hint = hint != 0;
		icon = null;
		title = null;
		items = null;
		Dialog.colors = colors;
		visible = true;
		setText("");
	}

	private static void place(int px, int py, int w, int h) {
		x = px;
		y = py;
		width = w == -1 ? GameMIDlet.screenWidth : w;
		height = h == -1 ? GameMIDlet.screenHeight : h;
	}

	/**
	 * Inner text area as x, y, width, height: below the title band, above the soft keys.
	 */
	private static int[] area() {
		if (!framed)
			return new int[]{x + 8, y + 6, width - 16, height - 12};
		int top = y + (title != null ? 40 : 10);
		int bottom = y + height - 26;
		return new int[]{x + 12, top, width - 24, bottom - top};
	}

	public static final void setText(String s) {
		int[] a = area();
		int rows = a[3] / font.getHeight();
		if (rows < 1)
			rows = 1;
		pages.removeAllElements();
		page = 0;
		int start = 0;
		while (true) {
			int end = s.indexOf("\\p", start);
			String part = end < 0 ? s.substring(start) : s.substring(start, end);
			// an empty part (a trailing page mark) makes no page; a long part runs on over
			// several pages
			String[] lines = part.length() > 0 ? wrap(part, a[2], font) : new String[0];
			for (int i = 0; i < lines.length; i += rows) {
				int n = Math.min(rows, lines.length - i);
				String[] p = new String[n];
				System.arraycopy(lines, i, p, 0, n);
				pages.addElement(p);
			}
			if (end < 0)
				break;
			start = end + 2;
		}
		if (pages.size() == 0)
			pages.addElement(new String[0]);
	}

	/**
	 * 1 turns to the next page, -1 back; 0 only keeps the page in range.
	 */
	public static final void scroll(int d) {
		page += d;
		if (page > pages.size() - 1)
			page = pages.size() - 1;
		if (page < 0)
			page = 0;
	}

	public static final boolean isAtEnd() {
		return page >= pages.size() - 1;
	}

	public static final void close() {
		visible = false;
		items = null;
		title = null;
		pages.removeAllElements();
		page = 0;
	}

	public static final void paint(Graphics g) {
		if (!visible)
			return;
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		int[] a = area();
		if (framed) {
			if (title != null) {
				int tx = x + (width >> 1);
				if (icon != null) {
					g.drawImage(icon, x + 4, y + 15, Graphics.LEFT | Graphics.VCENTER);
				}
				g.setFont(titleFont);
				int ty = y + 15 - (titleFont.getHeight() >> 1);
				g.setColor(0);
				g.drawString(title, tx + 1, ty + 1, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xffffff);
				g.drawString(title, tx, ty, Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(colors[1]);
			g.fillRoundRect(x + 4, a[1] - 6, width - 8, a[3] + 12, 12, 12);
			g.setColor(0xffffff);
			g.drawRoundRect(x + 4, a[1] - 6, width - 9, a[3] + 11, 12, 12);
		}
		g.setFont(font);
		if (items != null) {
			paintItems(g, a);
		} else {
			String[] lines = (String[]) pages.elementAt(page);
			g.setColor(colors[0]);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], a[0], a[1] + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			if (hint || !isAtEnd())
				drawHint(g, x + width - (framed ? 20 : 18), y + height - (framed ? 32 : 16), true);
		}
	}

	/**
	 * Rows centred in the panel; when they do not all fit, the window follows the selection.
	 */
	private static void paintItems(Graphics g, int[] a) {
		int rowH = font.getHeight() + 6;
		int rows = a[3] / rowH;
		if (rows < 1)
			rows = 1;
		int first = 0;
		if (Navigator.selection >= rows)
			first = Navigator.selection - rows + 1;
		int shown = Math.min(rows, items.length - first);
		int top = a[1] + ((a[3] - shown * rowH) >> 1);
		int cx = x + (width >> 1);
		for (int i = first; i < first + shown; i++) {
			int ry = top + (i - first) * rowH;
			if (i == Navigator.selection) {
				g.setColor(colors[2]);
				g.fillRect(a[0], ry, a[2], rowH - 1);
				g.setColor(0);
			} else {
				g.setColor(colors[0]);
			}
			if (itemIcons[i] != null)
				g.drawImage(itemIcons[i], a[0] + 2, ry + (rowH >> 1), Graphics.LEFT | Graphics.VCENTER);
			if (items[i] != null)
				g.drawString(items[i], cx, ry + 3, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * The "press fire" mark: a 12 px arrow pointing down at x, y; blinking when blink is set.
	 */
	public static final void drawHint(Graphics g, int hx, int hy, boolean blink) {
		if (blink && (System.currentTimeMillis() & 0x200) != 0)
			return;
		g.setColor(0xffe63f);
		g.fillTriangle(hx, hy + 2, hx + 12, hy + 2, hx + 6, hy + 10);
		g.setColor(0x000000);
		g.drawLine(hx, hy + 2, hx + 12, hy + 2);
		g.drawLine(hx, hy + 2, hx + 6, hy + 10);
		g.drawLine(hx + 12, hy + 2, hx + 6, hy + 10);
	}

	/**
	 * Splits s into lines no wider than w in font f, breaking at spaces and at the backslash-n and
	 * backslash-p markers. A word wider than w gets a line of its own; the result has at least one
	 * line.
	 */
	public static final String[] wrap(String s, int w, Font f) {
		Vector lines = new Vector();
		String line = "";
		int n = s.length();
		int i = 0;
		while (i < n) {
			if (isBreak(s, i)) {
				lines.addElement(line);
				line = "";
				i += 2;
				continue;
			}
			if (s.charAt(i) == ' ') {
				i++;
				continue;
			}
			int j = i;
			while (j < n && s.charAt(j) != ' ' && !isBreak(s, j))
				j++;
			String word = s.substring(i, j);
			if (line.length() == 0) {
				line = word;
			} else if (f.stringWidth(line + " " + word) <= w) {
				line = line + " " + word;
			} else {
				lines.addElement(line);
				line = word;
			}
			i = j;
		}
		// an empty text still gives one line, which callers index
		if (line.length() > 0 || lines.size() == 0)
			lines.addElement(line);
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	private static boolean isBreak(String s, int i) {
		return s.charAt(i) == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == 'n' || s.charAt(i + 1) == 'p');
	}
}
