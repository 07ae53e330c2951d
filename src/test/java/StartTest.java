/*
 * Starts the real MIDlet under Host and waits for loading to finish. It then checks the sprite
 * count and the first state, that a file picture with a reflection flag is mirrored, and that key
 * presses go through the sound question to the menu. The state is polled while the game runs on
 * its own thread.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
	static void waitFor(int state) throws Exception
	{
		// Polls up to 500 times, 20 ms apart, about 10 seconds in all, and then asserts the state.
		for (int i = 0; i < 500 && GameScreen._state != state; i++)
			Thread.sleep(20);
		assertEquals(state, GameScreen._state);
	}

	static void press(int keyCode) throws Exception
	{
		// Each press is held for 100 ms and followed by a 100 ms pause, so the game's thread sees
		// both the press and the release.
		GameScreen._this.keyPressed(keyCode);
		Thread.sleep(100);
		GameScreen._this.keyReleased(keyCode);
		Thread.sleep(100);
	}

	@Test
	public void theGameLoadsAndAsksForSoundBeforeTheMenu() throws Exception
	{
		Host.start("CMIDlet");
		for (int i = 0; i < 500 && !GameScreen._loadComplete; i++)
			Thread.sleep(20);
		assertTrue(GameScreen._loadComplete);
		assertEquals(72, GameScreen._spriteManagerMonster.animationCount);
		assertEquals(1, GameScreen._state);

		// a picture from a file with a reflection flag gets its mirrored half (found through the MIDlet)
		SpriteManager sprites = new SpriteManager();
		sprites.useFileImages = true;
		sprites.imageCount = 1;
		sprites.imageNames = new String[] { "/mirror.png" };
		sprites.imageFlags = new byte[] { 1 };
		sprites.imageStates = new byte[] { 2 };
		sprites.images = new Image[1];
		// The picture is 4 pixels wide; its first and last pixels must both be red, showing the
		// mirrored half.
		assertEquals(1, sprites.loadImages(true, true));
		int[] row = new int[4];
		sprites.images[0].getRGB(row, 0, 4, 0, 0, 4, 1);
		assertEquals(0xFFFF0000, row[0]);
		assertEquals(0xFFFF0000, row[3]);

		// Key -26 leads to state 14; from there -1 answers with sound off and -4 answers with
		// sound on, each ending on menu page 0.
		press(-26);
		waitFor(14);
		press(-1);
		waitFor(2);
		assertFalse(GameScreen._soundEnabled);

		GameScreen._state = 14;
		press(-4);
		waitFor(2);
		assertTrue(GameScreen._soundEnabled);
		assertEquals(0, MenuScreen._currentPage);
	}
}
