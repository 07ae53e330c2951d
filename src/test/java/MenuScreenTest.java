/*
 * Reloads the menu from menu.lib entry 1 before every check and resets the page, item, sound and
 * difficulty. It then checks navigation, page opening, what select returns, and how options
 * toggle. The item numbers used come from the menu table the build tool writes from menu.txt.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuScreenTest
{
	MenuScreen menu = new MenuScreen();

	@Before
	public void load() throws Exception
	{
		Host.start(null);
		Collision.openLibrary("/menu.lib");
		menu.load(Collision.getStream(1));
		Collision.closeLibrary();
		MenuScreen._currentPage = 0;
		MenuScreen._currentItem = 0;
		GameScreen._soundEnabled = true;
		GameScreen._difficulty = 0;
	}

	@Test
	public void pageZeroSlidesFromItemToItem()
	{
		assertNotNull(MenuScreen._logo);
		menu.previousItem();
		// Stepping back from item 0 wraps around to item 5, the last item on page 0, and starts a
		// slide.
		assertEquals(5, MenuScreen._currentItem);
		assertTrue(menu._transitioning);
		// Eight updates finish the slide.
		for (int i = 0; i < 8; i++)
			menu.update();
		assertFalse(menu._transitioning);
		menu.nextItem();
		assertEquals(0, MenuScreen._currentItem);
	}

	@Test
	public void pagesOpenAtTheirFirstEnabledItemAndSkipDisabledOnes()
	{
		// With item 10 disabled, the page that item 0 opens starts at item 11.
		MenuScreen._itemEnabled[10] = false;
		assertEquals(-1, menu.select());
		assertEquals(1, MenuScreen._currentPage);
		assertEquals(11, MenuScreen._currentItem);
		MenuScreen._itemEnabled[11] = false;
		MenuScreen._currentItem = 13;
		// Moving on from 13 wraps past 10 and 11, both disabled, to item 12, with no slide on page
		// 1.
		menu.nextItem();
		assertEquals(12, MenuScreen._currentItem);
		assertFalse(menu._transitioning);
		MenuScreen._currentItem = 13;
		assertEquals(-1, menu.select());
		assertEquals(0, MenuScreen._currentPage);
		assertEquals(0, MenuScreen._currentItem);
	}

	@Test
	public void selectGivesTheStateAndStartsTheGame()
	{
		MenuScreen._currentItem = 1;
		// Item 1's action returns state 11.
		assertEquals(11, menu.select());

		Player2.lives = 0;
		MenuScreen._currentPage = 1;
		MenuScreen._currentItem = 12;
		assertEquals(4, menu.select());
		assertEquals(1, GameScreen._levelNumber);
		assertEquals(0, GameScreen._score);
		assertEquals(0, GameScreen._gameMode);
		assertEquals(3, Player2.lives);

		GameScreen._saveData[13] = 5;
		GameScreen._saveData[14] = 44;
		GameScreen._saveData[15] = 1;
		MenuScreen._currentItem = 10;
		assertEquals(4, menu.select());
		assertEquals(5, GameScreen._levelNumber);
		// 44 + 1 * 256 gives the continued score of 300.
		assertEquals(300, GameScreen._score);

		MenuScreen._currentPage = 3;
		MenuScreen._currentItem = 14;
		MenuScreen._cursor = 2;
		assertEquals(4, menu.select());
		assertEquals(2, GameScreen._levelNumber);
		assertEquals(2, GameScreen._gameMode);
	}

	@Test
	public void optionsChangeSoundDifficultyAndLevel()
	{
		MenuScreen._currentItem = 2;
		menu.select();
		assertEquals(2, MenuScreen._currentPage);
		// The first item of page 2 toggles sound, and select returns -1 for it.
		assertEquals(-1, menu.select());
		assertFalse(GameScreen._soundEnabled);
		menu.toggleOption(26);
		assertTrue(GameScreen._soundEnabled);
		menu.toggleOption(7);
		assertEquals(1, GameScreen._difficulty);
		// Item 8 leaves the difficulty unchanged.
		menu.toggleOption(8);
		assertEquals(1, GameScreen._difficulty);

		GameScreen._saveData[0] = 3;
		MenuScreen._currentPage = 1;
		MenuScreen._currentItem = 11;
		menu.select();
		assertEquals(3, MenuScreen._currentPage);
		assertEquals(1, MenuScreen._cursor);
		menu.toggleOption(14);
		menu.toggleOption(14);
		// With 3 levels saved, each toggle moves the cursor one step: 1, 2, 3, then back to 1.
		assertEquals(3, MenuScreen._cursor);
		menu.toggleOption(14);
		assertEquals(1, MenuScreen._cursor);

		menu.cancel();
		assertEquals(1, MenuScreen._currentPage);
	}
}
