/*
 * Each of menu(), game() and levels() builds an array of entries, and library() packs the array
 * behind an entry count and an offset table before write() saves it. Text sources come in through
 * lines(), which reads from the folder stored in data, so main must set that before any building.
 * Pictures are drawn into ARGB images with fill and box and stored as PNG. Sprite sets go through
 * Sheet, which collects frames, steps and animations and then writes both the strip picture and
 * the definition from the same frame order.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.imageio.ImageIO;

// Build tool, not one of the MIDlet's classes: makes /menu.lib, /game.lib and /levels.lib from the
// plain sources in src/main/data (strings, menu table, pixel font, level layouts), with placeholder art that it draws
// itself (flat-coloured shapes) and one-note MIDI sounds. Layouts: shared/FORMATS.md.
// Usage: java MakeLibs <data folder> <output folder>
public final class MakeLibs
{
	/**
	 * Set from the first argument; every path that lines() reads is relative to it.
	 */
	static String data;

	public static void main(String[] args) throws Exception
	{
		data = args[0];
		write(args[1] + "/menu.lib", library(menu()));
		write(args[1] + "/game.lib", library(game()));
		write(args[1] + "/levels.lib", library(levels()));
	}

	// ---- numbers, little-endian ----

	static final class Bytes extends ByteArrayOutputStream
	{
		Bytes b(int v)
		{
			// write(int) keeps only the low 8 bits, so negative values come out in two's
			// complement; b(-7) writes 0xF9.
			write(v);
			return this;
		}

		Bytes s(int v)
		{
			// Little-endian: s(0x1234) writes 34 then 12.
			return b(v).b(v >> 8);
		}

		Bytes i(int v)
		{
			// i(0x12345678) writes 78 56 34 12.
			return s(v).s(v >> 16);
		}

		Bytes bytes(byte[] v)
		{
			write(v, 0, v.length);
			return this;
		}
	}

	static byte[] library(byte[][] entries)
	{
		Bytes out = new Bytes().s(entries.length);
		// The offset table has one entry more than the entries, so the last offset is the file
		// length. With 10 entries the first entry starts at 2 + 44 = 46.
		int offset = 2 + 4 * (entries.length + 1);
		for (int i = 0; i <= entries.length; i++)
		{
			out.i(offset);
			if (i < entries.length)
				offset += entries[i].length;
		}
		for (int i = 0; i < entries.length; i++)
			out.bytes(entries[i]);
		return out.toByteArray();
	}

	static void write(String name, byte[] bytes) throws Exception
	{
		FileOutputStream out = new FileOutputStream(name);
		out.write(bytes);
		out.close();
	}

	// the lines of a source file, without comments and blank lines
	static Vector lines(String name) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(data + "/" + name), "US-ASCII"));
		Vector lines = new Vector();
		// Only lines that start with "//" in the first column are dropped; an indented "//" line
		// is kept.
		for (String line = in.readLine(); line != null; line = in.readLine())
			if (line.trim().length() > 0 && !line.startsWith("//"))
				lines.addElement(line);
		in.close();
		return lines;
	}

	// ---- pictures ----

	static BufferedImage image(int w, int h)
	{
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	static void fill(BufferedImage image, int x, int y, int w, int h, int rgb)
	{
		// Drawing is clipped to the image, and a zero or negative width or height draws nothing.
		for (int i = Math.max(x, 0); i < x + w && i < image.getWidth(); i++)
			for (int j = Math.max(y, 0); j < y + h && j < image.getHeight(); j++)
				image.setRGB(i, j, 0xFF000000 | rgb);
	}

	// a flat box with a darker edge
	static void box(BufferedImage image, int x, int y, int w, int h, int rgb)
	{
		// The edge is the colour with every channel halved, so 0x6080C0 gets a 0x304060 border;
		// the inner fill leaves a one-pixel rim.
		fill(image, x, y, w, h, (rgb >> 1) & 0x7F7F7F);
		fill(image, x + 1, y + 1, w - 2, h - 2, rgb);
	}

	static BufferedImage plain(int w, int h, int rgb)
	{
		BufferedImage image = image(w, h);
		box(image, 0, 0, w, h, rgb);
		return image;
	}

	static byte[] png(BufferedImage image) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static byte[] packed(BufferedImage image) throws Exception
	{
		byte[] png = png(image);
		// One picture, with its 4-byte length first, in the same layout as the packed entry read
		// in CollisionTest.
		return new Bytes().b(1).i(png.length).bytes(png).toByteArray();
	}

	// ---- sounds: a MIDI file of one note ----

	static byte[] midi(int note, int ticks)
	{
		// One track: a note-on at delta 0 on channel 0 with velocity 100, then the delta ticks, a
		// note-off with velocity 64, and the end-of-track meta event.
		Bytes track = new Bytes().b(0).b(0x90).b(note).b(100);
		// The delta is a MIDI variable-length number, written in one byte below 128 and in two
		// bytes up to 16383. For 384 it is 0x83 then 0x00.
		if (ticks >= 128)
			track.b(0x80 | ticks >> 7);
		track.b(ticks & 0x7F).b(0x80).b(note).b(64).b(0).b(0xFF).b(0x2F).b(0);
		Bytes out = new Bytes();
		// Header chunk of length 6: format 0, one track, 96 ticks per quarter note, so 384 ticks
		// last four beats.
		out.bytes("MThd".getBytes()).b(0).b(0).b(0).b(6).b(0).b(0).b(0).b(1).b(0).b(96);
		// The track length goes into the last byte of the size field alone, which is enough for
		// these short tracks.
		out.bytes("MTrk".getBytes()).b(0).b(0).b(0).b(track.size()).bytes(track.toByteArray());
		return out.toByteArray();
	}

	// ---- menu.lib ----

	static byte[][] menu() throws Exception
	{
		byte[][] entries = new byte[10][];
		BufferedImage loading = plain(128, 176, 0x182848);
		box(loading, 14, 20, 100, 40, 0x6080C0);
		entries[0] = png(loading);
		entries[1] = menuTable();
		entries[4] = midi(60, 384);
		entries[5] = strings();
		entries[6] = png(plain(100, 30, 0x6080C0));
		BufferedImage cursor = image(8, 8);
		// Four column pairs, each one row lower and two rows shorter, make a right-pointing
		// triangle.
		for (int i = 0; i < 4; i++)
			fill(cursor, i * 2, i, 2, 8 - 2 * i, 0xFFD040);
		entries[9] = png(cursor);

		Vector glyphs = font();
		// Two fonts are built from the same glyphs: a shadowed one in 7-pixel cells, 8 high
		// (entries 2 and 7), and a plain one in 5-pixel cells, 7 high (entries 3 and 8).
		entries[2] = glyphTable(glyphs, 5 + 2, 7 + 1);
		entries[7] = png(fontPicture(glyphs, 5 + 2, 7 + 1, 0xFFE070, 0x803000));
		entries[3] = glyphTable(glyphs, 5, 7);
		entries[8] = png(fontPicture(glyphs, 5, 7, 0xFFFFFF, -1));
		return entries;
	}

	static byte[] menuTable() throws Exception
	{
		Vector lines = lines("menu.txt");
		// The item count is a single byte, and each line gives index, page, action and value.
		Bytes out = new Bytes().b(lines.size());
		for (int i = 0; i < lines.size(); i++)
		{
			String[] words = ((String) lines.elementAt(i)).trim().split(" +");
			// Indexes must run 0, 1, 2 and so on in file order, so that position in the table
			// matches the index the menu uses.
			if (Integer.parseInt(words[0]) != i)
				throw new Exception("menu.txt: item " + i + " out of order");
			out.b(Integer.parseInt(words[1])).b(Integer.parseInt(words[2])).b(Integer.parseInt(words[3]));
		}
		return out.toByteArray();
	}

	// 79 offsets counted from byte 158, then the texts, each ended by 0
	static byte[] strings() throws Exception
	{
		// There are 79 string ids; an id that strings.txt leaves out becomes an empty text, a lone
		// 0 byte.
		String[] texts = new String[79];
		Vector lines = lines("strings.txt");
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String) lines.elementAt(i);
			int space = line.indexOf(' ');
			// Each line is "id text". A later line with the same id replaces the earlier one.
			texts[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
		}
		Bytes offsets = new Bytes(), text = new Bytes();
		for (int i = 0; i < 79; i++)
		{
			// Each offset is the text's start within the text block, which follows the 158 bytes
			// of 79 shorts; the first offset is 0.
			offsets.s(text.size());
			if (texts[i] != null)
				text.bytes(texts[i].getBytes("US-ASCII"));
			text.b(0);
		}
		return offsets.bytes(text.toByteArray()).toByteArray();
	}

	// 66 glyphs: glyph g draws character g + 33, glyph 65 is drawn for '$'; each an array of 7 rows
	static Vector font() throws Exception
	{
		String[][] glyphs = new String[66][];
		Vector lines = lines("font.txt");
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String) lines.elementAt(i);
			// The line's first character picks the glyph (character code minus 33, so '!' is glyph
			// 0), and the rows follow from index 2, separated by spaces.
			glyphs[line.charAt(0) - 33] = line.substring(2).split(" ");
		}
		// Copied after the whole file is read, so the '$' line may appear anywhere in it.
		glyphs[65] = glyphs['$' - 33];
		Vector font = new Vector();
		for (int g = 0; g < 66; g++)
			font.addElement(glyphs[g] != null ? glyphs[g] : new String[] { "000", "000", "000", "000", "000", "000", "000" });
		return font;
	}

	// the columns of a glyph that hold pixels: first and last
	static int[] columns(String[] rows)
	{
		int first = rows[0].length(), last = -1;
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length(); c++)
				if (rows[r].charAt(c) == '1')
				{
					first = Math.min(first, c);
					last = Math.max(last, c);
				}
		// A glyph with no pixels is treated as spanning columns 0 to 2, so a space still has width
		// 3.
		if (last < 0)
			return new int[] { 0, 2 };
		return new int[] { first, last };
	}

	// as BitmapFont.loadFont reads it; glyphs drawn a cell apart, h above the line's foot
	static byte[] glyphTable(Vector glyphs, int cell, int h)
	{
		Bytes out = new Bytes().b(1).i(0).i(0).i(glyphs.size());
		for (int g = 0; g < glyphs.size(); g++)
		{
			int[] used = columns((String[]) glyphs.elementAt(g));
			// Each glyph is placed at its cell start plus its first used column, 0 from the top.
			// Its width is the used columns plus cell - 5, so a 3-column glyph is 3 wide in the
			// plain font and 5 wide in the shadowed one.
			out.s(g * cell + used[0]).s(0).s(used[1] - used[0] + 1 + cell - 5).s(h);
		}
		out.i(glyphs.size());
		for (int g = 0; g < glyphs.size(); g++)
			out.s(g).b(0).b(-h);
		return out.toByteArray();
	}

	static BufferedImage fontPicture(Vector glyphs, int cell, int h, int rgb, int shadow)
	{
		BufferedImage image = image(glyphs.size() * cell, h);
		for (int g = 0; g < glyphs.size(); g++)
		{
			String[] rows = (String[]) glyphs.elementAt(g);
			for (int r = 0; r < rows.length; r++)
				for (int c = 0; c < rows[r].length(); c++)
					if (rows[r].charAt(c) == '1')
					{
						if (shadow >= 0)
						{
							// The shadow goes one pixel right and down, then the colour is drawn
							// two pixels wide, so shadowed glyphs need the wider cell and the
							// extra row.
							fill(image, g * cell + c + 1, r + 1, 1, 1, shadow);
							fill(image, g * cell + c, r, 2, 1, rgb);
						}
						else
							fill(image, g * cell + c, r, 1, 1, rgb);
					}
		}
		return image;
	}

	// ---- game.lib ----

	static byte[][] game() throws Exception
	{
		byte[][] entries = new byte[9][];
		BufferedImage marker = image(10, 8);
		// Five rows, each two pixels narrower and one lower, make a downward-pointing triangle.
		for (int i = 0; i < 5; i++)
			fill(marker, i, i, 10 - 2 * i, 1, 0xFFFFFF);
		entries[0] = png(marker);
		BufferedImage hud = image(128, 23);
		box(hud, 23, 0, 82, 23, 0x303030);
		fill(hud, 0, 0, 23, 1, 0x808080);
		fill(hud, 105, 0, 23, 1, 0x808080);
		entries[1] = png(hud);
		entries[2] = png(plain(8, 8, 0xE0E0E0));

		Sheet player = new Sheet(false);
		for (int power = 0; power < 2; power++)
			person(player, power == 0 ? 0x3060D0 : 0xD0A020, 16, 30, 12, new int[] { 1 + power, 2 + power }, false);
		Sheet enemies = new Sheet(false);
		int[] colours = { 0xC03030, 0x30A040, 0x9040B0, 0xE07020, 0x805030, 0x30B0B0 };
		for (int kind = 0; kind < 6; kind++)
			person(enemies, colours[kind], 20, 32, kind < 3 ? 10 : 14, kind < 3 ? new int[] { 2 } : new int[] { 3, 3, 3 }, true);
		Sheet objects = objects();
		entries[3] = packed(player.picture());
		entries[4] = packed(enemies.picture());
		entries[5] = packed(objects.picture());
		entries[6] = player.definition();
		entries[7] = enemies.definition();
		entries[8] = objects.definition();
		return entries;
	}

	// A sprite set: frames are flat boxes on one picture; each frame is a module, a frame module,
	// a group (box, hit points, damage); animations list steps (frame, ticks, move).
	static final class Sheet
	{
		/**
		 * When set, every step also carries a move, and the definition flags say so.
		 */
		boolean moves;
		Vector frames = new Vector();      // int[] { w, h, ox, oy, rgb, boxX, boxY, boxW, boxH, damage, points... }
		Vector steps = new Vector();       // int[] { frame, ticks, moveX, moveY }
		Vector animations = new Vector();  // int[] { loops, step... }

		Sheet(boolean moves)
		{
			this.moves = moves;
		}

		// a w x h frame drawn at (ox, oy) from the sprite's position; box as drawn unless given
		int frame(int w, int h, int ox, int oy, int rgb, int[] box, int damage, int[] points)
		{
			if (box == null)
				box = new int[] { ox, oy, w, h };
			int[] frame = new int[10 + points.length];
			int[] head = { w, h, ox, oy, rgb, box[0], box[1], box[2], box[3], damage };
			System.arraycopy(head, 0, frame, 0, 10);
			System.arraycopy(points, 0, frame, 10, points.length);
			frames.addElement(frame);
			// Returns the frame's index, which is both its module and its group number in the
			// definition.
			return frames.size() - 1;
		}

		// an animation of steps: frame, ticks (and moveX, moveY per step when the set moves)
		void animation(boolean loops, int[] parts)
		{
			// parts is read in groups of 2 (frame, ticks) or 4 (frame, ticks, moveX, moveY); a
			// leftover partial group is ignored.
			int size = moves ? 4 : 2;
			int[] animation = new int[1 + parts.length / size];
			animation[0] = loops ? 1 : 0;
			for (int i = 0; i < parts.length / size; i++)
			{
				steps.addElement(new int[] { parts[i * size], parts[i * size + 1], moves ? parts[i * size + 2] : 0, moves ? parts[i * size + 3] : 0 });
				animation[1 + i] = steps.size() - 1;
			}
			animations.addElement(animation);
		}

		BufferedImage picture()
		{
			// Frames sit side by side from x 0, so the strip is the sum of their widths (plus 1)
			// wide and as tall as the tallest frame.
			int w = 1, h = 1;
			for (int i = 0; i < frames.size(); i++)
			{
				int[] f = (int[]) frames.elementAt(i);
				w += f[0];
				h = Math.max(h, f[1]);
			}
			BufferedImage image = image(w, h);
			int x = 0;
			for (int i = 0; i < frames.size(); i++)
			{
				int[] f = (int[]) frames.elementAt(i);
				// Frames with colour -1, or only 1 pixel wide, leave their area blank.
				if (f[4] >= 0 && f[0] > 1)
					box(image, x, 0, f[0], f[1], f[4]);
				x += f[0];
			}
			return image;
		}

		// as SpriteManager.load reads it: flag bits 0-6, 8, 9, 12 (and 10 for moves), all numbers shorts
		byte[] definition()
		{
			Bytes out = new Bytes().b(1).s(0x137F | (moves ? 0x400 : 0)).s(0x1FF);
			out.b(1).b(0);
			out.s(frames.size());
			int x = 0;
			for (int i = 0; i < frames.size(); i++)
			{
				int[] f = (int[]) frames.elementAt(i);
				// Module i is the strip area of frame i, at the same x that picture() drew it.
				out.b(0).s(x).s(0).s(f[0]).s(f[1]);
				x += f[0];
			}
			out.s(frames.size());
			for (int i = 0; i < frames.size(); i++)
			{
				int[] f = (int[]) frames.elementAt(i);
				// Frame module i draws module i at the frame's (ox, oy).
				out.s(i).s(f[2]).s(f[3]);
			}
			out.s(frames.size());
			for (int i = 0; i < frames.size(); i++)
			{
				int[] f = (int[]) frames.elementAt(i);
				// The group holds the box, the number of point pairs, the damage byte and the
				// point coordinates. A drawn frame then gets a reference to module i, and a blank
				// one gets 0.
				out.s(f[5]).s(f[6]).s(f[7]).s(f[8]).s((f.length - 10) / 2).b(f[9]);
				for (int p = 10; p < f.length; p++)
					out.s(f[p]);
				if (f[4] >= 0)
					out.b(1).s(i);
				else
					out.b(0);
			}
			out.s(steps.size());
			for (int i = 0; i < steps.size(); i++)
			{
				int[] s = (int[]) steps.elementAt(i);
				if (moves)
					out.s(s[2]).s(s[3]);
				// A step is its move (only when the set moves), then the ticks as one byte, then
				// the frame.
				out.b(s[1]).s(s[0]);
			}
			out.s(animations.size());
			for (int i = 0; i < animations.size(); i++)
			{
				int[] a = (int[]) animations.elementAt(i);
				// An animation is its loop byte, its step count byte, and the step indices.
				out.b(a[0]).b(a.length - 1);
				for (int j = 1; j < a.length; j++)
					out.s(a[j]);
			}
			return out.toByteArray();
		}
	}

	static final int[] NONE = {};

	static int shade(int rgb)
	{
		// Moves each channel halfway to white; the mask stops a halved channel from spilling into
		// its neighbour, so 0x3060D0 becomes 0x97AFE7.
		return rgb + ((0xFFFFFF - rgb) >> 1 & 0x7F7F7F);
	}

	// a fighter's animations, even left, odd right: stand, walk, jump, fall, then its attacks
	// (one per damage given); attack frames are a lighter shade and carry hit points in front:
	// the player's from the body to 16 pixels, an enemy's from the body to the 32 pixels at which
	// Enemy2 starts an attack
	static void person(Sheet sheet, int rgb, int w, int h, int count, int[] damages, boolean enemy)
	{
		for (int a = 0; a < count; a++)
		{
			int facing = a & 1, side = facing == 0 ? -1 : 1;
			int step = a / 2;
			int[] front = enemy ? new int[] { side * 4, -14, side * 12, -14, side * 20, -14, side * 28, -14, side * 32, -14 }
				: new int[] { side * 4, -14, side * 14, -6, side * 16, -14, side * 14, -22 };
			// Steps 0 and 2 show one frame for 30 ticks. Step 1 alternates the full frame with one
			// 2 pixels shorter, 5 ticks each. Step 3's frame carries damage 1 and three points at
			// the feet.
			if (step == 0 || step == 2)
				sheet.animation(true, new int[] { sheet.frame(w, h, -w / 2, -h, rgb, null, 0, NONE), 30 });
			else if (step == 1)
				sheet.animation(true, new int[] { sheet.frame(w, h, -w / 2, -h, rgb, null, 0, NONE), 5, sheet.frame(w, h - 2, -w / 2, 2 - h, rgb, null, 0, NONE), 5 });
			else if (step == 3)
				sheet.animation(true, new int[] { sheet.frame(w, h, -w / 2, -h, rgb, null, 1, new int[] { 0, 1, -6, 1, 6, 1 }), 8 });
			else
			{
				// Attacks start at step 4 and take their damage from the list in order, repeating
				// the last value once the list runs out.
				int damage = damages[Math.min(step - 4, damages.length - 1)];
				// The attack frame is 8 pixels wider, and the extra width is on the facing side:
				// it is shifted 8 left when facing left.
				int attack = sheet.frame(w + 8, h, facing == 0 ? -w / 2 - 8 : -w / 2, -h, shade(rgb), null, damage, front);
				// An attack shows the lighter frame for 6 ticks, then the plain frame for 4, and
				// does not loop.
				sheet.animation(false, new int[] { attack, 6, sheet.frame(w, h, -w / 2, -h, rgb, null, 0, NONE), 4 });
			}
		}
	}

	/**
	 * One pixel wider than the 16-pixel block on each side, and reaching 1 pixel below its foot.
	 */
	static final int[] BLOCK_BOX = { -9, -17, 18, 18 };

	// objects: animation = object type 0-29
	static Sheet objects()
	{
		Sheet s = new Sheet(true);
		for (int type = 0; type < 30; type++)
		{
			switch (type)
			{
				case 0: case 1: case 19:    // breakable blocks: intact, then breaking when beaten
				{
					int rgb = type == 0 ? 0x9A6A30 : type == 1 ? 0x909090 : 0x704020;
					// Intact for 1 tick, then a flatter, lighter frame for 6 ticks; the animation
					// does not loop, so it stops there.
					s.animation(false, new int[] { s.frame(16, 16, -8, -16, rgb, BLOCK_BOX, 0, NONE), 1, 0, 0, s.frame(16, 6, -8, -6, shade(rgb), BLOCK_BOX, 0, NONE), 6, 0, 0 });
					break;
				}
				case 2: case 3:             // cannon shots
					s.animation(true, new int[] { s.frame(6, 4, -3, -4, 0xFF4040, null, 2, new int[] { 0, -2 }), 1, type == 2 ? -3 : 3, 0 });
					break;
				case 4: case 5: case 6:     // special-move blasts
					s.animation(true, new int[] { s.frame(16, 16, -8, -24, 0xFFFF60, null, 3, new int[] { -6, -16, 0, -16, 6, -16 }), 1, type == 4 ? -3 : type == 5 ? 3 : 0, 0 });
					break;
				case 7: case 8:             // thrown by the player
					s.animation(true, new int[] { s.frame(6, 6, -3, -16, 0xF0F0F0, null, 2, new int[] { 0, -13 }), 1, type == 7 ? -4 : 4, 0 });
					break;
				case 9: case 10:            // hazards
					s.animation(true, new int[] { s.frame(16, 6, -8, -6, 0xA0A0B0, null, 2, new int[] { -6, -2, 0, -2, 6, -2 }), 30, 0, 0 });
					break;
				case 11:                    // coin
					s.animation(true, new int[] { s.frame(8, 8, -4, -8, 0xFFD700, null, 0, NONE), 8, 0, 0, s.frame(4, 8, -2, -8, 0xFFD700, null, 0, NONE), 8, 0, 0 });
					break;
				case 12:                    // switch: off, then on once used
					s.animation(false, new int[] { s.frame(8, 12, -4, -12, 0x40C040, null, 0, NONE), 1, 0, 0, s.frame(8, 12, -4, -12, 0xC04040, null, 0, NONE), 1, 0, 0 });
					break;
				case 13: case 14:           // blocking gates, rows 0-9 above their foot; opened by a switch
				{
					int rgb = type == 13 ? 0x505868 : 0x685048;
					// Ten tiles tall when shut, half height for 10 ticks, then a 4-pixel stub
					// whose box is empty.
					s.animation(false, new int[] { s.frame(16, 160, -8, -160, rgb, new int[] { -9, -161, 18, 162 }, 0, NONE), 1, 0, 0,
						s.frame(16, 80, -8, -80, rgb, new int[] { -9, -161, 18, 162 }, 0, NONE), 10, 0, 0, s.frame(16, 4, -8, -4, rgb, new int[] { 0, 0, 0, 0 }, 0, NONE), 1, 0, 0 });
					break;
				}
				case 15:                    // arrival puff
					s.animation(false, new int[] { s.frame(16, 16, -8, -24, 0xE0E0E0, null, 0, NONE), 4, 0, 0, s.frame(8, 8, -4, -20, 0xE0E0E0, null, 0, NONE), 4, 0, 0 });
					break;
				case 16:                    // power-up
					s.animation(true, new int[] { s.frame(10, 10, -5, -10, 0xE040E0, null, 0, NONE), 30, 0, 0 });
					break;
				case 17:                    // freeze
					s.animation(true, new int[] { s.frame(12, 12, -6, -12, 0x80C0FF, null, 0, NONE), 15, 0, 0, s.frame(12, 12, -6, -12, 0xC0E0FF, null, 0, NONE), 15, 0, 0 });
					break;
				case 20:                    // freeze mark
					s.animation(true, new int[] { s.frame(8, 8, -4, -8, 0x80C0FF, null, 0, NONE), 30, 0, 0 });
					break;
				case 23:                    // health
					s.animation(true, new int[] { s.frame(10, 10, -5, -10, 0xF03030, null, 0, NONE), 30, 0, 0 });
					break;
				case 24:                    // ammo
					s.animation(true, new int[] { s.frame(10, 10, -5, -10, 0xE0E0E0, null, 0, NONE), 30, 0, 0 });
					break;
				case 26: case 27: case 28: case 29:   // boss missiles
					// type / 28 is 0 for 26 and 27 and 1 for 28 and 29, so the second pair flies
					// 10 pixels lower. Even types move left by 3 and odd types move right by 3.
					s.animation(true, new int[] { s.frame(8, 6, -4, -20 + (type / 28) * 10, 0xFF9020, null, 3, new int[] { 0, -17 + (type / 28) * 10 }), 1, (type & 1) == 0 ? -3 : 3, 0 });
					break;
				default:                    // blank
					// A 1 by 1 frame with no colour keeps the animation index equal to the object
					// type for types with no picture.
					s.animation(true, new int[] { s.frame(1, 1, 0, 0, -1, null, 0, NONE), 30, 0, 0 });
			}
		}
		return s;
	}

	// ---- levels.lib ----

	// the tiles of each tileset: background, ground top, ground, platform, wall, background detail
	static final int[][] TILESETS = { { 0x6090D0, 0x40A040, 0x805830, 0xC09050, 0x707070, 0x7FA0D8 },
		{ 0x302838, 0x707888, 0x484858, 0xA08060, 0x585060, 0x3A3244 }, { 0x203020, 0x608040, 0x504030, 0x90A050, 0x405040, 0x283828 },
		{ 0x402020, 0xA06040, 0x603828, 0xD0A040, 0x704840, 0x4A2828 } };
	/**
	 * indexOf finds the first '#', so '#' always maps to tile 1 here; the map code chooses 2 for
	 * ground below the top. '=' is tile 3, '|' tile 4, ':' tile 5, and any other character gives
	 * background tile 0.
	 */
	static final String TILE_CHARS = ".##=|:";
	static final String OBJECT_CHARS = "BKXo+a*sG";
	/**
	 * Matches OBJECT_CHARS position by position; 's' (12) and 'G' (13) are the switch and the
	 * gate.
	 */
	static final int[] OBJECT_TYPES = { 0, 1, 19, 11, 23, 24, 16, 12, 13 };

	static byte[][] levels() throws Exception
	{
		byte[][] entries = new byte[28][];
		for (int t = 0; t < 4; t++)
		{
			BufferedImage tiles = image(96, 16);
			for (int i = 0; i < 6; i++)
				fill(tiles, i * 16, 0, 16, 16, TILESETS[t][0]);
			box(tiles, 16, 0, 16, 16, TILESETS[t][2]);
			fill(tiles, 16, 0, 16, 4, TILESETS[t][1]);
			box(tiles, 32, 0, 16, 16, TILESETS[t][2]);
			box(tiles, 48, 0, 16, 5, TILESETS[t][3]);
			box(tiles, 64, 0, 16, 16, TILESETS[t][4]);
			box(tiles, 84, 4, 8, 8, TILESETS[t][5]);
			entries[9 + t] = png(tiles);
		}
		int[] notes = { 76, 84, 48, 72, 40, 60 };
		for (int i = 0; i < 6; i++)
			entries[22 + i] = midi(notes[i], 48);
		for (int n = 1; n <= 9; n++)
		{
			Vector lines = lines("levels/" + n + ".txt");
			int tileset = 0, at = 0;
			Vector lineXs = new Vector(), spawns = new Vector();
			// Header lines run until the line "map"; the 11 map rows follow it.
			for (; !"map".equals(lines.elementAt(at)); at++)
			{
				String[] w = ((String) lines.elementAt(at)).split(" ");
				// "tileset n" picks the tileset, "line x y" adds a line, and any other line is a
				// spawn kept as its words.
				if (w[0].equals("tileset"))
					tileset = Integer.parseInt(w[1]);
				else if (w[0].equals("line"))
					lineXs.addElement(new int[] { Integer.parseInt(w[1]), Integer.parseInt(w[2]) });
				else
					spawns.addElement(w);
			}
			// Tiles 16 by 16, six of them, then the tileset number; each tile refers to x = i *
			// 16, y 0 of the tileset picture.
			Bytes table = new Bytes().b(16).b(16).b(6).b(tileset);
			for (int i = 0; i < 6; i++)
				table.b(0).s(i * 16).s(0);
			entries[13 + n - 1] = table.toByteArray();
			String[] rows = new String[11];
			for (int r = 0; r < 11; r++)
				rows[r] = (String) lines.elementAt(at + 1 + r);
			entries[n - 1] = map(tileset, rows, lineXs, spawns);
		}
		return entries;
	}

	// as MapScene.readMapData reads it
	static byte[] map(int tileset, String[] rows, Vector lineXs, Vector spawns)
	{
		int width = rows[0].length();
		// Tileset, width and height, then one short per cell, column by column (x outer, y inner).
		Bytes out = new Bytes().b(tileset).i(width).i(11);
		Vector objects = new Vector(), switches = new Vector(), gates = new Vector();
		int start = 0;
		for (int x = 0; x < width; x++)
			for (int y = 0; y < 11; y++)
			{
				char c = rows[y].charAt(x);
				int tile = Math.max(TILE_CHARS.indexOf(c), 0);
				if (c == '#')
					tile = y == 0 || rows[y - 1].charAt(x) != '#' ? 1 : 2;
				int collision = c == '#' || c == '|' ? 2 : c == '=' ? 1 : 0;
				// The collision code is shifted up 6 bits, so a '#' below another '#' gives 2 | 2
				// << 6 = 130.
				out.s(tile | collision << 6);
				int type = OBJECT_CHARS.indexOf(c);
				// Objects stand at the bottom centre of their cell: x * 16 + 8, y * 16 + 15. Their
				// cell keeps background tile 0.
				int[] object = { type < 0 ? 0 : OBJECT_TYPES[type], x * 16 + 8, y * 16 + 15 };
				if (c == 'P')
					start = x * 11 + y;
				else if (c == 's')
					switches.addElement(object);
				else if (c == 'G')
					gates.addElement(object);
				else if (type >= 0)
					objects.addElement(object);
			}
		// switches follow the other objects (a master's index, kept by its gate, must not be 0), gates come last
		int firstSwitch = objects.size();
		for (int i = 0; i < switches.size(); i++)
			objects.addElement(switches.elementAt(i));
		for (int i = 0; i < gates.size(); i++)
			objects.addElement(gates.elementAt(i));

		// One more spawn record than the file lists: the first is the player's start, with flag 0,
		// no kinds and a last value of -1.
		out.i(spawns.size() + 1).i(start).s(0).s(0).s(-1);
		for (int i = 0; i < spawns.size(); i++)
		{
			String[] w = (String[]) spawns.elementAt(i);
			boolean left = w[4].equals("L");
			// Spawn words are a value, x, y, side (L or other) and kinds. The position is x * 11 +
			// y, and the flag is 0x80 for L.
			out.i(Integer.parseInt(w[2]) * 11 + Integer.parseInt(w[3])).s(left ? 0x80 : 0).s(w.length - 5);
			for (int k = 5; k < w.length; k++)
			{
				String[] kind = w[k].split("\\*");
				// A kind "a*b" is packed as a << 4 | b, so "3*2" becomes 0x32.
				out.s(Integer.parseInt(kind[0]) << 4 | Integer.parseInt(kind[1]));
			}
			// The spawn's value from the file, plus 1 for a left-side spawn.
			out.s(Integer.parseInt(w[1]) + (left ? 1 : 0));
		}
		out.s(lineXs.size());
		for (int i = 0; i < lineXs.size(); i++)
		{
			int[] line = (int[]) lineXs.elementAt(i);
			out.s(line[0]).s(line[1]);
		}
		out.i(objects.size());
		for (int i = 0; i < objects.size(); i++)
		{
			int[] object = (int[]) objects.elementAt(i);
			// Each object is its type, then x and y as ints, then a 0 short.
			out.s(object[0]).i(object[1]).i(object[2]).s(0);
		}
		out.s(switches.size());
		for (int i = 0; i < switches.size(); i++)
			out.b(firstSwitch + i).b(firstSwitch + switches.size() + i);
		return out.toByteArray();
	}
}
