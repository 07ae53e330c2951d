/*
 * Writes a small library into the folder of the test classes, using the same layout the build tool
 * writes: an entry count, one offset per entry plus an end offset, and then the entries. It then
 * reads the library back through Collision. The checks cover signed and unsigned little-endian
 * numbers, a whole PNG entry, one picture out of a packed entry, the keeping and freeing of entry
 * bytes, and the edge rule of overlapRange.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class CollisionTest
{
	@BeforeClass
	public static void host()
	{
		Host.start(null);
	}

	/**
	 * Returns a blank, fully transparent PNG of the given size; only its dimensions are checked.
	 */
	static byte[] png(int width, int height) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}

	static void le(ByteArrayOutputStream out, int value, int bytes)
	{
		// Writes the low byte first; write(int) keeps only the low 8 bits of each shifted value.
		for (int i = 0; i < bytes; i++)
			out.write(value >> (8 * i));
	}

	// writes a library of the given entries beside the test classes, as /name
	static void library(String name, byte[][] entries) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le(out, entries.length, 2);
		// The first entry starts after the 2-byte count and one 4-byte offset per entry plus the
		// end offset, so 3 entries start at 2 + 16 = 18.
		int offset = 2 + 4 * (entries.length + 1);
		for (int i = 0; i <= entries.length; i++)
		{
			le(out, offset, 4);
			if (i < entries.length)
				offset += entries[i].length;
		}
		for (int i = 0; i < entries.length; i++)
			out.write(entries[i]);
		// Writing to the root of the test classpath lets openLibrary find the file as the resource
		// "/" + name.
		FileOutputStream file = new FileOutputStream(new File(CollisionTest.class.getResource("/").toURI().getPath(), name));
		file.write(out.toByteArray());
		file.close();
	}

	@Test
	public void readsEntriesNumbersAndPackedPictures() throws Exception
	{
		ByteArrayOutputStream numbers = new ByteArrayOutputStream();
		// In order, these bytes read as a signed -2, an unsigned 200, the short 0x1234, the short
		// -1, the int 0x12345678 and the int -2, matching the reads below one for one.
		numbers.write(new byte[] { (byte) 0xFE, (byte) 0xC8, 0x34, 0x12, (byte) 0xFF, (byte) 0xFF, 0x78, 0x56, 0x34, 0x12, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] first = png(3, 4), second = png(5, 6);
		// The packed entry holds a picture count, then for each picture a 4-byte length and the
		// PNG bytes; index 1 in loadImage picks the 5 by 6 picture.
		packed.write(2);
		le(packed, first.length, 4);
		packed.write(first);
		le(packed, second.length, 4);
		packed.write(second);
		library("test.lib", new byte[][] { numbers.toByteArray(), png(7, 8), packed.toByteArray() });

		Collision.openLibrary("/test.lib");
		InputStream stream = Collision.getStream(0);
		assertEquals(-2, Collision.readByte(stream));
		assertEquals(200, Collision.readUnsignedByte(stream));
		assertEquals(0x1234, Collision.readShort(stream));
		assertEquals(-1, Collision.readShort(stream));
		assertEquals(0x12345678, Collision.readInt(stream));
		assertEquals(-2, Collision.readInt(stream));

		Image image = Collision.getImage(1);
		assertEquals(7, image.getWidth());
		assertEquals(8, image.getHeight());
		Image picture = Collision.loadImage(Collision.getStream(2), 1, 0);
		assertEquals(5, picture.getWidth());
		assertEquals(6, picture.getHeight());

		// an entry is kept until freed: a freed one is read again from the library
		byte[] kept = Collision.getBytes(1);
		assertSame(kept, Collision.getBytes(1));
		Collision.freeResource(1);
		assertNotSame(kept, Collision.getBytes(1));
		assertArrayEquals(kept, Collision.getBytes(1));
		Collision.closeLibrary();
	}

	@Test
	public void rangesOverlapOnlyWhenTheyShareMoreThanAnEdge()
	{
		assertTrue(Collision.overlapRange(0, 16, 8, 24));
		assertTrue(Collision.overlapRange(8, 24, 0, 16));
		assertFalse(Collision.overlapRange(0, 15, 16, 32));
		// Ranges that only touch at 16 do not overlap; they must share more than the edge point.
		assertFalse(Collision.overlapRange(0, 16, 16, 32));
	}
}
