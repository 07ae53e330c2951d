/*
 * Loads the menu and the three sprite sets once, then rebuilds a level before each check by
 * repeating the steps of the game's own level load. It then drives the game's private update steps
 * through Host.call and checks the game as it runs. The checks cover each level's objects and
 * spawns, moving from section to section and to the next level, blows between enemies and the
 * player, deaths, and cinematics up to the end of the game.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelsTest
{
	static GameScreen screen;

	@BeforeClass
	public static void host()
	{
		Host.start(null);
		screen = new GameScreen();
		GameScreen._menu = new MenuScreen();
		Collision.openLibrary("/menu.lib");
		// The menu table comes from menu.lib entry 1, and the sprite sets come from game.lib,
		// which is closed once they are loaded.
		GameScreen._menu.load(Collision.getStream(1));
		Collision.openLibrary("/game.lib");
		GameScreen._spriteManagerPlayer.load(6, 3, false);
		GameScreen._spriteManagerProjectiles.load(8, 5, false);
		GameScreen._spriteManagerMonster.load(7, 4, false);
		Collision.closeLibrary();
	}

	// the level as updateLevelLoad loads it
	static void load(int level)
	{
		GameScreen._levelNumber = level;
		GameScreen._player = new Player2();
		// Unloading the menu images mirrors a level load, so a later non-null _logo shows that the
		// game really went back to the menu.
		MenuScreen.unload();
		screen.assetsLoaded = false;
		for (int i = 0; i < 60; i++)
			GameScreen._projectiles[i] = null;
		for (int i = 0; i < 10; i++)
			GameScreen._monster[i] = null;
		GameScreen._enemyCount = 0;
		// -1 means no cinematic is running.
		GameScreen._scriptIDX = -1;
		GameScreen._cinemaCourtains = 0;
		MapScene.allSpawned = false;
		Collision.openLibrary("/levels.lib");
		// Entries 13 to 21 of levels.lib hold the tile tables and entries 0 to 8 hold the maps,
		// one of each per level.
		GameScreen._map.loadMap(13 + level - 1, true);
		MapScene.readMapData(Collision.getStream(level - 1));
		Collision.closeLibrary();
	}

	@Before
	public void reset()
	{
		GameScreen._gameMode = 0;
		GameScreen._score = 0;
		// Each check starts with fresh, all-zero save data.
		GameScreen._saveData = new byte[35];
		GameScreen.keysDown = 0;
	}

	@Test
	public void everyLevelPlacesThePlayerAndItsObjects()
	{
		for (int level = 1; level <= 9; level++)
		{
			load(level);
			assertNotNull(GameScreen._map.tiles[GameScreen._map.tileCount - 1]);
			// The positions are fixed point with 8 fractional bits; shifting right by 8 gives
			// pixels and dividing by 16 gives the tile.
			int x = (GameScreen._player.fixedX >> 8) / 16, y = (GameScreen._player.fixedY >> 8) / 16;
			assertFalse("level " + level, MapScene.isSolid(x, y));
			// Row 10, the bottom row of the 11-row map, must be solid under the start column.
			assertTrue(MapScene.isSolid(x, 10));
			boolean[] types = new boolean[30];
			for (int i = 0; i < 60; i++)
				if (GameScreen._projectiles[i] != null)
					types[GameScreen._projectiles[i].type] = true;
			// Each level needs at least one breakable block (type 0, 1 or 19), plus a coin, a
			// health item, an ammo item and a power-up (11, 23, 24, 16).
			assertTrue(types[0] || types[1] || types[19]);
			assertTrue(types[11] && types[23] && types[24] && types[16]);
			boolean left = false, right = false;
			for (int i = 0; i < MapScene.spawnCount; i++)
			{
				left |= MapScene.spawnLineOwners[i] >= 0 && MapScene.spawnFlags[i] < 0;
				right |= MapScene.spawnLineOwners[i] >= 0 && MapScene.spawnFlags[i] >= 0;
			}
			// Every level must have at least one line-owned spawn with a negative flag and one
			// with a flag of zero or more.
			assertTrue(left && right);
			assertTrue(MapScene.lineXs.length >= 3);
			assertTrue(MapScene.mapWidth * 16 > MapScene.lineXs[MapScene.lineXs.length - 1]);
		}
		// level 2's switch holds its gate closed
		load(2);
		// The gate is found through the object whose targetIndex is set; it must be type 13, held
		// shut, and solid at row 5 of its column.
		int gate = -1;
		for (int i = 0; i < 60; i++)
			if (GameScreen._projectiles[i] != null && GameScreen._projectiles[i].targetIndex >= 0)
				gate = GameScreen._projectiles[i].targetIndex;
		assertEquals(13, GameScreen._projectiles[gate].type);
		assertTrue(GameScreen._projectiles[gate].holdState > 0);
		assertTrue(MapScene.isSolid(GameScreen._projectiles[gate].sprite.posX / 16, 5));
	}

	static void clearSection()
	{
		// Freeing every line-owned spawn and removing the line's cinematic leaves nothing to hold
		// the section, so updateScroll moves on to the next line.
		for (int i = 0; i < MapScene.spawnCount; i++)
			if (MapScene.spawnLineOwners[i] >= 0)
				MapScene.spawnLineOwners[i] = -1;
		MapScene.lineCinemas[MapScene.currentLine] = -1;
		MapScene.scrollX = MapScene.lineXs[MapScene.currentLine];
		MapScene.updateScroll(MapScene.scrollX + 64, 150);
	}

	// runs the cinematic until it shows target, or ends; the lines before are continued
	static void runScript(int target) throws Exception
	{
		// Runs at most 200 steps, and stops early when the target is shown, when the script ends,
		// or when the state leaves 3.
		for (int i = 0; i < 200 && GameScreen._scriptIDX >= 0 && GameScreen._targetArgument != target && GameScreen._state == 3; i++)
		{
			// When a text line (an argument from 0 to 9999) is showing and the courtains are fully
			// closed at 32, key 0x10 is held to continue past it.
			boolean line = GameScreen._targetArgument >= 0 && GameScreen._targetArgument < 10000 && GameScreen._cinemaCourtains >= 32;
			GameScreen.keysDown = line ? 0x10 : 0;
			Host.call(screen, "updateScript");
		}
	}

	static void press(int keys) throws Exception
	{
		GameScreen.keysDown = keys;
		Host.call(screen, "updateScript");
		GameScreen.keysDown = 0;
	}

	@Test
	public void clearingSectionsLeadsToTheNextLevel() throws Exception
	{
		load(1);
		clearSection();
		assertEquals(1, MapScene.currentLine);
		assertEquals(MapScene.lineXs[1], MapScene.lineX);

		// Starting on the second-to-last line makes this clear the level's last section.
		MapScene.currentLine = (byte) (MapScene.lineXs.length - 2);
		GameScreen._state = 3;
		clearSection();
		assertEquals(2, GameScreen._levelNumber);
		// Save byte 13 records the level reached; the menu's continue reads it.
		assertEquals(2, GameScreen._saveData[13]);
		runScript(10001);
		press(0x10);
		assertEquals(4, GameScreen._state);

		load(3);
		GameScreen._gameMode = 2;
		MapScene.currentLine = (byte) (MapScene.lineXs.length - 2);
		GameScreen._state = 3;
		clearSection();
		// In mode 2, the chosen-level game, the reached level in the save data stays as it was,
		// and the end goes back to the menu in state 2.
		assertEquals(2, GameScreen._saveData[13]);
		runScript(10001);
		press(0x10);
		assertEquals(2, GameScreen._state);
		assertNotNull(MenuScreen._logo);

		// after the last level there is no other: the game ends
		load(9);
		GameScreen._gameMode = 0;
		MapScene.currentLine = (byte) (MapScene.lineXs.length - 2);
		GameScreen._state = 3;
		clearSection();
		assertEquals(2, GameScreen._state);
		// Finishing the last level resets the reached level to 0.
		assertEquals(0, GameScreen._saveData[13]);
	}

	// an enemy's hit takes the player's last health
	static void die()
	{
		load(1);
		GameScreen._state = 3;
		GameScreen._player.health = 1;
		// A hit of 4 aimed 10 pixels above the player's feet takes the single remaining health.
		GameScreen._player.checkHit(GameScreen._player.sprite.posX, GameScreen._player.sprite.posY - 10, new short[] { 0, 0 }, (short) 4);
	}

	// a walker facing the player, 28 pixels away, lands its blow in one attack
	@Test
	public void anEnemysBlowReachesThePlayer() throws Exception
	{
		load(1);
		GameScreen._state = 3;
		MapScene.lineCinemas[0] = -1;    // no intro
		int x = GameScreen._player.fixedX >> 8, y = GameScreen._player.fixedY >> 8;
		int health = GameScreen._player.health;
		// The walker is placed 28 pixels from the player, inside the 32 pixels at which an enemy
		// attacks; 30 game steps give it time to land one blow.
		GameScreen.spawnEnemy(x + 28, y, 0, 0, 1);
		for (int i = 0; i < 30; i++)
			Host.call(screen, "updateGame");
		assertTrue(GameScreen._player.health < health);

		// and the player's blow hits an enemy standing inside the player
		int inside = GameScreen.spawnEnemy(x, GameScreen._player.fixedY >> 8, 0, 0, 1);
		Host.call(screen, "updateGame");
		// The attack key is held for exactly one step, then released while the blow plays out.
		GameScreen.keysDown = 0x100;
		Host.call(screen, "updateGame");
		GameScreen.keysDown = 0;
		for (int i = 0; i < 10; i++)
			Host.call(screen, "updateGame");
		assertTrue(GameScreen._monster[inside].health < 5);
	}

	@Test
	public void aDeathRestartsTheLevelOrEndsTheGame() throws Exception
	{
		Player2.lives = 2;
		die();
		assertEquals(1, Player2.lives);
		// With a life left, a death runs cinematic 21, which ends in state 4 and reloads the
		// level.
		assertEquals(21, GameScreen._scriptIDX);
		runScript(10000);
		press(0x10);
		assertEquals(4, GameScreen._state);

		GameScreen._score = 500;
		die();
		assertEquals(0, Player2.lives);
		runScript(10000);
		press(0x10);
		// With no lives left, the cinematic ends in state 3, and key 0x8 then leads on to state
		// 10.
		assertEquals(3, GameScreen._state);
		press(0x8);
		assertEquals(10, GameScreen._state);
	}

	@Test
	public void aCinematicRunsToItsEnd() throws Exception
	{
		load(2);
		GameScreen._state = 3;
		GameScreen.startCinematic(3);
		// Runs cinematic 3 to target 37, where the target kind is 1 and the courtains are fully
		// closed.
		runScript(37);
		assertEquals(1, GameScreen._targetKind);
		assertEquals(32, GameScreen._cinemaCourtains);
		press(0x10);
		// -2 is never shown as a target, so this runs the rest of the cinematic to its end, which
		// clears the script index and opens the courtains.
		runScript(-2);
		assertEquals(-1, GameScreen._scriptIDX);
		assertEquals(0, GameScreen._cinemaCourtains);

		// a mammoth boss before the last level, worn down, ends its fight in a cinematic
		load(6);
		// spawnEnemy is given kind 4 here and kind 5 below; a single hit of 16 is enough to end
		// each fight.
		int mammoth = GameScreen.spawnEnemy(100 * 16, 160, 4, 4, 0);
		GameScreen._monster[mammoth].tryHit(GameScreen._monster[mammoth].sprite.posX, GameScreen._monster[mammoth].sprite.posY - 10, new short[] { 0, 0 }, (short) 16, 0);
		assertEquals(17, GameScreen._scriptIDX);

		// the last level's boss, beaten, finishes the game
		load(9);
		// Bytes 11 and 12 hold rank 6's score. Setting it to 0x7FFF (32767) keeps this run's score
		// off the table, so the end leads straight back to the menu.
		GameScreen._saveData[11] = (byte) 0xFF;
		GameScreen._saveData[12] = (byte) 0x7F;
		int boss = GameScreen.spawnEnemy(100 * 16, 160, 5, 5, 0);
		GameScreen._monster[boss].tryHit(GameScreen._monster[boss].sprite.posX, GameScreen._monster[boss].sprite.posY - 10, new short[] { 0, 0 }, (short) 16, 0);
		assertEquals(23, GameScreen._scriptIDX);
		runScript(10002);
		press(0);
		assertEquals(2, GameScreen._state);
		assertNotNull(MenuScreen._logo);
	}
}
