import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	static void waitFor(int state) throws Exception
	{
		for (int i = 0; i < 500 && GameScreen._state != state; i++)
			Thread.sleep(20);
		assertEquals(state, GameScreen._state);
	}

	static void press(int keyCode) throws Exception
	{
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

		press(-26);
		waitFor(14);
		press(-1);
		waitFor(2);
		assertFalse(GameScreen._soundEnabled);

		GameScreen._state = 14;
		press(-4);
		waitFor(2);
		assertTrue(GameScreen._soundEnabled);
		assertEquals(0, MenuScreen._exitGame);
	}
}
