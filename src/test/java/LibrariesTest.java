/*
 * Reads menu.lib and game.lib and checks their content against what the game's code expects. The
 * checks cover the small font's height, measuring and wrapping, the size and required entries of
 * the string table, and the animations, hit groups and gate box of each sprite set. The @After
 * method closes the library after every check.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class LibrariesTest
{
	@BeforeClass
	public static void host()
	{
		Host.start(null);
	}

	@After
	public void close()
	{
		Collision.closeLibrary();
	}

	@Test
	public void fontsMeasureAndWrapText()
	{
		Collision.openLibrary("/menu.lib");
		BitmapFont font = new BitmapFont();
		// Font table 3 pairs with picture 8; the build tool writes them as the 5-pixel plain font,
		// whose line height is 7.
		font.loadFont(3, Collision.getImage(8));
		assertEquals(7, font.lineHeight);
		assertTrue(font.measureWidth("WW") > font.measureWidth("I"));
		// A backslash forces a line break, so "THREE" cannot join the first line; it is wrapped
		// onto the second line at width 60.
		String text = "ONE TWO THREE\\FOUR FIVE SIX SEVEN EIGHT";
		int lines = font.countWrappedLines(text, 60, " ", '\\');
		assertTrue(lines >= 4);
		font.splitIntoLines(text, 60, " ", '\\');
		assertEquals("THREE", font.wrappedLines[1]);
		for (int i = 0; i < lines; i++)
			assertTrue(font.measureWidth(font.wrappedLines[i].trim()) <= 60);
	}

	@Test
	public void theStringTableHoldsAllStrings() throws Exception
	{
		Collision.openLibrary("/menu.lib");
		GameScreen screen = new GameScreen();
		Host.call(screen, "loadStrings");
		assertEquals(79, screen._strings.length);
		assertEquals("PRESS 5", screen.getString(30));
		for (int id = 0; id < 79; id++)
			if (id == 60 || id == 63 || id >= 30 && id <= 59 || id >= 62 && id <= 71 || id >= 74 && id <= 77)
				assertTrue("string " + id, screen.getString(id).length() > 0);
	}

	// every animation the code indexes; attacks do not loop and hit, every group has points
	static void checkSprites(SpriteManager sprites, int count, int[] attacks)
	{
		assertEquals(count, sprites.animationCount);
		assertNotNull(sprites.images[0]);
		for (int g = 0; g < sprites.groupCount; g++)
			assertNotNull(sprites.groupPoints[g]);
		for (int i = 0; i < attacks.length; i++)
		{
			int a = attacks[i];
			// Bit 0 of an animation's flags marks looping, and an attack must not loop.
			assertEquals("animation " + a, 0, sprites.animationFlags[a] & 1);
			// The group of an attack's first frame must carry hit points and a positive damage
			// value.
			int group = sprites.anchorIds[sprites.animationFrames[a][0]];
			assertTrue(sprites.groupPoints[group].length > 0);
			assertTrue(sprites.groupFlags[group] > 0);
		}
	}

	@Test
	public void spritesHaveTheAnimationsTheCodeIndexes()
	{
		Collision.openLibrary("/game.lib");
		SpriteManager player = new SpriteManager();
		player.load(6, 3, true);
		checkSprites(player, 24, new int[] { 8, 9, 10, 11, 20, 21, 22, 23 });
		SpriteManager enemies = new SpriteManager();
		enemies.load(7, 4, true);
		// The enemy set's size and its attack animations are found through OffsetTable, starting
		// at offsets 2, 4 and 6.
		checkSprites(enemies, OffsetTable.offsets[6] + 14, new int[] { 8, 9, OffsetTable.offsets[2] + 9, OffsetTable.offsets[4] + 13, OffsetTable.offsets[6] + 12 });
		SpriteManager objects = new SpriteManager();
		objects.load(8, 5, true);
		checkSprites(objects, 30, new int[0]);
		// a gate opens the way: the box of its last frame is empty
		short[] last = objects.animationFrames[13];
		// Type 13's last frame has a zero-width box, so an opened gate no longer blocks anything.
		assertEquals(0, objects.groupWidth[objects.anchorIds[last[last.length - 1]]]);
	}
}
