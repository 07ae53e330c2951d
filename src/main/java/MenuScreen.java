/*
 * Loads the menu table from a stream as a count byte followed by page, action and value bytes for
 * each item, then keeps the current page, item and level cursor in static fields that the drawing,
 * labelling and option code all read. Moving forward or back looks for the next enabled item on
 * the current page and wraps at either end of the table. On page 0 a move also starts an
 * eight-frame slide, which update advances and paint draws. select dispatches on the item's
 * action: it can open a page, return a state, toggle an option, start a new game, continue from
 * the save data, start the chosen level, or reload the menu assets. It returns -1 whenever the
 * screen stays on the menu.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The menu: a table of items (menu.lib 1), each on a page with an action.
// Page 0 shows one item at a time and slides between them; the other pages are lists.
public final class MenuScreen
{
	public static int _currentPage = 0;        // page shown
	public static int _currentItem = 0;        // current item
	public static int _cursor = 0;             // level choice
	public static int _highScoreEntered = 0;
	public static int _slideFrame = 0;         // frames of the slide on page 0
	public static boolean[] _itemEnabled;
	public static Image _logo = null;
	public static Image _cursorImage = null;
	public static Image _background = null;

	public boolean _transitioning = false;
	public byte[] _itemPage;
	public byte[] _itemAction;
	public byte[] _itemValue;
	private int _slideFrom = 0;
	private int _slideDirection = 0;

	public final void load(InputStream stream)
	{
		// The count is read as a signed byte, so the table can hold at most 127 items.
		int count = Collision.readByte(stream);
		_itemPage = new byte[count];
		_itemAction = new byte[count];
		_itemValue = new byte[count];
		_itemEnabled = new boolean[count];
		for (int i = 0; i < count; i++)
		{
			_itemPage[i] = Collision.readByte(stream);
			_itemAction[i] = Collision.readByte(stream);
			_itemValue[i] = Collision.readByte(stream);
			// Every item starts enabled; anything that needs to hide an item clears its flag
			// afterwards.
			_itemEnabled[i] = true;
		}
		// The images are fetched only after the table is read, so a failed read leaves the images
		// unset.
		init();
	}

	public final void init()
	{
		// Each image is taken before its library entry is freed, so the fields keep their Image
		// objects while Collision drops its kept copies of entries 0, 6 and 9.
		_background = Collision.getImage(0);
		_logo = Collision.getImage(6);
		_cursorImage = Collision.getImage(9);
		Collision.freeResource(0);
		Collision.freeResource(6);
		Collision.freeResource(9);
	}

	/**
	 * paint and paintPage check each image for null, so after this call they draw text on the
	 * black fill alone.
	 */
	public static void unload()
	{
		_background = null;
		_logo = null;
		_cursorImage = null;
	}

	// the next enabled item of the current page, going forward (step 1) or back (step -1)
	private int findItem(int from, int step)
	{
		int count = _itemPage.length;
		for (int i = 1; i <= count; i++)
		{
			// Adding count * i keeps the left operand of % from going negative when step is -1 or
			// from is -1. With 6 items, from 0 and step -1, the first try is (0 - 1 + 6) % 6 = 5.
			// With from -1 and step 1 it is 0, so openPage starts its search at the first item.
			int item = (from + step * i + count * i) % count;
			if (_itemPage[item] == _currentPage && _itemEnabled[item])
				return item;
		}
		// The loop tries every index once and reaches from itself last. If no enabled item is on
		// the page, from is returned unchanged, which is -1 when openPage is the caller.
		return from;
	}

	private void moveTo(int step)
	{
		int item = findItem(_currentItem, step);
		// Only page 0 slides, and only when the item really changed; on the list pages the move is
		// immediate.
		if (_currentPage == 0 && item != _currentItem)
		{
			_slideFrom = _currentItem;
			_slideDirection = step;
			_transitioning = true;
			_slideFrame = 0;
		}
		_currentItem = item;
	}

	public final void nextItem()
	{
		moveTo(1);
	}

	public final void previousItem()
	{
		moveTo(-1);
	}

	public final void update()
	{
		if (!_transitioning)
			return;
		_slideFrame++;
		// After eight calls the slide ends and the frame counter is set back to 0 for the next
		// slide.
		if (_slideFrame >= 8)
		{
			_transitioning = false;
			_slideFrame = 0;
		}
	}

	private void openPage(int page)
	{
		_currentPage = page;
		// Opening any page puts the level cursor back at 1 and selects the page's first enabled
		// item in table order.
		_cursor = 1;
		_currentItem = findItem(-1, 1);
	}

	private static int startGame(int level, int score, int mode)
	{
		GameScreen._levelNumber = level;
		GameScreen._score = score;
		GameScreen._gameMode = mode;
		// Every start, whether new, continued or a chosen level, resets lives to 3 and returns
		// state 4.
		Player2.lives = 3;
		return 4;
	}

	// the game state to go to, or -1
	public final int select()
	{
		// Each action uses the item's value byte in its own way: a page number, a state, or an
		// option number.
		int value = _itemValue[_currentItem];
		switch (_itemAction[_currentItem])
		{
			case 0:
				openPage(value);
				break;
			case 1:
				GameScreen._redraw = true;
				return value;
			case 2:
				toggleOption(_currentItem);
				break;
			case 3:
				return startGame(1, 0, 0);
			case 4:
				// The level comes from save byte 13. The score is byte 14 as the low byte and byte
				// 15 as the high byte, both masked to unsigned, so bytes 44 and 1 give 44 + 256 =
				// 300.
				return startGame(GameScreen._saveData[13], (GameScreen._saveData[14] & 0xFF) | (GameScreen._saveData[15] & 0xFF) << 8, 0);
			case 5:
				// A chosen-level game starts at the cursor's level with score 0 and mode 2.
				return startGame(_cursor, 0, 2);
			case 6:
				GameScreen._this.loadMenuAssets();
				openPage(0);
				break;
		}
		return -1;
	}

	public final void cancel()
	{
		openPage(1);
	}

	// the option an item shows: 0 sound, 1 difficulty, 2 level choice (also the item that plays it), -1 none
	private int option(int item)
	{
		// Action 5 is checked first, so the item that starts a chosen level both shows the level
		// name and is cycled by toggleOption.
		if (_itemAction[item] == 5)
			return 2;
		// Any other action gives -1, and toggleOption and label then leave the item alone.
		return _itemAction[item] == 2 ? _itemValue[item] : -1;
	}

	public final void toggleOption(int item)
	{
		switch (option(item))
		{
			case 0:
				GameScreen._soundEnabled = !GameScreen._soundEnabled;
				if (!GameScreen._soundEnabled)
					GameScreen.stopAllSounds();
				break;
			case 1:
				// Difficulty flips between 0 and 1.
				GameScreen._difficulty = 1 - GameScreen._difficulty;
				break;
			case 2:
				// The cursor cycles from 1 up to saveData[0] and back to 1; with 3 it runs 1, 2,
				// 3, 1. A count of zero or less leaves it unchanged and keeps % from dividing by
				// zero.
				if (GameScreen._saveData[0] > 0)
					_cursor = _cursor % GameScreen._saveData[0] + 1;
				break;
		}
	}

	private String label(int item)
	{
		String text = GameScreen._this.getString(item);
		switch (option(item))
		{
			case 0:
				return new StringBuffer().append(text).append(GameScreen._soundEnabled ? " ON" : " OFF").toString();
			case 1:
				return new StringBuffer().append(text).append(GameScreen._difficulty == 0 ? " EASY" : " HARD").toString();
			case 2:
				// The level-choice item shows the level name in place of its own string.
				return GameScreen._levelName[_cursor];
		}
		return text;
	}

	public final void paint(Graphics g, int y)
	{
		// The whole 128 by 176 screen is cleared to black before each frame.
		g.setClip(0, 0, 128, 176);
		g.setColor(0);
		g.fillRect(0, 0, 128, 176);
		if (_background != null)
			g.drawImage(_background, 0, 0, 0);
		int offset = 0;
		if (_transitioning)
		{
			// The offset starts one screen width away and shrinks by 16 pixels each frame. With
			// step 1 at frame 0 it is 8 * 16 = 128, so the new label is drawn at x 192 while the
			// old one stays at 64. At frame 7 it is 16, with the old label at -48.
			offset = _slideDirection * (8 - _slideFrame) * 16;
			GameScreen._bigFont.drawString(g, 64 + offset - _slideDirection * 128, y, label(_slideFrom), 1);
		}
		GameScreen._bigFont.drawString(g, 64 + offset, y, label(_currentItem), 1);
		GameScreen._bigFont.drawString(g, 0, y, "<", 0);
		GameScreen._bigFont.drawString(g, 128, y, ">", 2);
	}

	public final void paintPage(Graphics g, int y)
	{
		g.setClip(0, 0, 128, 176);
		g.setColor(0);
		g.fillRect(0, 0, 128, 176);
		if (_logo != null)
			g.drawImage(_logo, (128 - _logo.getWidth()) / 2, 0, 0);
		for (int i = 0; i < _itemPage.length; i++)
		{
			// Disabled items and items on other pages take no row, so the rows stay packed 16
			// pixels apart.
			if (_itemPage[i] != _currentPage || !_itemEnabled[i])
				continue;
			GameScreen._bigFont.drawString(g, 64, y, label(i), 1);
			// The cursor picture marks the current row when it is loaded; otherwise a ">" drawn in
			// the font does.
			if (i == _currentItem && _cursorImage != null)
				g.drawImage(_cursorImage, 0, y, 0);
			else if (i == _currentItem)
				GameScreen._bigFont.drawString(g, 0, y, ">", 0);
			y += 16;
		}
	}
}
