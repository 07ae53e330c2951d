/*
 * Holds one level's map in static state shared with GameScreen and drives its progress. loadMap
 * cuts tile images from a tileset and readMapData fills the grids, spawn table, scroll lines,
 * placed objects and switch links; both must run before paint or updateScroll. updateScroll eases
 * the camera between the previous and next line, starts each line's cinematic, spawns that line's
 * enemies and, once they are gone, advances or ends the level. paint redraws only newly exposed
 * tile columns into a ring back buffer and copies the visible strip.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapScene
{

	public Image[] tiles = null;
	public int tileCount = 0;
	/**
	 * Indexed [column][row]; collision type 1 is checked by isSpecialTile and 2 or more is solid.
	 */
	public static byte[][] tileMap;
	public static byte[][] collisionMap;

	public static int mapWidth = 0;
	public static int mapHeight = 0;

	public static int currentMapId = -1;
	public static boolean scrollFinished = false;

	public static int paintColumn = 0;
	public static int paintRow = 0;
	public static int paintColumnEnd = 0;

	public static boolean allSpawned = false;

	public static int scrollX = 0;
	public static int scrollY = 0;

	public static int prevLineX = 0;
	public static int lineX = 0;
	public static int nextLineX = 0;
	/**
	 * Pixel x of each line (tile column * 16); the last entry only bounds the final stretch.
	 */
	public static int[] lineXs = null;
	public static byte[] lineCinemas = null;
	public static byte currentLine = 0;

	public static int spawnCount;
	public static int[] spawnPositions;
	public static byte[] spawnFlags;
	/**
	 * Parallel per-spawn arrays: spawnObjects is -1 until updateScroll spawns from that point, and
	 * spawnLineOwners is the owning line, -1 for the player start or a spent spawn.
	 */
	public static short[] spawnObjects;
	public static byte[] spawnLineOwners;
	public static byte[][] spawnTypes;
	public static byte[][] spawnCounts;
	public static Image backBuffer = null;

	private static Graphics bufferGraphics = null;
	/**
	 * Slot s records which map column is drawn at x = s * 16 in backBuffer, -1 for none.
	 */
	private static int[] tileCache = null;
	private static int bufferWidth = 0;
	private static int cacheSize = 0;

	/**
	 * 9 tile columns of 16 px by 11 rows: one column more than the 8 visible, so a scroll that is
	 * not tile-aligned still fits.
	 */
	public MapScene()
	{
		backBuffer = Image.createImage(144, 176);
		bufferGraphics = backBuffer.getGraphics();
		bufferWidth = 144;
		cacheSize = 9;
		tileCache = new int[cacheSize];

		for (int i = 0; i < cacheSize; i++)
		{
			tileCache[i] = -1;
		}
	}

	public static void resetTileCache()
	{
		for (int i = 0; i < cacheSize; i++)
		{
			tileCache[i] = -1;
		}
	}

	/**
	 * loadMap returns early for the current id, so rebuilding these needs force set to true.
	 */
	public final void flushTiles()
	{
		System.err.println("FlushTiles CALLED");
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = null;
	}

	/**
	 * The header gives tile width and height, tile count and tileset number, which picks image 9 +
	 * tileset - 1. Each tile is a flags byte and a source x and y, copied into its own image: flag
	 * 1 mirrors, 2 mirrors and turns 180 degrees, 3 turns 180.
	 */
	public final void loadMap(int mapId, boolean force)
	{
		if (currentMapId == mapId && force == false)
			return;

		currentMapId = mapId;
		byte width = 0, height = 0, tilesetType = 0;
		InputStream stream = null;
		stream = Collision.getStream(mapId);
		width = Collision.readByte(stream);
		height = Collision.readByte(stream);
		tileCount = Collision.readByte(stream);
		tilesetType = Collision.readByte(stream);
		try
		{
			Image currentImage = null;
			tiles = new Image[tileCount];
			byte flags;
			short tx, ty;
			currentImage = Collision.getImage(9 + tilesetType - 1);
			for (int i = 0; i < tileCount; i++)
			{
				flags = Collision.readByte(stream);
				tx = Collision.readShort(stream);
				ty = Collision.readShort(stream);
				tiles[i] = Image.createImage(width, height);
				int transform = 0, x, y;
				Graphics g = tiles[i].getGraphics();
				x = y = 0;
				if (flags == 1)
					transform = Sprite.TRANS_MIRROR;
				if (flags == 2)
					transform = Sprite.TRANS_MIRROR_ROT180;
				if (flags == 3)
					transform = Sprite.TRANS_ROT180;
				g.drawRegion(currentImage, tx, ty, width, height, transform, x, y, 0);
			}
		}
		catch (Exception e)
		{
			System.err.println(new StringBuffer().append("CBackground::creating images\n").append(e.toString()).toString());
		}
		try{stream.close();}catch(Exception e){}

		System.gc();
		System.err.println("-------------- BTL loading ended -----------------");
	}

	public static void readMapData(InputStream inputStream)
	{
		byte tileD = 0;
		tileD = Collision.readByte(inputStream);
		mapWidth = Collision.readInt(inputStream);
		mapHeight = Collision.readInt(inputStream);
		System.err.println(new StringBuffer().append("tileset=").append(tileD).append("mapW = ").append(mapWidth).append(" mapH = ").append(mapHeight).toString());

		tileMap = new byte[mapWidth][mapHeight];
		collisionMap = new byte[mapWidth][mapHeight];
		int x, y;
		short tileData;
		for (x = 0; x < mapWidth; x++)
		{
			for (y = 0; y < mapHeight; y++)
			{
				// low 6 bits: tile index, upper bits: collision type
				tileData = Collision.readShort(inputStream);
				// Example: 197 gives tile 197 & 63 = 5 and collision 197 >> 6 = 3.
				tileMap[x][y] = (byte) (tileData & 0x3F);
				collisionMap[x][y] = (byte) (tileData >> 6);
			}
		}

		// A type-1 cell on a type-2 cell with a type-2 side neighbour becomes solid; border cells
		// are skipped so neighbour indices stay in range.
		for (x = 1; x < mapWidth - 1; x++)
		{
			for (y = 1; y < mapHeight - 1; y++)
			{
				if (collisionMap[x][y] == 1 && collisionMap[x][y + 1] == 2)
				{
					if (collisionMap[x - 1][y] == 2 || collisionMap[x + 1][y] == 2)
					{
						collisionMap[x][y] = 2;
						System.out.println("!!!colt butoaie!!!");
					}
				}
			}
		}

		short spawnTypeCount = 0;
		spawnCount = Collision.readInt(inputStream);
		spawnPositions = new int[spawnCount];
		spawnFlags = new byte[spawnCount];
		spawnObjects = new short[spawnCount];
		spawnLineOwners = new byte[spawnCount];
		spawnTypes = new byte[spawnCount][];
		spawnCounts = new byte[spawnCount][];

		short tempType;
		for (int i = 0; i < spawnCount; i++)
		{
			spawnObjects[i] = -1;
			spawnPositions[i] = Collision.readInt(inputStream);
			spawnFlags[i] = (byte) Collision.readShort(inputStream);
			spawnTypeCount = Collision.readShort(inputStream);
			spawnTypes[i] = new byte[spawnTypeCount];
			spawnCounts[i] = new byte[spawnTypeCount];
			for (int j = 0; j < spawnTypeCount; j++)
			{
				tempType = Collision.readShort(inputStream);
				// 0x23 means 3 enemies of type 2.
				spawnTypes[i][j] = (byte) (tempType >> 4);
				spawnCounts[i][j] = (byte) (tempType & 15);
			}
			spawnLineOwners[i] = (byte) Collision.readShort(inputStream);
			if (spawnLineOwners[i] == -1)
			{
				// 8.8 fixed point: position 45 with mapHeight 11 is column 4, row 1, so fixedX =
				// 64 << 8 = 16384.
				GameScreen._player.fixedX = ((spawnPositions[i] / mapHeight) * 16) << 8;
				GameScreen._player.fixedY = ((spawnPositions[i] % mapHeight) * 16) << 8;
			}
		}

		short lineCount = Collision.readShort(inputStream);
		lineXs = new int[lineCount];
		lineCinemas = new byte[lineCount];
		short lineD;
		for (int i = 0; i < lineCount; i++)
		{
			lineD = Collision.readShort(inputStream);
			lineXs[i] = lineD * 16;
			lineD = Collision.readShort(inputStream);
			lineCinemas[i] = (byte) lineD;
		}
		currentLine = 0;
		lineX = lineXs[currentLine];
		scrollX = lineXs[currentLine];
		prevLineX = lineXs[currentLine];
		nextLineX = lineXs[currentLine + 1];

		int objCount = Collision.readInt(inputStream);
		short objId;
		int objX, objY;
		short objFrame;
		for (int i = 0; i < objCount; i++)
		{
			objId = Collision.readShort(inputStream);
			objX = Collision.readInt(inputStream);
			objY = Collision.readInt(inputStream);
			objFrame = Collision.readShort(inputStream);
			System.err.println(new StringBuffer().append("obj added:").append(GameScreen.spawnProjectile(objId, objX, objY, objFrame)).toString());
		}
		short switchCount = Collision.readShort(inputStream);
		byte so, to;
		for (int i = 0; i < switchCount; i++)
		{
			so = Collision.readByte(inputStream);
			to = Collision.readByte(inputStream);
			GameScreen._projectiles[so].targetIndex = to;
			GameScreen._projectiles[to].holdState = (byte) so;
		}
	}

	/**
	 * Off the grid, rows below -1 or from 11 are solid while row -1 and negative columns are open:
	 * (2, 11) is true, (-3, 5) and (2, -1) false.
	 */
	public static boolean isSolid(int x, int y)
	{
		if (x < 0 || y < 0 || y >= 11)
		{
			if (y < -1 || y >= 11)
				return true;
			return false;
		}
		if (collisionMap[x][y] >= 2)
			return true;
		return false;
	}

	public static boolean isSpecialTile(int x, int y)
	{
		if (x < 0 || y < 0 || y >= 11)
			return false;
		if (collisionMap[x][y] == 1)
			return true;
		return false;
	}

	/**
	 * The camera aims at x - 64 and y - 76, centring the 128 by 153 view that paint draws.
	 */
	public static void updateScroll(int x, int y)
	{
		int targetScroll = 0;
		targetScroll = x - 64;
		if (scrollX < targetScroll)
		{
			if (targetScroll > nextLineX - 128)
				targetScroll = nextLineX - 128;
		}
		else if (scrollX > targetScroll)
		{
			if (targetScroll < prevLineX && scrollX >= prevLineX)
				targetScroll = prevLineX;
		}

		// Half the gap per call eases in: scrollX 100 toward 140 goes to 120, 130, 135.
		int sx = (targetScroll - scrollX) / 2;
		if (scrollX < prevLineX && sx < 0)
		{
			sx = 0;
			scrollX = prevLineX;
		}
		scrollX += sx;
		if (Math.abs(scrollX - targetScroll) < 2)
			scrollFinished = true;

		targetScroll = y - 76;
		if (scrollY < targetScroll)
		{
			// 23 is the buffer height 176 minus the 153 px view.
			if (targetScroll > 23)
				targetScroll = 23;
		}
		else if (scrollY > targetScroll)
		{
			if (targetScroll < 0)
				targetScroll = 0;
		}
		int sy = (targetScroll - scrollY) / 2;
		scrollY += sy;
		if (scrollY > y - 76 && scrollY > 0)
			scrollY--;

		if (scrollX >= lineX && prevLineX != lineX)
			prevLineX = lineX;

		if (lineCinemas[currentLine] >= 0)
			if (scrollX >= lineX)
			{
				GameScreen.startCinematic(lineCinemas[currentLine]);
				lineCinemas[currentLine] = -1;
			}
		if (GameScreen._scriptIDX >= 0)
			return;
		boolean spawnLeft = false;
		for (int i = 0; i < spawnCount; i++)
		{
			// Pending means owned by the current line with the flag's top bit clear, or by the
			// next line with it set, and not yet spawned; a byte >> 7 is 0 or -1, also passed to
			// spawnEnemy.
			if ((!(spawnLineOwners[i] == currentLine && (spawnFlags[i] >> 7) == 0) && !(spawnLineOwners[i] == currentLine + 1 && !((spawnFlags[i] >> 7) == 0))) || spawnObjects[i] != -1)
				continue;
			spawnLeft = true;
			if (spawnLineOwners[i] == currentLine && scrollX < lineXs[currentLine])
				break;
			int j = 0;
			for (j = 0; j < spawnTypes[i].length; j++)
			{
				// At most one enemy per point per call, from the first type with a count left; the
				// extra 16 puts it on the tile's bottom edge.
				if (spawnCounts[i][j] <= 0)
					continue;

				int coordX = (spawnPositions[i] / mapHeight) * 16;
				int coordY = (spawnPositions[i] % mapHeight) * 16 + 16;

				byte type = spawnTypes[i][j];
				spawnCounts[i][j]--;


				int k = Math.abs(GameScreen._random.nextInt() % 3);
				// Variant 0 always on difficulty 0, otherwise about one call in three.
				if (GameScreen._difficulty == 0 || k == 0)
					spawnObjects[i] = (short) GameScreen.spawnEnemy(coordX, coordY, 0, type, (spawnFlags[i] >> 7));
				else
					spawnObjects[i] = (short) GameScreen.spawnEnemy(coordX, coordY, 1, type, (spawnFlags[i] >> 7));

				if (coordX > lineXs[currentLine] && coordX < lineXs[currentLine + 1])
					GameScreen.spawnProjectile(15, coordX, coordY, 0);
				break;
			}
			if (j == spawnTypes[i].length)
			{
				spawnLineOwners[i] = -1;
			}
		}
		if (!spawnLeft && !allSpawned && scrollX >= lineXs[currentLine])
		{
			allSpawned = true;
		}
		if (allSpawned && GameScreen._enemyCount == 0)
		{
			currentLine++;
			if (currentLine >= lineXs.length - 1)
			{
				GameScreen._levelNumber++;
				GameScreen.startCinematic(22);
				if (GameScreen._gameMode != 2)
				{
					GameScreen._saveData[13] = (byte) GameScreen._levelNumber;
					// Score as low then high byte: 1000 (0x3E8) stores 0xE8 and 0x03.
					GameScreen._saveData[14] = (byte) ((GameScreen._score << 8) >> 8);
					GameScreen._saveData[15] = (byte) (GameScreen._score >> 8);
					GameScreen.saveProgress();
					GameScreen.accessSaveStore(true);
				}
				// Past level 9 the game ends: state 10 for a high score, else the menu, with the
				// saved level reset to 0.
				if (GameScreen._levelNumber > 9)
				{
					if (GameScreen.isHighScore())
						GameScreen._state = 10;
					else
					{
						GameScreen._state = 2;
						GameScreen._this.loadMenuAssets();
						GameScreen.playSound(0);
						MenuScreen._currentPage = 0;
						MenuScreen._currentItem = 0;
					}
					GameScreen._saveData[13] = 0;
				}
				GameScreen.accessSaveStore(true);
				allSpawned = false;
				for (int i = 0; i < 10; i++)
					GameScreen._monster[i] = null;
				for (int i = 0; i < 60; i++)
					GameScreen._projectiles[i] = null;
				return;
			}
			else
			{
				prevLineX = lineX;
				lineX = lineXs[currentLine];
				nextLineX = lineXs[currentLine + 1];
				allSpawned = false;
			}
		}
	}

	/**
	 * Columns run from scrollX / 16 through 8 more, plus one when unaligned: scrollX 40 covers
	 * columns 2 to 10, filling all nine slots.
	 */
	public final void paint(Graphics g)
	{
		paintColumnEnd = (scrollX / 16) + 8;
		if (scrollX % 16 != 0)
			paintColumnEnd++;

		// the back buffer holds cacheSize tile columns used as a ring
		paintColumn = scrollX / 16;
		while (paintColumn < paintColumnEnd)
		{
			// A column goes to slot column % 9 and is drawn only when that slot holds another
			// column.
			if (tileCache[paintColumn % cacheSize] != paintColumn)
			{
				paintRow = 0;
				while (paintRow < 11)
				{
					bufferGraphics.drawImage(tiles[tileMap[paintColumn][paintRow]], (paintColumn % cacheSize) * 16, (paintRow) * 16, 0);
					paintRow++;
				}
				tileCache[paintColumn % cacheSize] = paintColumn;
			}
			paintColumn++;
		}
		paintColumnEnd = (scrollX % bufferWidth);

		try
		{
			// Under 16 one 128 px copy fits; otherwise the strip wraps. scrollX 200 gives offset
			// 56: 88 px from 56, then 40 px from 0 placed at 88.
			if (paintColumnEnd < 16)
				g.drawRegion(backBuffer, scrollX % 16, scrollY, 128, 153, Sprite.TRANS_NONE, 0, 0, 0);
			else
			{
				g.drawRegion(backBuffer, paintColumnEnd, scrollY, bufferWidth - paintColumnEnd, 153, Sprite.TRANS_NONE, 0, 0, 0);
				g.drawRegion(backBuffer, 0, scrollY, paintColumnEnd - 16, 153, Sprite.TRANS_NONE, bufferWidth - paintColumnEnd + 0, 0, 0);
			}
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer().append("exceptie paint bg ").toString());
		}
	}
}
