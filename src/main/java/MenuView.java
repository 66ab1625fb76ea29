/*
 * Renders scrolling text and menus on a MIDP canvas with a bitmap font, and keeps a byte buffer
 * that can be stored in the record store. initHost must run first: it stores the host canvas and
 * screen size and loads the glyph table and the two font sheets. layout parses marked-up text into
 * per-row records in lines; runText then scrolls them in a blocking loop while paint draws the
 * visible rows from the same static fields. initMenu sets menu geometry from a byte-array tree,
 * and runMenu loops on keyPeek, which feedHostKey and setKey write and the release methods clear,
 * until an item is chosen. putBytes and popByte use the buffer as a stack, and saveRecord and
 * loadRecord move it whole to and from a one-record store.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuView {
	// Glyph metrics: rows 0..5 per glyph (src x, src y, width, height, dx, dy)
	private static byte[][] glyphs;
	// Text lines: height, first char, last char, align, width, icon, y
	static int[][] lines;
	/**
	 * Each row holds the first and last index in lines of one section; handleData fills only
	 * sections[0].
	 */
	static int[][] sections;
	/**
	 * When true, drawChar takes glyphs from fontImages[1] instead of fontImages[0]; menu items set
	 * it for disabled entries.
	 */
	static boolean dimFont = false;
	private static BitmapFont font = null;
	/**
	 * Line height in pixels, the height of the glyph for character 63, set by loadFontTable.
	 */
	static int lh;
	/**
	 * Half the line height, added to y for VCENTER anchors.
	 */
	static int base;
	/**
	 * Extra pixels added after every glyph's width; drawItem inflates it for a moment to spread
	 * marquee text.
	 */
	public static int cs = 1;
	/**
	 * Vertical gap between text rows; layout recomputes it from lh.
	 */
	public static int ls = 7;
	static KozelCanvas canvas = null;
	static int screenH;
	/**
	 * Last key code delivered by the host; zero means no key pending.
	 */
	static int keyPeek;
	static boolean keyConsumed;
	/**
	 * Set when a key is released before the loop has seen it, so the loop clears keyPeek after
	 * acting on it once and short taps are not lost.
	 */
	static boolean keyOff;
	/**
	 * Text characters up to the first '}', indexed by the char ranges in lines.
	 */
	static char[] tx;
	/**
	 * While true, feedHostKey and releaseHostKey ignore input.
	 */
	static boolean autoScroll;
	/**
	 * Key-sequence state: 0 idle, 1 after '#', 10 to 12 waiting for the closing key; 10 to 12
	 * minus 10 indexes cheats.
	 */
	static byte keyMode;
	static boolean[] cheats;
	static int bgColor;
	static int borderColor;
	static int titleColor;
	/**
	 * Pixels that offset moves on each paint; its sign gives the scroll direction.
	 */
	static int step;
	static int speed = 2;
	/**
	 * Time of the last paint that ended with no scroll in progress; manual scrolling waits until
	 * 10 ms have passed since it.
	 */
	static long idleTime;
	/**
	 * 60-pixel-wide strip with fading vertical lines at both ends, drawn clipped at each end of
	 * the title bar.
	 */
	static Image titleShade;
	static int viewH;
	static Image[] icons;
	/**
	 * Row in lines shown at the top of the text area; row 0 is the title row.
	 */
	static int topLine;
	/**
	 * Row index of the current section's title row; its height field holds the section's total
	 * content height.
	 */
	static int sectStart;
	static int sectLines;
	static int lastLine;
	/**
	 * Set by paint when the section's last row has been drawn, which blocks further downward
	 * scrolling.
	 */
	static boolean atEnd;
	static long cheatTime;
	static int maxLines = 300;
	static int maxSect = 4;
	static boolean noScrollBar;
	static int sect;
	/**
	 * Fields per row in lines: height, first char, last char, align, width, icon, y.
	 */
	static int lineFields = 7;
	static boolean scrolling;
	/**
	 * Scroll-bar track length, leaving 13 pixels at each end of the text area for the arrow marks.
	 */
	static int trackLen;
	static int thumbLen;
	static Image bgImg;
	/**
	 * Pixel displacement of the text during a scroll animation; paint moves it towards zero by
	 * step.
	 */
	static int offset;
	/**
	 * Text-area geometry inside the view, in screen pixels, set by layout.
	 */
	static int textH;
	static int textW;
	static int textHalfW;
	static int textX;
	static int textY;
	static int viewW;
	static int viewHalfW;
	static int viewX;
	static int viewY;
	static int titlePad;
	/**
	 * Half the height left over after fitting whole rows into the text area.
	 */
	static int topMargin;
	static int marginL;
	static int marginR;
	static int titleH;
	/**
	 * Font sheets: index 0 normal, index 1 used while dimFont is set.
	 */
	public static Image[] fontImages = null;
	/**
	 * Byte buffer used as a stack: putBytes appends at binPos and popByte takes bytes back from
	 * there.
	 */
	static byte[] bin;
	/**
	 * Number of bytes in use in bin.
	 */
	static int binPos = 0;
	static long frameStart;
	static long frameNow;
	/**
	 * Set once runMenu has run for 777 ms; nothing in this class sets it back to false.
	 */
	static boolean showHint = false;
	/**
	 * Menu rows hold title label, item count, remembered selection, then item node indices from
	 * index 4. Item nodes start with a kind: 1 holds label and enabled flag; 2 holds choice count,
	 * current choice, enabled flag and one label per choice; 3 holds label, target menu row and
	 * enabled flag.
	 */
	static byte[][] tree;
	/**
	 * Pre-rendered menu panel; null in overlay mode, where menuPaint fills the panel directly.
	 */
	static Image menuBg;
	static int fillColor;
	static int textColor;
	static int disabledColor;
	static boolean overlay;
	/**
	 * Pixels per frame by which the two marquee halves close in.
	 */
	static int marqueeStep;
	static int slideStep;
	/**
	 * Current extra spacing applied to the marquee halves; starts at menuHalfW and shrinks each
	 * frame.
	 */
	static int marqueeOffset;
	static int marqueeFrames;
	/**
	 * Marquee frames still to draw; zero means the label is drawn normally.
	 */
	static int marqueeLeft;
	static int slideOffset;
	static int slideFrames;
	static int slideLeft;
	/**
	 * Index of the item shown in the top row of the menu.
	 */
	static byte firstItem;
	static boolean redrawAll;
	/**
	 * One-pixel-high gradient strip, black at both ends and bright in the middle, scrolled by
	 * drawWave above and below the selected row.
	 */
	static Image wave;
	static int waveX;
	static int menuH;
	static byte menu;
	static byte sel;
	/**
	 * Number of item rows that fit in the panel, computed by layoutItems.
	 */
	static byte visible;
	static byte fitCount;
	static int itemGap;
	static int itemH;
	/**
	 * True when the current slide also moves the whole list because firstItem changed.
	 */
	static boolean shifting;
	static boolean dirty;
	static boolean itemDirty;
	/**
	 * Halves of the selected label, split by updateMarquee for the converging animation.
	 */
	static String leftHalf;
	static String rightHalf;
	static Image menuImage;
	static Image hintImage;
	static String[] labels;
	static int clipH;
	static int clipW;
	/**
	 * Label index of the current menu's title; negative means no title band.
	 */
	static byte titleIdx;
	static int menuW;
	static int menuHalfW;
	static int menuX;
	static int itemsY;
	/**
	 * Y of the selected row, recorded by drawItem for redrawing that row alone.
	 */
	static int selY;
	static int menuY;
	static int screenW;

	public static void restartMarquee() {
		// Only flags a full redraw; the next menuPaint clears the background and draws the
		// soft-key bar again.
		redrawAll = true;
	}

	private static int abs(final int n) {
		if (n >= 0) {
			return n;
		}
		return -n;
	}

	public static final boolean putBytes(final byte[] data) {
		// Returns false without copying when the bytes do not fit; for example with a 10-byte
		// buffer, binPos 8 and 3 new bytes, 2 < 3 fails.
		if (bin.length - binPos < data.length) {
			return false;
		}
		final int end = binPos + data.length;
		int dst = binPos;
		int src = 0;
		while (dst < end) {
			bin[dst] = data[src];
			dst++;
			src++;
		}
		binPos = end;
		return true;
	}

	private static int unsigned(final byte b) {
		// Maps a signed byte to 0..255, so -1 becomes 255.
		if (b >= 0) {
			return b;
		}
		return 256 + b;
	}

	private static int charWidth(final char c) {
		// Advance is the glyph's width plus cs; line-break characters take no space.
		if (c != '\n' && c != '\r') {
			return cs + glyphs[2][glyphIndex(c)];
		}
		return 0;
	}

	private static void load() {
		// Each part is loaded only when still null, so repeated initHost calls reuse the font.
		if (glyphs == null) {
			loadFontTable();
		}
		if (fontImages == null) {
			loadFontImages();
		}
	}

	public static void layout(final String name, final int size, final int x, final int y, final int width, final int height, final boolean raw, final boolean hideBar, final boolean compact, final Image bgImage, final Image[] iconImages, final int border, final int background, final int title, final String text) {
		bgImg = bgImage;
		icons = iconImages;
		// Requires lh, so initHost must have loaded the font; with lh 12 this gives ls 4.
		ls = 1 + (lh >> 2);
		marginL = 10;
		marginR = 10;
		if (compact) {
			titleH = 10;
			titlePad = 10;
		} else {
			titleH = 19;
			titlePad = 15;
		}
		// Narrow views get smaller margins.
		if (width < 127) {
			marginL = 5;
			marginR = 8;
		}
		titleH = lh + 7;
		titlePad = 10;
		viewX = x;
		viewY = y;
		viewW = width;
		viewH = height;
		viewHalfW = viewW >> 1;
		textX = x + marginL;
		// Text starts directly under the title bar; titleH = lh + 7 regardless of the compact flag
		// set above.
		textY = viewY + titleH;
		textW = width - marginL - marginR;
		textH = height - titleH - 1;
		textHalfW = textW >> 1;
		borderColor = border;
		bgColor = background;
		titleColor = title;
		step = 0;
		offset = 0;
		trackLen = textH - 26;
		scrolling = false;
		atEnd = false;
		noScrollBar = hideBar;
		// Given text is parsed from the string, otherwise from the named resource; both paths end
		// in handleData, which needs textW and trackLen already set.
		if (text != null) {
			handleData(name, size, text);
		} else {
			parseText(name, size, raw);
		}
		cheats = new boolean[] { false, false, false };
		// Centres the whole rows vertically: with textH 100, lh 12 and ls 4 there are 6 rows, 100
		// - 72 - 20 leaves 8, so topMargin is 4.
		final int rows = textH / (lh + ls);
		final int rest = textH - rows * lh - (rows - 1) * ls;
		topMargin = rest >> 1;
		titleShade = Image.createImage(60, titleH + titlePad);
		final Graphics graphics = titleShade.getGraphics();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 60, titleH + titlePad);
		// Draws every second column from white at the edge towards dark: i 0 gives 255, i 28 gives
		// 255 - 238 = 17, mirrored at the right end.
		for (int i = 0; i < 30; i += 2) {
			final int shade = 255 - i * 255 / 30;
			graphics.setColor(shade, shade, shade);
			graphics.drawLine(i, 0, i, titleH + titlePad);
			graphics.drawLine(59 - i, 0, 59 - i, titleH + titlePad);
		}
	}

	public static void layoutPlain(final String name, final int size, final int x, final int y, final int width, final int height, final boolean raw, final boolean hideBar, final boolean compact, final Image bgImage, final Image[] iconImages, final int border, final int background, final int title) {
		// Same as layout with no text string, so the text comes from the resource named by name.
		layout(name, size, x, y, width, height, raw, hideBar, compact, bgImage, iconImages, border, background, title, null);
	}

	public static final boolean allocBin(final int n) {
		try {
			// The old buffer is dropped before allocating; a negative size throws, returns false
			// and leaves bin null.
			bin = null;
			bin = new byte[n];
			binPos = 0;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static void initMenu(final byte[][] menuTree, final String[] menuLabels, final int x, final int y, final int width, final int height, final int rowH, final int gap, final int text, final int disabled, final int fill, final Image image, final Image hint, final BitmapFont menuFont, final boolean overlayMode) {
		font = menuFont;
		tree = menuTree;
		labels = menuLabels;
		menuImage = image;
		hintImage = hint;
		menuX = x;
		itemsY = y;
		menuY = y;
		menuW = width;
		menuHalfW = width >> 1;
		menuH = height;
		itemH = rowH;
		itemGap = gap;
		clipW = menuW - 4;
		clipH = rowH - 4;
		menu = 0;
		// sel must be read from the root row's remembered selection before layoutItems, which uses
		// it to pick firstItem.
		sel = tree[menu][3];
		overlay = overlayMode;
		keyPeek = 0;
		layoutItems();
		dirty = true;
		redrawAll = true;
		textColor = text;
		disabledColor = disabled;
		fillColor = fill;
		leftHalf = null;
		rightHalf = null;
		final int rowStep = rowH + gap;
		slideFrames = 1;
		slideLeft = 0;
		slideOffset = 0;
		shifting = false;
		// With slideFrames 1 a slide moves one whole row step in a single paint; only a zero row
		// step hits the fallback below.
		slideStep = rowStep / slideFrames;
		if (slideStep == 0) {
			slideStep = 1;
			slideFrames = rowStep;
		}
		marqueeFrames = 10;
		marqueeLeft = 0;
		marqueeOffset = 0;
		// For example a 120-pixel menu has half-width 60, so the halves close by 6 pixels per
		// frame over 10 frames.
		marqueeStep = menuHalfW / marqueeFrames;
		if (!overlay) {
			menuBg = Image.createImage(menuW + 1, menuH + 1);
			final Graphics graphics = menuBg.getGraphics();
			graphics.setColor(fillColor);
			graphics.fillRect(0, 0, menuW, menuH);
			if (menuImage != null) {
				// Offsets the centred image by the panel's position so it lines up with the
				// full-screen copy that menuPaint draws behind the panel.
				graphics.drawImage(menuImage, (screenW >> 1) - menuX, (screenH >> 1) - menuY, Graphics.HCENTER | Graphics.VCENTER);
			}
			graphics.setColor(disabledColor);
			int shadeX = menuX - 3;
			if (shadeX < 0) {
				shadeX = 0;
			}
			// By operator precedence this is (menuY - lh) >> 1, clamped to zero.
			int shadeY = menuY - lh >> 1;
			if (shadeY < 0) {
				shadeY = 0;
			}
			KozelCanvas.fillRectAlphaOverlay(graphics, shadeX, shadeY, menuW, menuH, disabledColor, 168);
			// Two-tone frame: a black rectangle one pixel inside an outer rectangle in the text
			// colour.
			graphics.setColor(0);
			graphics.drawRect(1, 1, menuW - 1, menuH - 1);
			graphics.setColor(textColor);
			graphics.drawRect(0, 0, menuW - 1, menuH - 1);
		} else {
			menuBg = null;
		}
		wave = Image.createImage(menuW, 1);
		waveX = menuW;
		final Graphics graphics = wave.getGraphics();
		final int[] from = { 0, 0, 0 };
		final int[] to = { 255, 255, 255 };
		int left = 0;
		int right = menuW - 1;
		// Walks inwards from both ends at once, so both halves get the same ramp: with half-width
		// 50, column 25 gets 255 * 25 / 50 = 127.
		while (left < menuHalfW) {
			final int[] color = gradient(from, to, menuHalfW, left);
			graphics.setColor(color[0], color[1], color[2]);
			graphics.drawLine(left, 0, left, 0);
			graphics.drawLine(right, 0, right, 0);
			left++;
			right--;
		}
	}

	private static void loadFontTable() {
		// Reads 600 bytes: 100 glyphs of 6 bytes each, glyph after glyph, stored transposed so
		// glyphs[field][glyph] holds one field of one glyph.
		final byte[] res = res("cf", 0, 600);
		glyphs = new byte[6][102];
		int at = 0;
		for (int glyph = 0; glyph < 100; ++glyph) {
			for (int i = 0; i < 6; ++i) {
				glyphs[i][glyph] = res[at++];
			}
		}
		// Line height comes from one glyph's height; base is half of it.
		lh = glyphs[3][glyphIndex(63)];
		base = lh >> 1;
	}

	private static void loadFontImages() {
		try {
			// A failure is printed and leaves the sheet that failed, and any after it, null.
			fontImages = new Image[2];
			fontImages[0] = Image.createImage("/fnt.png");
			fontImages[1] = Image.createImage("/fnt1.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void clearRefs() {
		// After this, layout must run again before paint or runText.
		tx = null;
		lines = null;
		sections = null;
		cheats = null;
		bgImg = null;
		titleShade = null;
		icons = null;
	}

	public static final void clearBin() {
		bin = null;
		binPos = 0;
	}

	public static void menuRelease() {
		// A null tree makes menuPaint return at once.
		menuW = 0;
		menuH = 0;
		tree = null;
		labels = null;
		menuImage = null;
		hintImage = null;
		wave = null;
		menuBg = null;
		leftHalf = null;
		rightHalf = null;
	}

	private static int drawChar(final Graphics g, final char c, final int x, final int y) {
		final int index = glyphIndex(c);
		final byte height = glyphs[3][index];
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		int image = 0;
		if (dimFont) {
			image = 1;
		}
		// Clips to the glyph's cell, then draws the whole font sheet shifted so the glyph's source
		// rectangle lands in that cell; y is the baseline and dy raises the glyph above it.
		g.clipRect(x + glyphs[4][index], y - glyphs[5][index] - height, glyphs[2][index], glyphs[3][index]);
		g.drawImage(fontImages[image], x - glyphs[0][index] + glyphs[4][index], y - glyphs[1][index] - glyphs[5][index] - height, Graphics.TOP | Graphics.LEFT);
		// Restores the caller's clip, which the clipRect above narrowed.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		if (c != '\n' && c != '\r') {
			return cs + glyphs[2][glyphIndex(c)];
		}
		return 0;
	}

	private static void drawChars(final Graphics g, final char[] chars, final int from, final int to, final int x, final int y, final int anchor) {
		// Anchors: default TOP puts the baseline lh below y, BOTTOM puts it at y, VCENTER base
		// below y; from and to are both inclusive indices into chars.
		int baseY = y + lh;
		int penX = x;
		if ((anchor & Graphics.BOTTOM) != 0) {
			baseY = y;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			baseY = y + base;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			// The summed width includes cs after the last glyph, so centred text sits slightly
			// left.
			int width = 0;
			for (int i = from; i <= to; i++) {
				width += charWidth(chars[i]);
			}
			penX = x - (width >> 1);
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			// Right alignment draws backwards from the last character, stepping left by each
			// preceding advance so the last glyph ends at x.
			int pen = x - charWidth(chars[to]);
			for (int i = to; i > from; i--) {
				drawChar(g, chars[i], pen, baseY);
				pen -= charWidth(chars[i - 1]);
			}
			drawChar(g, chars[from], pen, baseY);
			return;
		}
		for (int i = from; i <= to; i++) {
			penX += drawChar(g, chars[i], penX, baseY);
		}
	}

	private static void drawString(final Graphics g, final String s, final int x, final int y, final int anchor) {
		final int length = s.length();
		int baseY = y + lh;
		int penX = x;
		if ((anchor & Graphics.BOTTOM) != 0) {
			baseY = y;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			baseY = y + base;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			// stringWidth drops the trailing cs, so centring here is exact.
			penX = x - (stringWidth(s) >> 1);
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			// Adding cs back makes the last glyph end at x without its trailing spacing.
			int pen = x - charWidth(s.charAt(length - 1)) + cs;
			for (int i = length - 1; i > 0; i--) {
				drawChar(g, s.charAt(i), pen, baseY);
				pen -= charWidth(s.charAt(i - 1));
			}
			drawChar(g, s.charAt(0), pen, baseY);
			return;
		}
		for (int i = 0; i < length; i++) {
			penX += drawChar(g, s.charAt(i), penX, baseY);
		}
	}

	// Draws a small triangle, narrowing by two pixels per row
	private static void drawArrow(final Graphics g, int x, int y, int width, final int dy) {
		// Width 5 gives rows of 5, 3 and 1 pixels, each shifted one pixel right; dy -1 stacks them
		// upwards, dy 1 downwards.
		for (; width >= 0; width -= 2) {
			g.drawLine(x, y, x + width - 1, y);
			y += dy;
			x++;
		}
	}

	public static final byte[] shortBytes(final int n) {
		// Little-endian, low byte first; negatives wrap by adding 65536, so -2 gives bytes 254 and
		// 255 and 300 gives 44 and 1. Only the low 16 bits survive.
		final long n2 = (n >= 0) ? n : (65536 + n);
		final int high = (int) (n2 / 256L);
		return new byte[] { (byte) (n2 - high * 256), (byte) high };
	}

	public static final byte[] boolBytes(final boolean b) {
		return new byte[] { b ? (byte) 1 : (byte) 0 };
	}

	public static final byte[] singleByte(final byte b) {
		return new byte[] { b };
	}

	private static int[] gradient(final int[] from, final int[] to, final int span, int pos) {
		// Positions beyond span mirror back, so 2 * span returns to from; with 0 to 255 over span
		// 50, position 60 maps to 40 and gives 204.
		if (pos > span) {
			pos = 2 * span - pos;
		}
		final int[] color = new int[3];
		for (int i = 0; i < 3; i++) {
			color[i] = from[i] + (to[i] - from[i]) * pos / span;
			if (color[i] < 0) {
				color[i] = 0;
			}
			// Each channel is clamped to 0..255.
			if (color[i] > 255) {
				color[i] = 255;
			}
		}
		return color;
	}

	public static final int resourceSize(final String name) {
		int read = 0;
		int length = -1;
		try {
			// Resources are looked up as "/" + name + ".png" next to the canvas class.
			final InputStream resourceAsStream = canvas.getClass().getResourceAsStream("/" + name + ".png");
			if (resourceAsStream == null) {
				return -1;
			}
			// Reads byte by byte until end of stream; length starts at -1 because the final read
			// of -1 is counted too, so n bytes give n.
			while (read != -1) {
				read = resourceAsStream.read();
				++length;
			}
			resourceAsStream.close();
			return length;
		} catch (Exception ex) {
			length = -1;
		}
		return length;
	}

	public static final byte popByte(final byte fallback) {
		// An empty stack returns the fallback; bytes come back in reverse order of putBytes.
		if (binPos == 0) {
			return fallback;
		}
		binPos--;
		return bin[binPos];
	}

	public static int lineHeight() {
		return lh;
	}

	private static int glyphIndex(final int c) {
		// Code points above 848 are shifted down by 848, the reverse of the shift handleData
		// applies to bytes 192..255.
		int n = c > 848 ? c - 848 : c;
		// Lower-case ASCII folds onto upper case: 'a' (97) becomes 65, then glyph 33.
		if (n >= 97 & n <= 122) {
			n -= 32;
		} else if (n >= 192 & n <= 223) {
			n -= 96;
		} else if (n >= 224 & n <= 255) {
			// 224..255 lands on the same 96..127 as 192..223, so both ranges share glyphs 64..95.
			n -= 128;
		}
		n -= 32;
		// Anything outside the 100-glyph table falls back to glyph 0.
		if (n < 0 | n >= 100) {
			return 0;
		}
		return n;
	}

	public static void initHost(final KozelCanvas host, final int width, final int height) {
		canvas = host;
		screenW = width;
		screenH = height;
		// load needs canvas, stored just above, to locate the font resource.
		load();
	}

	// '#' followed within a second by 2, 7 or 8 and then 5 switches on one of the cheats
	public static void feedHostKey(final int key) {
		if (autoScroll) {
			return;
		}
		keyPeek = key;
		keyConsumed = false;
		final long currentTimeMillis = System.currentTimeMillis();
		// A gap of over a second since the last sequence key restarts the sequence.
		if (currentTimeMillis - cheatTime > 1000L) {
			keyMode = 0;
		}
		if (keyMode == 0 && key == Canvas.KEY_POUND) {
			cheatTime = currentTimeMillis;
			keyMode = 1;
			// The '#' is swallowed so the text viewer does not act on it.
			keyPeek = 0;
			return;
		}
		// Keys 2, 7 and 8 select cheats 1, 2 and 0; any other key drops back to idle and is still
		// delivered through keyPeek.
		if (keyMode == 1) {
			cheatTime = currentTimeMillis;
			switch (key) {
				case Canvas.KEY_NUM2:
					keyMode = 11;
					keyPeek = 0;
					break;
				case Canvas.KEY_NUM7:
					keyMode = 12;
					keyPeek = 0;
					break;
				case Canvas.KEY_NUM8:
					keyMode = 10;
					keyPeek = 0;
					break;
				default:
					keyMode = 0;
					return;
			}
		} else if (keyMode >= 10 && key == Canvas.KEY_NUM5) {
			// The closing 5 stays in keyPeek, so runText also sees it and leaves its loop.
			cheats[keyMode - 10] = true;
			keyMode = 0;
		}
	}

	public static void releaseHostKey() {
		if (!autoScroll) {
			// A key the loop has already seen is cleared now; otherwise keyOff lets the loop clear
			// it after one frame.
			if (keyConsumed) {
				keyPeek = 0;
				return;
			}
			keyOff = true;
		}
	}

	public static void runText(final boolean auto) {
		if (auto) {
			// Auto mode leaves speed at 5 for later manual runs as well.
			speed = 5;
		}
		boolean running = true;
		autoScroll = auto;
		lastLine = sections[sect][1];
		keyPeek = 0;
		offset = 0;
		// Per-frame scroll distance: with lh 12, ls 4 and speed 2 each frame moves 8 pixels, two
		// frames per row.
		step = (lh + ls) / speed;
		if (step == 0) {
			step = 1;
		}
		long delay;
		if (auto) {
			scrolling = true;
			topLine = sectStart + 1;
			lastLine = sections[sect][1];
			step = -step;
			// step is negative here, so the text starts almost a full text area lower and rises
			// into view; frames wait 500 / speed ms.
			offset = textH - topMargin - step;
			delay = 500 / speed;
		} else {
			delay = 30L;
		}
		canvas.refresh();
		while (running) {
			markFrame();
			if (!auto) {
				// A new scroll starts only after the previous animation ended and paint has been
				// idle over 10 ms, so one key moves at most one row per animation.
				final boolean ready = !scrolling && frameStart - idleTime > 10L;
				switch (keyPeek) {
					// These three negative codes and 5 close the viewer.
					case -7:
					case -6:
					case -5:
					case Canvas.KEY_NUM5:
						keyPeek = 0;
						running = false;
						break;
					// Scrolling down shows the next row: offset starts at the departing row's
					// height plus ls and a negative step moves it back to zero.
					case -2:
					case Canvas.KEY_NUM8:
						if (topLine - sectStart < sectLines && !atEnd && ready) {
							topLine++;
							scrolling = true;
							// Scroll keys leave keyPeek set, so a held key keeps scrolling once
							// each animation ends.
							offset = lines[topLine - 1][0] + ls;
							step = -abs(step);
						}
						break;
					case -1:
					case Canvas.KEY_NUM2:
						if (topLine > sectStart + 1 && ready) {
							topLine--;
							scrolling = true;
							offset = -lines[topLine][0] - ls;
							step = abs(step);
						}
						break;
					default:
						break;
				}
				// Lets releaseHostKey clear the key at once from now on.
				keyConsumed = true;
				if (keyOff) {
					keyPeek = 0;
					keyOff = false;
				}
			}
			if (scrolling) {
				canvas.refresh();
			}
			// In auto mode each finished animation starts the next row, and the loop ends when
			// topLine reaches the section's last row.
			if (auto && !scrolling) {
				topLine++;
				scrolling = true;
				offset = lh + ls;
				if (topLine == lastLine) {
					running = false;
				}
			}
			throttle(delay);
		}
	}

	private static void setLine(final int index, final int height, final int first, final int last, final int align, final int width, final int icon, final int y) {
		// Row arrays are allocated once and reused by later parses.
		if (lines[index] == null) {
			lines[index] = new int[lineFields];
		}
		lines[index][0] = height;
		lines[index][1] = first;
		lines[index][2] = last;
		lines[index][3] = align;
		lines[index][4] = width;
		lines[index][5] = icon;
		lines[index][6] = y;
	}

	private static void handleData(final String name, final int size, final String text) {
		// Parses the markup: '\r' ends a row and skips the following character, ' ' ',' and '.'
		// mark wrap points, '[' '|' ']' set left, centre and right alignment, '^' plus one
		// character places an icon, and '{' inserts an empty row.
		int align = 0;
		int start = -1;
		int end = -1;
		int icon = -1;
		int width = 0;
		int height = 0;
		int line = 0;
		int y = 0;
		int breakWidth = -1;
		if (text != null) {
			int length;
			// Text from a string stops at the first '}'.
			for (length = 0; length < text.length() && text.charAt(length) != '}'; length++) {
			}
			tx = new char[length];
			for (int k = 0; k < length; k++) {
				tx[k] = text.charAt(k);
			}
		} else {
			final byte[] data = res(name, 0, size);
			int length;
			for (length = 0; length < data.length && unsigned(data[length]) != '}'; length++) {
			}
			tx = new char[length];
			for (int k = 0; k < length; k++) {
				final int ch = unsigned(data[k]);
				// Resource bytes 192..255 are shifted up by 848, which glyphIndex undoes.
				tx[k] = (char) (ch >= 192 && ch <= 255 ? ch + 848 : ch);
			}
		}
		lines = new int[maxLines][];
		sections = new int[maxSect][];
		sections[0] = new int[2];
		setLine(0, 0, -1, -1, 0, 0, -1, 0);
		int breakPos = 0;
		for (int k = 0; k < tx.length; k++) {
			switch (tx[k]) {
				case '\r':
					setLine(line, height, start, end, align, width, icon, y);
					// Row 0 is the title row, so the first '\r' closes it without advancing y;
					// content positions start at 0 from row 1.
					if (line != 0) {
						y += height + ls;
					}
					line++;
					height = lh;
					start = -1;
					end = -1;
					width = 0;
					icon = -1;
					breakPos = -1;
					setLine(line, height, -1, -1, align, 0, -1, y);
					k++;
					break;
				// These cases fall through into the default to be measured like any other
				// character.
				case ' ':
				case ',':
				case '.':
					breakPos = k;
					breakWidth = width;
				default:
					// Wraps at the last break point: with 6-pixel advances and textW 24, "AB CD"
					// overflows at 'D', so the row keeps "AB " with width 12 and the next row
					// starts at 'C'.
					if (width + charWidth(tx[k]) > textW) {
						// With no break point since the row started, the row is cut just before
						// the current character, which begins the next row.
						if (breakPos > start) {
							k = breakPos + 1;
							width = breakWidth;
							end = k - 1;
						}
						setLine(line, height, start, end, align, width, icon, y);
						y += height + ls;
						line++;
						height = lh;
						start = k;
						end = k;
						width = charWidth(tx[k]);
						icon = -1;
						setLine(line, height, start, end, align, width, -1, y);
					} else {
						width += charWidth(tx[k]);
						if (start < 0) {
							start = k;
							end = k;
							breakPos = k;
							breakWidth = 0;
						} else {
							end++;
						}
					}
					break;
				case '[':
					align = 0;
					break;
				case ']':
					align = 2;
					break;
				case '^':
					if (icons != null) {
						// The character after '^' minus 32 selects the icon; the row holds the
						// icon, and following text joins it on the same row.
						final int iconIndex = tx[k + 1] - 32;
						if (icons[iconIndex] != null) {
							setLine(line, height, start, end, align, width, icon, y);
							y += height + ls;
							line++;
							width = icons[iconIndex].getWidth() + cs;
							height = icons[iconIndex].getHeight();
							icon = iconIndex;
							start = -1;
							end = -1;
							breakPos = -1;
							setLine(line, height, -1, -1, align, width, icon, y);
						}
					}
					// Skips the icon index character, even when no icon was drawn.
					k++;
					break;
				case '{':
					if (width > 0) {
						setLine(line, height, start, end, align, width, icon, y);
					}
					y += height + ls;
					line++;
					height = lh;
					start = -1;
					end = -1;
					width = 0;
					icon = -1;
					breakPos = -1;
					// Opens an empty row, so '{' leaves a gap of the previous row's height plus
					// ls.
					setLine(line, height, -1, -1, align, 0, -1, y);
					break;
				case '|':
					align = 1;
					break;
				case '}':
					if (width > 0) {
						setLine(line, height, start, end, align, width, icon, y);
					}
					k = tx.length;
					break;
			}
		}
		setLine(line, height, start, end, align, width, icon, y);
		sections[0][0] = 0;
		sections[0][1] = line;
		// The title row's height field is replaced by the total content height, which the scroll
		// bar uses.
		lines[0][0] = y;
		sect = 0;
		sectStart = 0;
		topLine = 1;
		sectLines = sections[0][1] - sections[0][0];
		// Thumb length scales with how much of the content fits: track 74 and content 400 give
		// 5476 / 400 = 13, clamped to 2..trackLen.
		thumbLen = trackLen * trackLen / lines[sectStart][0];
		if (thumbLen < 2) {
			thumbLen = 2;
			return;
		}
		if (thumbLen > trackLen) {
			thumbLen = trackLen;
		}
	}

	private static void parseText(final String name, final int size, final boolean raw) {
		// Parses from the named resource by passing no text string.
		handleData(name, size, null);
	}

	public static final boolean loadRecord(final String name, final int size) {
		boolean loaded = false;
		bin = null;
		try {
			// Opens the store, creating it if absent; only a store holding exactly one record is
			// read.
			final RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 1) {
				allocBin(size);
				store.getRecord(1, bin, 0);
				// Marks the whole buffer as filled, so popByte reads from its end.
				binPos = ((bin == null) ? 0 : bin.length);
				loaded = true;
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			// On any failure a zero-filled buffer of size bytes is written as the record and then
			// dropped, so loaded stays false.
			allocBin(size);
			saveRecord(name);
			clearBin();
		}
		return loaded;
	}

	private static byte[] res(final String name, final int skip, int size) {
		byte[] array = null;
		try {
			final InputStream resourceAsStream = canvas.getClass().getResourceAsStream("/" + name + ".png");
			InputStream inputStream = resourceAsStream;
			if (resourceAsStream == null) {
				return null;
			}
			try {
				// When this device-specific class is present, the stream is wrapped in a
				// DataInputStream.
				Class.forName("com.nokia.mid.ui.FullCanvas");
				inputStream = new DataInputStream(resourceAsStream);
			} catch (Exception ex) {
			}
			// A size of zero or less means read the whole resource, counted by resourceSize
			// through a second stream.
			if (size <= 0) {
				size = resourceSize(name);
			}
			if (size > 0) {
				array = new byte[size];
				for (int i = 0; i < skip; ++i) {
					inputStream.read();
				}
				int read;
				// Stops early at end of stream, leaving the rest of the array zero.
				for (int j = 0; j < size && (read = inputStream.read()) >= 0; ++j) {
					array[j] = (byte) read;
				}
				return array;
			}
			return null;
		} catch (Exception ex2) {
		}
		return array;
	}

	public static void paint(final Graphics g) {
		// Advances the scroll animation: offset 16 with step -8 becomes 8, which is within one
		// step of zero, so it snaps to 0 and scrolling ends.
		if (offset == 0) {
			scrolling = false;
		} else {
			offset += step;
			if (abs(offset) <= abs(step)) {
				offset = 0;
				scrolling = false;
			}
		}
		g.setClip(viewX, viewY, viewW, viewH);
		g.setColor(bgColor);
		g.fillRect(viewX, textY, viewW, textH);
		if (bgImg != null) {
			g.drawImage(bgImg, viewX + viewHalfW, viewY + (viewH >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
		final int right = viewX + viewW;
		final int top = viewY + titleH;
		g.setColor(titleColor);
		g.fillRect(viewX, viewY, viewW, titleH);
		// Each end of the title bar shows one half of titleShade: left-aligned at the left,
		// right-aligned at the right.
		g.setClip(viewX, viewY, 30, titleH);
		g.drawImage(titleShade, viewX, viewY, Graphics.TOP | Graphics.LEFT);
		g.setClip(right - 30, viewY, 30, titleH);
		g.drawImage(titleShade, right, viewY, Graphics.TOP | Graphics.RIGHT);
		g.setClip(viewX, viewY, viewW, viewH);
		g.setColor(borderColor);
		g.drawRect(viewX, top - 1, viewW - 1, textH + 1);
		// Title text from the section's title row, centred with its baseline 5 pixels above the
		// text area.
		drawChars(g, tx, lines[sectStart][1], lines[sectStart][2], viewX + viewHalfW, top - 5, Graphics.BOTTOM | Graphics.HCENTER);
		g.setClip(textX, textY, textW, textH);
		int lineY = textY + offset;
		int first = topLine;
		int last = lastLine;
		int bottom = textY + textH;
		if (lines[last][5] >= 0) {
			last++;
		}
		// Text moving up after a down key is still below its rest position, so the row above
		// topLine is drawn too and the bottom limit grows by offset.
		if (offset > 0) {
			first--;
			if (lastLine < sections[sect][1]) {
				last++;
			}
			lineY -= lines[first][0] + ls;
			bottom += offset;
		} else if (offset < 0 && autoScroll) {
			bottom += lines[last][0];
		}
		int index = first;
		// Stops at the first row that does not fit above bottom; icon rows only need lh pixels to
		// fit.
		for (; index <= last && (lineY + lines[index][0] <= bottom || lines[index][5] >= 0 && lineY + lh <= bottom); lineY += lines[index][0] + ls, index++) {
			final int from = lines[index][1];
			final int to = lines[index][2];
			final int align = lines[index][3];
			final int icon = lines[index][5];
			int x = textX;
			int anchor = Graphics.LEFT;
			switch (align) {
				case 1:
					x += textHalfW;
					anchor = Graphics.HCENTER;
					break;
				case 2:
					x += textW - 1;
					anchor = Graphics.RIGHT;
					break;
				default:
					break;
			}
			if (icon >= 0) {
				// Text beside an icon is centred on the icon's height; x then moves back to the
				// icon's left edge for the chosen alignment.
				if (from >= 0 && to >= 0) {
					final int lineW = lines[index][4];
					final int iconW = icons[icon].getWidth();
					if (align == 0) {
						x += iconW;
					}
					drawChars(g, tx, from, to, x + cs, lineY + (icons[icon].getHeight() >> 1), Graphics.VCENTER | anchor);
					switch (align) {
						case 0:
							x -= iconW;
							break;
						case 1:
							// By precedence this subtracts (lineW + iconW) >> 1 from the centre.
							x -= lineW + iconW >> 1;
							break;
						case 2:
							x -= lineW;
							break;
						default:
							break;
					}
					g.drawImage(icons[icon], x, lineY, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(icons[icon], x, lineY, Graphics.TOP | anchor);
				}
			} else if (from >= 0 && to >= 0) {
				// Plain text rows are drawn 3 pixels below the row top.
				drawChars(g, tx, from, to, x, lineY + 3, Graphics.TOP | anchor);
			}
		}
		// Passing the section's last row means the end is visible.
		if (index > sections[sect][1]) {
			atEnd = true;
		} else {
			atEnd = false;
		}
		if (!noScrollBar) {
			// Scroll bar five pixels from the right edge: a small triangle and three dots at each
			// end, then the thumb.
			final int barX = right - 5;
			int upY = textY + 2;
			g.setClip(viewX, viewY, viewW, viewH);
			g.setColor(borderColor);
			g.drawLine(barX, textY + 2, barX, upY++);
			g.drawLine(barX - 1, upY, barX + 1, upY++);
			g.drawLine(barX - 2, upY, barX + 2, upY);
			upY += 2;
			g.drawLine(barX, upY, barX, upY);
			upY += 2;
			g.drawLine(barX, upY, barX, upY);
			upY += 2;
			g.drawLine(barX, upY, barX, upY);
			final int downY = textY + textH - 3;
			final int downY2 = downY - 1;
			g.drawLine(barX, downY, barX, downY);
			int downY3 = downY2 - 1;
			g.drawLine(barX - 1, downY2, barX + 1, downY2);
			g.drawLine(barX - 2, downY3, barX + 2, downY3);
			downY3 -= 2;
			g.drawLine(barX, downY3, barX, downY3);
			downY3 -= 2;
			g.drawLine(barX, downY3, barX, downY3);
			downY3 -= 2;
			g.drawLine(barX, downY3, barX, downY3);
			g.setClip(barX - 2, textY + 13, 5, trackLen);
			// Thumb position is topLine's y over the scrollable height, total height minus textH
			// plus lh, clamped so the thumb stays inside the track.
			int thumbY = (trackLen - thumbLen) * lines[topLine][6] / (lines[sectStart][0] - textH + lh);
			if (thumbY + thumbLen > trackLen) {
				thumbY = trackLen - thumbLen;
			}
			int thumbLineY = thumbY + textY + 13;
			g.drawLine(barX - 1, thumbLineY, barX + 1, thumbLineY);
			thumbLineY += 2;
			int i = 4;
			// The thumb body is horizontal stripes two pixels apart, capped by shorter lines.
			while (i < thumbLen) {
				g.drawLine(barX - 2, thumbLineY, barX + 2, thumbLineY);
				i += 2;
				thumbLineY += 2;
			}
			g.drawLine(barX - 1, thumbLineY, barX + 1, thumbLineY);
		}
		if (!scrolling) {
			idleTime = System.currentTimeMillis();
		}
	}

	public static void menuPaint(final Graphics g) {
		if (tree == null) {
			return;
		}
		final int barH = lh + 4;
		final int barY = screenH - barH;
		// redrawAll is set true again here and nowhere set false, so each call redraws the
		// background and the left soft-key box from labels[0].
		if (redrawAll) {
			g.setClip(0, 0, screenW, screenH);
			g.setColor(0);
			if (overlay) {
				g.fillRect(menuX, menuY, menuW, menuH);
			} else {
				g.fillRect(0, 0, screenW, screenH);
			}
			if (menuImage != null) {
				g.drawImage(menuImage, screenW >> 1, screenH >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (showHint && hintImage != null) {
				g.drawImage(hintImage, screenW >> 1, screenH - 1 - (font.getLineHeight() + 2), Graphics.BOTTOM | Graphics.HCENTER);
			}
			final String label = labels[0];
			int labelW = font.measureWidth(label);
			labelW += 4;
			g.setColor(fillColor);
			g.fillRect(0, barY, labelW - 1, barH);
			g.setColor(textColor);
			g.drawRect(0, barY, labelW - 1, lh + 3);
			drawString(g, label, labelW >> 1, screenH - 2, Graphics.BOTTOM | Graphics.HCENTER);
			dirty = true;
			redrawAll = true;
			itemDirty = true;
		}
		if (!dirty) {
			if (itemDirty) {
				drawItem(g, menuX, selY, sel, true);
			}
			return;
		}
		// The right soft key shows labels[1] in submenus and a text from the canvas's text table
		// at the root.
		if (menu != 0) {
			final String label = labels[1];
			int labelW = font.measureWidth(label);
			labelW += 4;
			g.setColor(fillColor);
			g.fillRect(screenW - labelW, barY, labelW - 1, barH);
			g.setColor(textColor);
			g.drawRect(screenW - labelW, barY, labelW - 1, lh + 3);
			drawString(g, label, screenW - (labelW >> 1), screenH - 2, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			final String label = KozelCanvas.texts[0][7];
			int labelW = font.measureWidth(label);
			labelW += 4;
			g.setColor(fillColor);
			g.fillRect(screenW - labelW, barY, labelW - 1, barH);
			g.setColor(textColor);
			g.drawRect(screenW - labelW, barY, labelW - 1, lh + 3);
			drawString(g, label, screenW - (labelW >> 1), screenH - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		final int centerX = menuX + menuHalfW;
		// Arrows mark items hidden above or below the visible rows.
		if (firstItem > 0) {
			g.setColor(textColor);
			drawArrow(g, centerX - 2, menuY - 2, 5, -1);
		}
		if (firstItem + visible < tree[menu][2]) {
			g.setColor(textColor);
			drawArrow(g, centerX - 2, menuY + menuH + 2, 5, 1);
		}
		if (menuBg != null) {
			g.drawImage(menuBg, menuX, menuY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(27157);
			g.fillRect(menuX, menuY, menuW, menuH);
			g.setColor(0);
			g.drawRect(menuX, menuY + 1, menuW, menuH);
			g.setColor(textColor);
			g.drawRect(menuX - 1, menuY, menuW, menuH);
		}
		// Moves the slide one step per paint; when it finishes the offset resets and dirty is
		// cleared.
		if (slideLeft > 0) {
			slideLeft--;
			slideOffset += slideStep;
			if (slideLeft == 0) {
				slideOffset = 0;
				dirty = false;
			}
		}
		final int rowStep = itemH + itemGap;
		int rowY = itemsY + itemGap;
		byte count = visible;
		byte item = firstItem;
		// While the whole list slides, one extra row is drawn; sliding down starts one item
		// earlier so the departing row shows.
		if (slideLeft != 0 && shifting) {
			count++;
			rowY -= slideOffset;
			if (slideStep > 0) {
				item--;
				rowY -= rowStep;
			}
		}
		if (titleIdx >= 0) {
			final int lineY = menuY + lh + 6;
			g.setClip(menuX, menuY, menuW, lh + 7);
			g.setColor(fillColor);
			g.fillRect(menuX + 1, menuY + 1, menuW - 2, lh + 6);
			g.setColor(textColor);
			drawString(g, labels[titleIdx], menuX + menuHalfW, menuY + 4, Graphics.TOP | Graphics.HCENTER);
			g.drawLine(menuX, lineY, menuX + menuW, lineY);
		}
		g.setClip(menuX, itemsY, menuW, menuH + (menuY - itemsY));
		int i = 0;
		while (i < count) {
			drawItem(g, menuX, rowY, item, item == sel);
			i++;
			item++;
			rowY += rowStep;
		}
	}

	public static final boolean saveRecord(final String name) {
		// The whole array is stored, not just the first binPos bytes.
		if (bin == null) {
			return false;
		}
		boolean saved = false;
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// An existing record is replaced by deleting and recreating the store, so it always
			// holds one record.
			if (store.getNumRecords() == 1) {
				store.closeRecordStore();
				if (RecordStore.listRecordStores() != null) {
					RecordStore.deleteRecordStore(name);
				}
				store = RecordStore.openRecordStore(name, true);
			}
			store.addRecord(bin, 0, bin.length);
			store.closeRecordStore();
			saved = true;
		} catch (Exception ex) {
		}
		return saved;
	}

	private static int stringWidth(final String s) {
		if (s == null) {
			return 0;
		}
		int width = 0;
		final int length = s.length();
		for (int i = 0; i < length; ++i) {
			width += charWidth(s.charAt(i));
		}
		// Drops the spacing after the last glyph.
		return width - cs;
	}

	private static void markFrame() {
		frameStart = System.currentTimeMillis();
	}

	private static void throttle(final long delay) {
		frameNow = System.currentTimeMillis();
		// Sleeps the rest of the delay since markFrame, then 7 ms more: with delay 30 and 12 ms of
		// work it sleeps 18 and then 7.
		if (frameNow - frameStart < delay) {
			try {
				Thread.sleep(delay - frameNow + frameStart);
			} catch (Exception ex) {
			}
		}
		try {
			Thread.sleep(7L);
		} catch (Exception ex2) {
		}
		frameStart = frameNow;
	}

	private static void updateMarquee() {
		final byte label = itemLabel(sel);
		if (label >= 0) {
			itemDirty = true;
			marqueeOffset = menuHalfW;
			marqueeLeft = marqueeFrames;
			final String text = labels[label];
			// Splits after (length >> 1) + 1 characters, so "Hello" gives "Hel" and "lo".
			final int half = (text.length() >> 1) + 1;
			leftHalf = text.substring(0, half);
			rightHalf = text.substring(half, text.length());
		}
	}

	private static void layoutItems() {
		titleIdx = tree[menu][1];
		fitCount = 0;
		firstItem = 0;
		int used = itemGap;
		final int rowStep = itemH + itemGap;
		final byte count = tree[menu][2];
		// A title band takes lh + 6 pixels off the space for items.
		final int avail = titleIdx >= 0 ? menuH - lh - 6 : menuH;
		int i = 0;
		// Counts rows that fit: menuH 100, itemH 16 and gap 4 give a 20-pixel step and 4 rows
		// using 84 pixels.
		while (used + rowStep <= avail && i < count) {
			++i;
			used += rowStep;
			++fitCount;
		}
		visible = fitCount;
		// Centres the rows; in that example itemsY is menuY + 8.
		itemsY = menuY + (avail - used >> 1);
		if (titleIdx >= 0) {
			itemsY += lh + 6;
		}
		// A remembered selection below the visible rows scrolls the list so it is the last visible
		// row.
		if (sel >= visible) {
			firstItem = (byte) (sel - visible + 1);
		}
	}

	private static int itemColor(final byte item) {
		// Item nodes are listed from index 4 of the menu row; a zero enabled flag greys the item.
		final byte node = tree[menu][item + 4];
		int color = textColor;
		switch (tree[node][0]) {
			case 1:
				if (tree[node][2] == 0) {
					color = disabledColor;
				}
				break;
			case 2:
			case 3:
				if (tree[node][3] == 0) {
					color = disabledColor;
				}
				break;
			default:
				break;
		}
		return color;
	}

	public static void setKey(final int key) {
		// Keys are ignored while a slide is still running.
		if (slideLeft != 0) {
			return;
		}
		keyPeek = key;
		keyConsumed = false;
	}

	public static void releaseKey() {
		if (keyConsumed) {
			keyPeek = 0;
			return;
		}
		keyOff = true;
	}

	private static void drawWave(final Graphics g, int y) {
		g.setClip(menuX + 1, y, menuW - 2, 2);
		// Two copies side by side so the strip wraps around as waveX falls by 2 per call,
		// resetting to menuW.
		g.drawImage(wave, menuX + waveX - menuW, y, Graphics.TOP | Graphics.LEFT);
		g.drawImage(wave, menuX + waveX, y, Graphics.TOP | Graphics.LEFT);
		y++;
		g.drawImage(wave, menuX + waveX - menuW, y, Graphics.TOP | Graphics.LEFT);
		g.drawImage(wave, menuX + waveX, y, Graphics.TOP | Graphics.LEFT);
		waveX -= 2;
		if (waveX <= 0) {
			waveX = menuW;
		}
	}

	private static void drawItem(final Graphics g, final int x, final int y, final byte item, final boolean selected) {
		final byte label = itemLabel(item);
		if (label >= 0) {
			final int clip_x = g.getClipX();
			final int clip_y = g.getClipY();
			final int clip_width = g.getClipWidth();
			final int clip_height = g.getClipHeight();
			final int left = x + 2;
			final int top = y + 2;
			final int center = left + menuHalfW;
			if (selected) {
				// The selection bar follows the slide offset while the rows move.
				final int barY = slideLeft != 0 ? y + slideOffset : y;
				g.setClip(menuX, y, menuW, itemH);
				g.setColor(fillColor);
				g.fillRect(menuX + 2 - 1, barY, menuW - 4 + 2, itemH);
				drawWave(g, barY - 2);
				drawWave(g, barY + itemH);
				selY = y;
				if (marqueeLeft != 0 && slideLeft == 0) {
					g.setClip(clip_x, clip_y, clip_width, clip_height);
					g.clipRect(left, top, clipW, clipH);
					final int spacing = cs;
					// Widening cs by marqueeOffset spreads the letters of each half, which
					// converge as the offset shrinks.
					cs += marqueeOffset;
					dimFont = false;
					if (itemColor(item) == disabledColor) {
						dimFont = true;
					}
					drawString(g, leftHalf, center - marqueeOffset - 3, top, Graphics.TOP | Graphics.RIGHT);
					drawString(g, rightHalf, center + marqueeOffset - 3, top, Graphics.TOP | Graphics.LEFT);
					dimFont = false;
					// Restores the normal spacing before any other text is drawn.
					cs = spacing;
					marqueeOffset -= marqueeStep;
					marqueeLeft--;
					g.setClip(clip_x, clip_y, clip_width, clip_height);
					return;
				}
			}
			g.setClip(clip_x, clip_y, clip_width, clip_height);
			g.clipRect(left, top, clipW, clipH);
			g.setColor(textColor);
			dimFont = false;
			if (itemColor(item) == disabledColor) {
				dimFont = true;
			}
			drawString(g, labels[label], center - 3, top, Graphics.TOP | Graphics.HCENTER);
			dimFont = false;
			g.setClip(clip_x, clip_y, clip_width, clip_height);
		}
	}

	/**
	 * Blocking loop that returns 6 when key -7 is pressed at the root of a non-overlay menu, -1
	 * when back is pressed in overlay mode, or the index of a chosen node.
	 */
	public static byte runMenu() {
		selY = 0;
		slideLeft = 1;
		dirty = true;
		updateMarquee();
		final long start = System.currentTimeMillis();
		while (true) {
			markFrame();
			final long now = System.currentTimeMillis();
			// The hint image appears after 777 ms in the menu.
			showHint |= now > start + 777L;
			handled: {
				reopen: {
					relayout: switch (keyPeek) {
						case -7:
							// Outside that case -7 falls through to the back behaviour.
							if (menu == 0 && !overlay) {
								return 6;
							}
						case Canvas.KEY_POUND:
						case Canvas.KEY_NUM0:
							keyPeek = 0;
							if (overlay) {
								return -1;
							}
							// Back remembers the current selection in the menu row and returns to
							// the root at its remembered item.
							tree[menu][3] = sel;
							menu = 0;
							sel = tree[menu][3];
							break;
						case -6:
						case -5:
						case Canvas.KEY_STAR:
						case Canvas.KEY_NUM5: {
							keyPeek = 0;
							tree[menu][3] = sel;
							final byte node = tree[menu][sel + 4];
							switch (tree[node][0]) {
								case 1:
									// An enabled action returns its node; a disabled one only
									// resets the marquee.
									if (tree[node][2] != 0) {
										return node;
									}
									break;
								case 2:
									if (tree[node][3] == 0) {
										break;
									}
									// An option cycles through its choices, wrapping to 0 after
									// the last, then returns its node.
									if (tree[node][2] < tree[node][1] - 1) {
										tree[node][2]++;
									} else {
										tree[node][2] = 0;
									}
									return node;
								case 3:
									if (tree[node][3] == 0) {
										break;
									}
									// Leaving a submenu resets its remembered selection; a submenu
									// entered with no remembered selection starts at item 0.
									if (menu > 0) {
										tree[menu][3] = 0;
									}
									menu = tree[node][2];
									if (menu != 0 && tree[menu][3] <= 0) {
										tree[menu][3] = 0;
										sel = 0;
										break relayout;
									}
									sel = tree[menu][3];
									break relayout;
								default:
									break;
							}
							break reopen;
						}
						case -4:
						case -2:
						case Canvas.KEY_NUM6:
						case Canvas.KEY_NUM8:
							sel++;
							// Past the last item the selection wraps to the top with no slide.
							if (sel >= tree[menu][2]) {
								sel = 0;
								firstItem = 0;
								slideLeft = 1;
							} else {
								slideLeft = slideFrames;
								slideStep = Math.abs(slideStep);
								slideOffset = -(itemH + itemGap);
								// Moving below the last visible row shifts the list down by one.
								if (sel - firstItem >= visible) {
									shifting = true;
									firstItem++;
								} else {
									shifting = false;
								}
							}
							updateMarquee();
							dirty = true;
							redrawAll = true;
							keyPeek = 0;
							break handled;
						case -3:
						case -1:
						case Canvas.KEY_NUM2:
						case Canvas.KEY_NUM4:
							sel--;
							// Above the first item the selection wraps to the last, with the list
							// scrolled so it is visible.
							if (sel < 0) {
								sel = (byte) (tree[menu][2] - 1);
								firstItem = (byte) (sel - visible + 1);
								if (firstItem < 0) {
									firstItem = 0;
								}
								slideLeft = 1;
							} else {
								slideLeft = slideFrames;
								slideStep = -Math.abs(slideStep);
								slideOffset = itemH + itemGap;
								if (sel < firstItem) {
									shifting = true;
									firstItem--;
								} else {
									shifting = false;
								}
							}
							updateMarquee();
							dirty = true;
							redrawAll = true;
							keyPeek = 0;
							break handled;
						default:
							break handled;
					}
					// Reached by the break out of the key switch; labelled breaks skip this layout
					// step or the marquee reset as needed.
					layoutItems();
				}
				updateMarquee();
				slideLeft = 1;
				dirty = true;
				redrawAll = true;
			}
			// Repaints synchronously before throttling the frame to at least 30 ms.
			canvas.repaint();
			canvas.serviceRepaints();
			throttle(30L);
		}
	}

	private static byte itemLabel(final byte item) {
		final byte node = tree[menu][item + 4];
		byte label = -1;
		// An option shows the label of its current choice; unknown kinds give -1, which drawItem
		// skips.
		switch (tree[node][0])
		{
			case 1 -> label = tree[node][1];
			case 2 -> label = tree[node][tree[node][2] + 4];
			case 3 -> label = tree[node][1];
			default -> {}
		}
		return label;
	}
}
