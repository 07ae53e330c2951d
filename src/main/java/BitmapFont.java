/*
 * Draws upper-cased text from a glyph atlas: each character maps to glyph index code minus 33, and
 * codes outside the table advance by spaceWidth. loadFont must run first to fill the atlas, the
 * glyph tables and lineHeight. Wrapped text is drawn either by drawWrappedText, which wraps and
 * caches in one call, or by countWrappedLines, then splitIntoLines, then drawPage, in that order
 * because each sizes or fills what the next reads.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont
{

	public Image fontImage = null;

	public int glyphCount = 0;
	/**
	 * Parallel tables indexed by glyph, so index 32 is the glyph for 'A'.
	 */
	public short[] glyphX = null;
	public short[] glyphY = null;
	public short[] glyphWidth = null;
	public short[] glyphHeight = null;
	/**
	 * Indexed by the same glyph index as the rectangles and added to each glyph's y when drawn.
	 */
	public short[] glyphOffsetY = null;

	public int spaceWidth = 5;
	public int letterSpacing = 1;
	public int lineHeight = 10;

	public int textEndY = 0;
	public String lastText;
	public String[] cachedLines;
	/**
	 * Set by countWrappedLines; it sizes wrappedLines and bounds how many lines drawPage draws.
	 */
	public int wrappedLineCount;

	public String[] wrappedLines;

	public BitmapFont()
	{
		this.lastText = "";
		this.fontImage = null;
		System.gc();
	}

	/**
	 * Without an image, the resource named fontId plus ".png" is loaded, and a failure leaves
	 * fontImage as it was. The data stream must start with version byte 1, or the method returns
	 * before any glyph table changes.
	 */
	public final void loadFont(int fontId, Image image)
	{
		if (image == null)
		{
			try
			{
				this.fontImage = Image.createImage(new StringBuffer().append(fontId).append(".png").toString());
			}
			catch (Exception e)
			{
			}
		}
		else
			this.fontImage = image;

		byte version = 0;
		InputStream stream = Collision.getStream(fontId);
		version = Collision.readByte(stream);
		if (version != 1)
		{
			System.err.println(new StringBuffer().append("CSpriteManager::load() -> wrong file version\nAccepts version 1 but version is:").append(version).toString());
			return;
		}

		// The first int is overwritten; the second is the flag set that picks field sizes below.
		int formatFlags = Collision.readInt(stream);
		formatFlags = Collision.readInt(stream);
		this.glyphCount = Collision.readInt(stream);
		System.err.println(new StringBuffer().append("modules=").append(this.glyphCount).toString());

		this.glyphX = new short[this.glyphCount];
		this.glyphY = new short[this.glyphCount];
		this.glyphWidth = new short[this.glyphCount];
		this.glyphHeight = new short[this.glyphCount];

		for (int i = 0; i < this.glyphCount; i++)
		{
			if ((formatFlags & 0x1) != 0)
			{
				this.glyphX[i] = (short) Collision.readInt(stream);
				this.glyphY[i] = (short) Collision.readInt(stream);
				this.glyphWidth[i] = (short) Collision.readInt(stream);
				this.glyphHeight[i] = (short) Collision.readInt(stream);
			}
			else
			{
				this.glyphX[i] = Collision.readShort(stream);
				this.glyphY[i] = Collision.readShort(stream);
				this.glyphWidth[i] = Collision.readShort(stream);
				this.glyphHeight[i] = Collision.readShort(stream);
			}
		}
		int fmoduleCount = Collision.readInt(stream);
		System.err.println(new StringBuffer().append("fmodules=").append(fmoduleCount).toString());
		this.glyphOffsetY = new short[fmoduleCount];
		// Each entry holds a skipped value (int with flag 0x2, else short), then a skipped value
		// and the y offset, both ints with flag 0x4, else both bytes.
		for (int i = 0; i < fmoduleCount; i++)
		{
			if ((formatFlags & 0x2) != 0)
				Collision.readInt(stream);
			else
				Collision.readShort(stream);
			if ((formatFlags & 0x4) != 0)
			{
				Collision.readInt(stream);
				this.glyphOffsetY[i] = (short) Collision.readInt(stream);
			}
			else
			{
				Collision.readByte(stream);
				this.glyphOffsetY[i] = Collision.readByte(stream);

			}
		}
		try
		{
			Collision.freeResource(fontId);
		}
		catch (Exception e)
		{
		}
		// Taken from glyph 32, the 'A', so a font with fewer than 33 glyphs throws here.
		this.lineHeight = this.glyphHeight[32];
	}

	/**
	 * Example: with glyph widths 6 for 'A' and 7 for 'B', spaceWidth 5 and letterSpacing 1, "a b"
	 * gives 7 + 5 + 8 = 20.
	 */
	public final int measureWidth(String text)
	{
		text = text.toUpperCase();
		int x = 0, ch;
		for (int i = 0; i < text.length(); i++)
		{
			ch = text.charAt(i);
			if (ch < 33 || ch >= 33 + this.glyphCount)
			{
				x += this.spaceWidth;
				continue;
			}
			ch -= 33;
			x += this.glyphWidth[ch] + this.letterSpacing;
		}
		return x;
	}

	/**
	 * If the low two alignment bits are nonzero the string is measured first; exactly 1
	 * (Graphics.HCENTER) shifts x left by half the width, any other nonzero value by all of it, so
	 * a 40 px string moves 20 or 40. Without bit 4, glyphs are drawn one lineHeight below y.
	 */
	public final void drawString(Graphics g, int x, int y, String text, int alignment)
	{
		if (text == "")
			return;
		int width = 0;
		text = text.toUpperCase();

		if ((alignment & 3) != 0)
			for (int i = 0; i < text.length(); i++)
			{
				int ch = text.charAt(i);
				if (ch < 33 || ch >= 33 + this.glyphCount)
				{
					width += this.spaceWidth;
					continue;
				}
				ch -= 33;
				// Glyph 3 is swapped for glyph 65 in both loops, so the measured width matches
				// what is drawn.
				if (ch == 3)
					ch = 65;
				width += this.glyphWidth[ch] + this.letterSpacing;
			}

		if ((alignment & 3) == Graphics.HCENTER)
		{
			width /= 2;
		}
		x -= width;
		y += ((alignment & 4) != 0) ? 0 : (this.lineHeight);
		for (int i = 0; i < text.length(); i++)
		{
			int ch = text.charAt(i);
			if (ch < 33 || ch >= 33 + this.glyphCount)
			{
				x += this.spaceWidth;
				continue;
			}
			ch -= 33;
			if (ch == 3)
				ch = 65;

			g.drawRegion(fontImage, glyphX[ch], glyphY[ch], glyphWidth[ch], glyphHeight[ch], Sprite.TRANS_NONE, x, y + glyphOffsetY[ch], 0);
			x += this.glyphWidth[ch] + this.letterSpacing;
		}
	}

	/**
	 * One scan: j is the start of the open line, k the index just past the last break character,
	 * ch that character. When text from j through a break character gets wider than limit, j..k is
	 * emitted without a trailing space and the next line starts at k. A hint character ends the
	 * line at once and is dropped. Example with breakChars " ": if "AB CD " is too wide at the
	 * second space, k is 3, so "AB" is emitted and "CD" starts the next line.
	 */
	private String[] wrapText(String text, int limit, String breakChars, char hint)
	{
		int i = 0, j = 0, k = 0;
		Vector lines = new Vector();
		char ch = '\0';
		while (true)
		{
			if (i < text.length())
				if (breakChars.indexOf(text.charAt(i)) >= 0)
				{
					if (measureTextWidth(text.substring(j, i + 1)) > limit)
					{
						if (ch == ' ')
							lines.addElement(text.substring(j, k - 1));
						else
							lines.addElement(text.substring(j, k));
						j = k;
						k = i + 1;
						ch = text.charAt(i);
					}
					else
					{
						k = i + 1;
						ch = text.charAt(i);
					}
				}
				else if (hint == text.charAt(i))
				{
					if (measureTextWidth(text.substring(j, i + 1)) > limit && k != j)
					{
						lines.addElement(text.substring(j, k));
						j = k;
					}
					lines.addElement(text.substring(j, i));
					j = i + 1;
					k = i + 1;
					ch = text.charAt(i);
				}
			if (i >= text.length())
				break;
			i++;
		}
		// The tail gets one more split at the last break point if it is still too wide.
		if (measureTextWidth(text.substring(j, i)) > limit)
		{
			if (ch == ' ')
				lines.addElement(text.substring(j, k - 1));
			else
				lines.addElement(text.substring(j, k));
			j = k;
		}
		lines.addElement(text.substring(j, text.length()));
		String[] buffer = new String[lines.size()];
		for (int i1 = 0; i1 < lines.size(); i1++)
		{
			buffer[i1] = (String) lines.elementAt(i1);
		}
		lines.removeAllElements();

		return buffer;
	}

	/**
	 * Same width rule as wrapText without hint handling, in two passes: the first only counts
	 * lines so the array is sized exactly, the second fills it. Both move the line start under the
	 * same conditions, so the count matches; the second pass uses k as the output index and n as
	 * the last break point.
	 */
	private String[] wrapLines(String text, int limit, String breakChars)
	{
		int i = 0;
		int j = 0;
		int k = 0;
		int n = 0;
		// first pass counts the lines, second pass fills them
		for (i = 0; i < text.length(); i++)
			if (breakChars.indexOf(text.charAt(i)) >= 0)
			{
				if (measureTextWidth(text.substring(j, i + 1)) > limit)
				{
					j = k;
					k = i + 1;
					++n;
				}
				else
					k = i + 1;
			}
		if (measureTextWidth(text.substring(j, i)) > limit)
			++n;
		++n;

		String[] buffer = new String[n];

		i = 0;
		n = 0;
		j = 0;
		k = 0;
		char ch = '\0';

		for (; i < text.length(); i++)
			if (breakChars.indexOf(text.charAt(i)) >= 0)
			{
				if (measureTextWidth(text.substring(j, i + 1)) > limit)
				{
					if (ch == ' ')
						buffer[k] = text.substring(j, n - 1);
					else
						buffer[k] = text.substring(j, n);
					j = n;
					n = i + 1;
					ch = text.charAt(i);
					k++;
				}
				else
				{
					n = i + 1;
					ch = text.charAt(i);
				}
			}
		if (measureTextWidth(text.substring(j, i)) > limit)
		{
			if (ch == ' ')
				buffer[k] = text.substring(j, n - 1);
			else
				buffer[k] = text.substring(j, n);
			j = n;
			k++;
		}
		buffer[k] = text.substring(j, text.length());
		return buffer;
	}

	/**
	 * Wraps each hint-separated segment on its own and sums the counts; "AB|CD" with hint '|' and
	 * both halves fitting gives 2. Call this before splitIntoLines with the same arguments, since
	 * that method sizes its array from the stored count.
	 */
	public final int countWrappedLines(String text, int limit, String breakChars, char hint)
	{
		int slices = 0, start = 0, n = 0;

		while (true)
		{
			n = text.indexOf(hint, start);
			if (n != -1)
			{
				String[] buffer = this.wrapLines(text.substring(start, n), limit, breakChars);
				slices += buffer.length;
				start = n + 1;
				if (n == -1)
					break;
			}
			else
				break;
		}
		String[] buffer = wrapLines(text.substring(start), limit, breakChars);
		slices += buffer.length;
		wrappedLineCount = slices;
		return slices;
	}

	public final void splitIntoLines(String text, int limit, String breakChars, char hint)
	{
		this.wrappedLines = new String[wrappedLineCount];
		int start = 0, n = 0, lastindex = 0;

		while (true)
		{
			n = text.indexOf(hint, start);
			if (n != -1)
			{
				String[] buffer = this.wrapLines(text.substring(start, n), limit, breakChars);
				for (int k = 0; k < buffer.length; k++)
				{
					wrappedLines[lastindex++] = buffer[k].substring(0);
				}
				start = n + 1;
				if (n == -1)
					break;
			}
			else
				break;
		}

		String[] buffer = wrapLines(text.substring(start), limit, breakChars);
		for (int k = 0; k < buffer.length; k++)
		{
			wrappedLines[lastindex++] = buffer[k].substring(0);
		}
	}

	/**
	 * Draws at most maxHeight / lineHeight lines from firstLine, e.g. 8 when maxHeight is 100 and
	 * lineHeight 12, or wrappedLineCount lines if fewer; firstLine plus that count must stay
	 * within wrappedLines.
	 */
	public final void drawPage(Graphics g, int x, int y, int alignment, int lineHeight, int firstLine, int maxHeight)
	{
		int maxLines = maxHeight / lineHeight;
		if (maxLines < wrappedLineCount)
		{
			String[] buffer = new String[maxLines];
			for (int i = 0; i < buffer.length; i++)
				buffer[i] = wrappedLines[i + firstLine].substring(0);
			drawLines(g, buffer, x, y, alignment, lineHeight);
		}
		else
		{
			String[] buffer = new String[wrappedLineCount];
			for (int i = 0; i < buffer.length; i++)
				buffer[i] = wrappedLines[i + firstLine].substring(0);
			drawLines(g, buffer, x, y, alignment, lineHeight);
		}
	}

	public final void drawWrappedText(Graphics g, String text, int x, int y, int alignment, int limit, int lineHeight, String breakChars)
	{
		// The cache is keyed on text alone, so a call that changes only limit or breakChars
		// redraws the earlier lines; '\\' forces a line break.
		if (this.lastText != text && this.lastText.compareTo(text) != 0)
		{
			this.lastText = text;
			this.cachedLines = this.wrapText(text, limit, breakChars, '\\');
			drawLines(g, this.cachedLines, x, y, alignment, lineHeight);
		}
		else
		{
			if (this.cachedLines == null)
				return;
			drawLines(g, this.cachedLines, x, y, alignment, lineHeight);
		}
	}

	private void drawLines(Graphics g, String[] buffer, int x, int y, int alignment, int lineHeight)
	{
		int i = 0;
		for (i = 0; i < buffer.length; i++)
			this.drawString(g, x, y + i * lineHeight, buffer[i], alignment);
		// i equals buffer.length here: 3 lines of 12 from y 20 give textEndY 56.
		this.textEndY = y + i * lineHeight;
	}

	private int measureTextWidth(String text)
	{
		if (text == "")
			return 0;
		text = text.toUpperCase();
		int x = 0, ch;
		for (int i = 0; i < text.length(); i++)
		{
			ch = text.charAt(i);
			if (ch < 33 || ch >= 33 + this.glyphCount)
			{
				x += this.spaceWidth;
				continue;
			}
			ch -= 33;
			x += this.glyphWidth[ch] + this.letterSpacing;
		}
		return x;
	}
}
