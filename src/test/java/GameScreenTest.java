/*
 * Drives GameScreen's static high-score table and save store directly. One check inserts a score
 * into a filled table through the private name-entry step. The other writes the save data, clears
 * it, and reads it back.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest
{
	@BeforeClass
	public static void host()
	{
		Host.start(null);
	}

	static int score(int rank)
	{
		// Rank r keeps its score with the low byte at 2r - 1 and the high byte at 2r, so rank 1 is
		// in bytes 1 and 2.
		return (GameScreen._saveData[rank * 2 - 1] & 0xFF) | (GameScreen._saveData[rank * 2] & 0xFF) << 8;
	}

	@Test
	public void aNewHighScoreEntersTheSortedTable() throws Exception
	{
		for (int rank = 1; rank <= 6; rank++)
		{
			// Seeds ranks 1 to 6 with the descending scores 600 down to 100.
			GameScreen._saveData[rank * 2 - 1] = (byte) (700 - rank * 100);
			GameScreen._saveData[rank * 2] = (byte) ((700 - rank * 100) >> 8);
		}
		GameScreen._score = 100;
		assertFalse(GameScreen.isHighScore());
		GameScreen._score = 350;
		assertTrue(GameScreen.isHighScore());

		GameScreen._nameLetters = new int[] { 1, 2, 3 };
		// With key bits 0x100 held, one name-entry step ends the entry: 350 is placed at rank 4,
		// 100 drops off the table, and the state becomes 11.
		GameScreen.keysDown = 0x100;
		Host.call(null, "updateEnterName");
		assertEquals(11, GameScreen._state);
		int[] expected = { 600, 500, 400, 350, 300, 200 };
		for (int rank = 1; rank <= 6; rank++)
			assertEquals(expected[rank - 1], score(rank));
		assertEquals(1, GameScreen._saveData[25]);
		assertEquals(3, GameScreen._saveData[27]);
		GameScreen._score = 200;
		// 200 now only equals the lowest entry, which is not enough to enter the table.
		assertFalse(GameScreen.isHighScore());
	}

	@Test
	public void theSaveStoreKeepsTheSavedData()
	{
		GameScreen._saveData[0] = 4;
		GameScreen._saveData[13] = 3;
		GameScreen._saveData[34] = 1;
		// true writes the save data and false reads it back; each call reports success.
		assertTrue(GameScreen.accessSaveStore(true));
		GameScreen._saveData[0] = 0;
		GameScreen._saveData[13] = 0;
		GameScreen._saveData[34] = 0;
		assertTrue(GameScreen.accessSaveStore(false));
		assertEquals(4, GameScreen._saveData[0]);
		assertEquals(3, GameScreen._saveData[13]);
		assertEquals(1, GameScreen._saveData[34]);
	}
}
