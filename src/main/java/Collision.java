/*
 * Loads a packed resource library's offset table once, then serves its entries lazily as byte
 * arrays, streams or images, caching each entry until it is freed or the library is closed.
 * openLibrary must run first, because getBytes, getStream and getImage use the shared static
 * library name, offsets and cache it sets. Each uncached read reopens the resource and skips to
 * the entry's offset. The byte helpers decode both the header and packed picture streams.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Reads the resource libraries (/menu.lib, /game.lib, /levels.lib): a little-endian short n,
// then n + 1 int offsets; entry i is the bytes from offset[i] to offset[i + 1].
public final class Collision
{
	private static String libraryName = null;
	private static int[] offsets = null;
	private static byte[][] entries = null;

	public static void openLibrary(String name)
	{
		// Dropping any previous library first keeps cached entries of two libraries from mixing.
		closeLibrary();
		InputStream stream = Collision.class.getResourceAsStream(name);
		if (stream == null)
		{
			System.err.println(new StringBuffer().append("Collision::openLibrary() -> missing ").append(name).toString());
			return;
		}
		libraryName = name;
		int count = readShort(stream);
		// One offset more than entries, so entry i's length is offsets[i + 1] - offsets[i];
		// offsets 10 and 30 give entry 0 twenty bytes.
		offsets = new int[count + 1];
		for (int i = 0; i <= count; i++)
			offsets[i] = readInt(stream);
		entries = new byte[count][];
		try
		{
			stream.close();
		}
		catch (Exception e)
		{
		}
	}

	public static void closeLibrary()
	{
		libraryName = null;
		offsets = null;
		entries = null;
	}

	// the entry's bytes, read from the library when first asked for
	public static byte[] getBytes(int id)
	{
		if (entries[id] == null)
		{
			try
			{
				DataInputStream stream = new DataInputStream(Collision.class.getResourceAsStream(libraryName));
				int left = offsets[id];
				// skipBytes may skip fewer bytes than asked, so the loop repeats until the offset
				// is reached.
				while (left > 0)
					left -= stream.skipBytes(left);
				entries[id] = new byte[offsets[id + 1] - offsets[id]];
				stream.readFully(entries[id]);
				stream.close();
			}
			catch (Exception e)
			{
				System.err.println(new StringBuffer().append("Collision::getBytes(").append(id).append(") ").append(e).toString());
			}
		}
		return entries[id];
	}

	public static InputStream getStream(int id)
	{
		return new ByteArrayInputStream(getBytes(id));
	}

	public static void freeResource(int id)
	{
		if (entries != null)
			entries[id] = null;
	}

	public static Image getImage(int id)
	{
		byte[] data = getBytes(id);
		return Image.createImage(data, 0, data.length);
	}

	// packed pictures: byte count, then per picture an int length and the PNG bytes
	public static Image loadImage(InputStream stream, int index, int palette)
	{
		int count = readByte(stream);
		byte[] data = null;
		try
		{
			// Pictures are read in order and only the last kept: index 2 reads pictures 0, 1 and 2
			// and returns picture 2.
			for (int i = 0; i < count && i <= index; i++)
			{
				data = new byte[readInt(stream)];
				new DataInputStream(stream).readFully(data);
			}
			stream.close();
		}
		catch (Exception e)
		{
			System.err.println(new StringBuffer().append("Collision::loadImage(").append(index).append(") ").append(e).toString());
		}
		return Image.createImage(data, 0, data.length);
	}

	public static byte readByte(InputStream stream)
	{
		try
		{
			return (byte) stream.read();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static short readUnsignedByte(InputStream stream)
	{
		// Masking stops sign extension, so byte -1 becomes 255.
		return (short) (readByte(stream) & 0xFF);
	}

	public static short readShort(InputStream stream)
	{
		return (short) (readUnsignedByte(stream) | readUnsignedByte(stream) << 8);
	}

	public static int readInt(InputStream stream)
	{
		// Masking the low half keeps a negative short from setting the upper bits: halves 0xFFFF
		// and 0x0001 give 0x1FFFF.
		return (readShort(stream) & 0xFFFF) | readShort(stream) << 16;
	}

	// do the ranges a1..a2 and b1..b2 overlap
	public static boolean overlapRange(int a1, int a2, int b1, int b2)
	{
		// Ends are exclusive, so 0..5 and 5..9 do not overlap.
		return a1 < b2 && b1 < a2;
	}
}
