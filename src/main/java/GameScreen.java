/*
 * Runs a MIDP game as one full-screen canvas whose own thread loops: it polls keys, updates the
 * current screen, repaints, then sleeps to fill about 33 ms per frame. The integer _state picks
 * both the update method in run and the draw method in paint. Nearly all data are static fields
 * shared by the two sides, so an update sets flags such as _screenDrawn, _redraw or
 * _targetArgument that the next paint reads. In-game cutscenes come from a small opcode
 * interpreter, updateScript, that steps through the scripts table. Assets are loaded one step per
 * frame from libraries opened and closed across those steps, and scores, progress and flags live
 * in a 35-byte array kept in a record store.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas
  implements Runnable
{
  /**
   * Short text trace of the latest loading step, lifecycle event or sound failure; loadSound
   * appends to it, the other writers replace it.
   */
  public static String _lastStatus = "no error";
  /**
   * A value of 0 gives a maximum health of 15 in the HUD bar; any other value gives 10.
   */
  public static int _difficulty = 0;
  /**
   * Number of sounds now playing; playSound refuses to start another while it is 1 or more, and
   * the listener below lowers it. Both changes lock on the _soundPlayers array.
   */
  public static int _activeSounds = 0;
  /**
   * One listener is attached to every player that loadSound creates.
   */
  public PlayerListener _soundListener = new PlayerListener()
  {
    public final void playerUpdate(Player player, String status, Object data)
    {
      // Only end and stop events lower the count; a start or any other event leaves it unchanged.
      if ((status.equals("endOfMedia")) || (status.equals("stopped")) || (status.equals("stoppedAtTime")))
      {
        synchronized (GameScreen._soundPlayers)
        {
          GameScreen._activeSounds -= 1;
        }
      }
    }
  };

  /**
   * Seven sound slots: slot 0 holds the music loaded from resource 4 and survives unloadAssets,
   * slots 1 to 6 hold the level sounds from resources 22 to 27. The array also serves as the lock
   * for _activeSounds.
   */
  public static Player[] _soundPlayers = new Player[7];
  /**
   * Counts starts that threw in playSound.
   */
  public static int _soundFailures = 0;
  /**
   * While false, playSound returns at once; the sound prompt sets it.
   */
  public static boolean _soundEnabled = true;
  public static MenuScreen _menu;
  /**
   * Indexed by _levelNumber, which starts at 1, so entry 0 is an empty placeholder and the nine
   * levels use entries 1 to 9.
   */
  public static String[] _levelName = { "", "Pig Sty", "Meet the Axe Gang", "Blind Musicians", "Find the Beast", "Free the Beast", "Turn Sides", "Find Brother Sum", "Preparing", "The Vendetta" };
  /**
   * Seeded from the clock, so randomInt gives different sequences from run to run.
   */
  public static Random _random = new Random(System.currentTimeMillis());
  // 0: highest level reached, 1..12: six scores (little endian), 13: saved game flag,
  // 16..33: six names (3 letters each), 34: tutorial flag
  public static byte[] _saveData = new byte[35];
  /**
   * A value of 2 makes the level-finished opcode end the run with name entry or the menu instead
   * of loading another level.
   */
  public static int _gameMode;
  public static Image _dialogueMarker = null;
  public static Image _hudIcon = null;
  public static Image _loadIcon = null;
  /**
   * Step counter shared by updateLoading and updateLevelLoad; -1 means idle, and each loader
   * raises it before its switch, so the first call runs step 0.
   */
  public static short _loadStage = -1;
  /**
   * Set by the last stage of the first load; after that, the level loading screen shows the level
   * name and a progress bar instead of the load image.
   */
  public static boolean _loadComplete = false;
  /**
   * Raised in updateGame each time a monster flagged with kind -1 is removed.
   */
  public static short _monsterKills = 0;
  /**
   * Raised by every spawnEnemy call and shown as the enemy count on the level-finished screen.
   */
  public static short _monsterCount = 0;
  public static MapScene _map = new MapScene();
  public static GameScreen _this;
  public static int _levelNumber = 1;
  /**
   * Frame count behind every blink effect; run resets it to 0 when it reaches 10000.
   */
  public static long _tickCount = 0L;
  /**
   * Three letter codes from 0 to 29, drawn as the character 65 plus the code, so 0 shows as A.
   */
  public static int[] _nameLetters = new int[3];
  public static int nameCursor = 0;
  /**
   * Screen state: 0 ends run, 1 first load, 2 menu, 3 game, 4 level load, 10 name entry, 11 high
   * scores, 12 help menu, 13 about, 14 sound prompt, 15 exit prompt, 16 help page.
   */
  public static int _state = 1;
  /**
   * State at the start of the current frame, before its update ran; paint compares it with _state
   * to catch the frame where the menu handed over to the game.
   */
  public static int _prevState = -1;
  public static int _highScoresOffsetY = 0;
  /**
   * drawHud repaints the HUD strip only while this is true and clears it afterwards.
   */
  public static boolean _redraw = true;
  public static Image _hudImage = null;
  /**
   * Pixel x the camera follows; updateGame passes last frame's value to the scroll and then
   * reloads it from the player, while opcodes 8 and 16 load it from a projectile.
   */
  public static int _playerX = 0;
  public static int _score = 0;
  /**
   * Height in pixels of the cutscene bars; opcode 0 grows it by 2 a frame to 32 (88 in script 22),
   * opcodes 1 and 17 shrink it by 2 a frame back to 0.
   */
  public static int _cinemaCourtains = 0;
  /**
   * Read position inside scripts[_scriptIDX]; every opcode and argument read moves it forward.
   */
  public static int _scriptStateIDX = 0;
  /**
   * Row of scripts now running, or -1 when no cutscene runs; both updates and paint branch on it.
   */
  public static int _scriptIDX = -1;
  /**
   * Opcode now executing.
   */
  public static int _scriptMSGIDX = 0;
  /**
   * Opcode that last ran its first-frame setup; while it differs from _scriptMSGIDX the handler
   * does setup and returns, so setting it to -1 makes the next opcode start fresh.
   */
  public static int _lastScriptMSGIDX = -1;
  /**
   * What to show: 0 to 9999 is a string index, 10000 the lives screen, 10001 level finished, 10002
   * game finished, 10003 a bare Continue label, -1 nothing.
   */
  public static int _targetArgument = -1;
  /**
   * Where the dialogue marker goes: 1 above the player, 2 above the monster at _targetIDX, 0 no
   * marker.
   */
  public static int _targetKind = 1;
  /**
   * Scratch value with two meanings: opcodes 2 and 3 store a fixed-point destination x here, while
   * opcodes 8 and 16 read it as a projectile slot index.
   */
  public static int _currentTargetIDX;
  /**
   * Monster slot the script acts on, -1 for none; opcode 7 sets it to the slot it spawns into.
   */
  public static int _targetIDX = -1;
  /**
   * Copy of the last spawned slot, which opcode 13 restores after opcode 10 cleared _targetIDX.
   */
  public static int _lastTargetIDX = -1;
  /**
   * Fade-in size; the level loader sets it to 8 and each game paint lowers it by 1.
   */
  public static int _cinemaFadeIn = 0;
  public static boolean _fadeInActive = false;
  /**
   * Frames left for a timed effect; when it reaches zero the run loop flags every type-20
   * projectile for removal and resets each monster's linkedIndex to -1.
   */
  public static int _effectCountdown = 0;
  /**
   * Each row is a cutscene: opcodes, some followed by arguments, always opening with 0 (bars in)
   * and ending with 1 (bars out). Row 1, {0, 6, 34, 1}, shows string 34 without a marker until key
   * 0x10. Row 0 spawns a monster at tile (12, 10) with mode 0 and kind 2 (opcode 7), walks it 4
   * tiles left (3, -4), then shows strings 31 to 33 with the marker above the player (11) or the
   * monster (12).
   */
  public static short[][] scripts = { { 0, 7, 12, 10, 0, 2, 3, -4, 11, 31, 12, 32, 11, 33, 1 }, { 0, 6, 34, 1 },
      { 0, 7, 12, 10, 0, 4, 3, -3, 11, 36, 2, 3, 12, 35, 3, 5, 10, 1 }, { 0, 11, 37, 1 },
      { 0, 7, 12, 6, 0, 4, 3, -4, 12, 38, 2, 2, 11, 39, 12, 40, 3, 3, 10, 1 },
      { 0, 7, 12, 10, 0, 4, 3, -3, 12, 41, 12, 42, 3, 3, 10, 1 }, { 0, 6, 43, 6, 44, 1 },
      { 0, 7, 106, 10, 0, 4, 3, -3, 12, 45, 3, 3, 10, 1 }, { 0, 7, 118, 10, 0, 5, 2, 3, 11, 46, 3, 2, 10, 1 },
      { 0, 2, 1, 11, 47, 1 }, { 0, 2, 13, 7, 107, 10, 5, 5, 11, 48, 3, -4, 12, 49, 1 }, { 0, 2, 1, 11, 50, 11, 51, 1 },
      { 0, 7, 100, 10, 4, 4, 3, -4, 12, 52, 2, 2, 11, 53, 1 }, { 0, 2, 2, 11, 54, 11, 55, 1 },
      { 0, 7, 99, 10, 5, 5, 2, 3, 11, 48, 3, -4, 12, 49, 1 }, { 0, 1 }, { 0, 7, 100, 10, 6, 6, 11, 56, 1 },
      { 0, 13, 6, 57, 10, 1 }, { 0, 1 }, { 0, 1 }, { 0, 16, 1 }, { 0, 9, 1 }, { 0, 14, 1 }, { 0, 6, 58, 6, 59, 15, 1 },
      { 0, 6, 74, 1 }, { 0, 6, 75, 1 }, { 0, 6, 76, 1 }, { 0, 6, 77, 1 } };
  /**
   * Makes a second call to run return at once.
   */
  public static boolean _started = false;
  public static boolean _firstFrame = true;
  /**
   * While true, run skips updates and repaints but keeps looping.
   */
  public static boolean _paused = false;
  /**
   * Shared loop index for spawn searches and removal sweeps; after a successful spawn it holds the
   * slot that was filled.
   */
  public static int _currentIdx;
  public static BitmapFont _bigFont = new BitmapFont();
  public static BitmapFont _smallFont = new BitmapFont();
  public static SpriteManager _spriteManagerPlayer = new SpriteManager();
  public static SpriteManager _spriteManagerProjectiles = new SpriteManager();
  public static SpriteManager _spriteManagerMonster = new SpriteManager();
  public static Player2 _player = new Player2();
  /**
   * Fixed pools, 10 monsters and 60 projectiles; a null entry is a free slot.
   */
  public static Enemy2[] _monster = new Enemy2[10];
  public static Enemy[] _projectiles = new Enemy[60];
  /**
   * Live monster count, raised by spawnEnemy and lowered in the removal sweep.
   */
  public static int _enemyCount = 0;
  /**
   * Help menu cursor: 0 controls, 1 tips, 2 back; it also picks the page drawInstructionsPage
   * shows.
   */
  public static int _helpSelection = 0;
  /**
   * Last scroll line of the controls text; 0 means it has not been measured, so the next draw
   * measures it.
   */
  public static int _controlsScrollMax = 0;
  public static int _controlsScroll = 0;
  public static int _tipsScrollMax = 0;
  public static int _tipsScroll = 0;
  /**
   * Tips page 0 to 3; page p takes its title from string 64 + p and its body from string 68 + p.
   */
  public static int _tipsPage = 0;
  public static boolean _tipsMeasured = false;
  public static int _frameCounter = 0;
  public static long _lastFpsTime = 0L;
  public static long nowMillis = 0L;
  public static int _fps = 0;
  public static int _fpsIndex = 0;
  /**
   * Ring buffer of 30 fps samples written at _fpsIndex; the level loader refills it with 15 so a
   * new level starts from a steady average.
   */
  public static int[] _fpsHistory = new int[30];
  public static int _averageFps = 0;
  /**
   * Stops paint from running again while a paint is in progress.
   */
  public static boolean _painting = false;
  /**
   * Graphics of the current paint; the draw helpers use it and work only while paint runs.
   */
  public static Graphics _graphicContext = null;
  /**
   * While true, screens that are drawn once keep their earlier pixels; key handlers clear it to
   * force the next full draw.
   */
  public static boolean _screenDrawn = false;
  public boolean assetsLoaded = false;
  /**
   * drawHud compares its Graphics with this one: a match puts the HUD in the top 23 rows, anything
   * else in rows 153 to 176.
   */
  public static Graphics _hudGraphics = null;
  /**
   * Loaded from save byte 34 and turns on the level 1 hints.
   */
  public boolean _tutorialEnabled = true;
  /**
   * Only one hint runs at a time; dismissing a text message clears it.
   */
  public boolean _hintActive = false;
  public boolean _hint1Pending = true;
  public boolean _hint2Pending = true;
  public boolean _hint3Pending = true;
  /**
   * While above zero, pollInput discards input and counts down.
   */
  public static int skipFrames = 0;
  /**
   * Bits newly pressed at the last poll; keysUp holds bits newly released, keysRaw the live bits
   * set by key events, keysStates the raw bits seen at the previous poll.
   */
  public static int keysDown = 0;
  public static int keysUp = 0;
  public static int keysRaw = 0;
  public static int keysStates = 0;
  /**
   * Raw string table bytes, held only while loadStrings runs.
   */
  public byte[] _stringData;
  public String[] _strings;

  /**
   * Creates the MIDI player for a slot only once; a filled slot is left as is, so slot 0 loaded at
   * start is reused when loadMenuAssets asks again.
   */
  private void loadSound(int resourceId, int slot)
  {
    try
    {
      if (_soundPlayers[slot] != null) return;

      InputStream inputStream = Collision.getStream(resourceId);
      _soundPlayers[slot] = Manager.createPlayer(inputStream, "audio/midi");
      // Prefetching acquires the player's resources now, which cuts the delay when playSound
      // starts it.
      _soundPlayers[slot].prefetch();
      _soundPlayers[slot].addPlayerListener(this._soundListener);
      // The library resource is released once the player exists.
      Collision.freeResource(resourceId);
    }
    catch (Exception ex)
    {
      System.out.println(new StringBuffer().append("createPlayer ").append(slot).append(": ").append(ex.toString()).toString());
      // On failure the slot stays null, so later playSound calls for it do nothing.
      _lastStatus = new StringBuffer().append(_lastStatus).append("#").append(slot).append(":").toString();
    }
  }

  /**
   * Starts slot id unless sound is off, the slot is empty or any sound is still playing; a sound
   * asked for during another is dropped, not queued. The id must be 0 to 6.
   */
  public static void playSound(int id)
  {
    if (!_soundEnabled) return;

    if (_soundPlayers[id] == null) return;

    if (_activeSounds >= 1) return;

    try
    {
      _soundPlayers[id].start();
      // The count rises only after start returns without an exception.
      synchronized (_soundPlayers)
      {
        _activeSounds += 1;
      }
    }
    catch (Exception ex)
    {
      // A failed start leaves the count unchanged and raises _soundFailures instead.
      _lastStatus = new StringBuffer().append(ex.getMessage()).append("#").append(id).toString();
      _soundFailures += 1;
      System.out.println(new StringBuffer().append("PLAY SOUND EXCEPTION ").append(ex.toString()).toString());
    }
  }

  public static void stopAllSounds()
  {
    // Stopping a playing player fires its stop event, so the listener lowers _activeSounds for
    // each one that was playing.
    for (int i = 0; i < 7; i++)
      stopSound(i);
  }

  private static void stopSound(int id)
  {
    if (_soundPlayers[id] == null) return;
    try
    {
      // An exception here is only noted in _lastStatus.
      _soundPlayers[id].stop();
    }
    catch (Exception ex)
    {
      _lastStatus = new StringBuffer().append("stop").append(id).toString();
    }
  }

  /**
   * Gives 0 to range - 1 for a positive range: the remainder of a negative int is negative, so
   * Math.abs folds it back, as -17 % 5 = -2 becomes 2. A range of 0 throws ArithmeticException.
   */
  public static int randomInt(int range)
  {
    return Math.abs(_random.nextInt() % range);
  }

  /**
   * Ranks run 1 to 6; rank r uses bytes 2r - 1 (low) and 2r (high). Bytes 44 and 1 give 1 << 8 |
   * 44 = 300. Java bytes are signed, so a stored 200 reads as -56 and gets 256 added back.
   */
  private static int getHighScore(int rank)
  {
    int i = (rank - 1) * 2 + 1;
    int low = _saveData[i];
    int high = _saveData[(i + 1)];
    if (low < 0) low += 256;
    if (high < 0) high += 256;
    return high << 8 | low;
  }

  /**
   * Swaps both score bytes and the three name bytes of two ranks; ranks 2 and 5 swap bytes 3, 4
   * with 9, 10 and names 19 to 21 with 28 to 30.
   */
  private static void swapHighScores(int rank1, int rank2)
  {
    int i = (rank1 - 1) * 2 + 1;
    int j = (rank1 - 1) * 2 + 1 + 1;
    int k = (rank2 - 1) * 2 + 1;
    int m = (rank2 - 1) * 2 + 1 + 1;

    byte b = _saveData[i];
    _saveData[i] = _saveData[k]; _saveData[k] = b;
    b = _saveData[j]; _saveData[j] = _saveData[m]; _saveData[m] = b;

    i = (rank1 - 1) * 3 + 16;
    j = (rank2 - 1) * 3 + 16;

    for (int n = 0; n < 3; n++)
    {
      b = _saveData[(i + n)];
      _saveData[(i + n)] = _saveData[(j + n)];
      _saveData[(j + n)] = b;
    }
  }

  /**
   * Compares each position 1 to 5 with every later one and swaps when the later score is greater
   * or equal, leaving scores in descending order; since ties swap too, equal scores can trade
   * places.
   */
  private static void sortHighScores()
  {
    for (int i = 1; i <= 5; i++)
      for (int j = i + 1; j <= 6; j++)
        if (getHighScore(i) <= getHighScore(j))
          swapHighScores(i, j);
  }

  /**
   * Only a score strictly above the sixth entry counts; an equal score does not.
   */
  public static boolean isHighScore()
  {
    // compares against the sixth (lowest) entry
    if ((_saveData[11] & 0xFF) + ((_saveData[12] & 0xFF) << 8) < _score) {
      return true;
    }
    return false;
  }

  /**
   * Keeps only the low 16 bits of the score: 300 stores 44 in byte 11 and 1 in byte 12, and a
   * score above 65535 wraps.
   */
  private static void saveHighScore(int score)
  {
    // the new entry replaces the sixth slot, then the table is re-sorted
    _saveData[11] = (byte)(score << 8 >> 8);
    _saveData[12] = (byte)(score >> 8);
    // The entered name overwrites the sixth name at bytes 31 to 33, so score and name stay
    // together through the sort.
    for (int i = 0; i < 3; i++)
      _saveData[(31 + i)] = (byte)_nameLetters[i];
    // updateEnterName sets state 11 right after this call, so the score table follows.
    _state = 10;

    sortHighScores();
  }

  /**
   * Fills the first free slot of the 60 and returns its index, or -1 when every slot is taken,
   * which callers must check.
   */
  public static int spawnProjectile(int type, int posX, int posY, int frame)
  {
    _currentIdx = 0;
    while (_currentIdx < 60)
    {
      if (_projectiles[_currentIdx] == null) {
        _projectiles[_currentIdx] = new Enemy(type, posX, posY, _spriteManagerProjectiles, frame);
        return _currentIdx;
      }
      _currentIdx += 1;
    }
    return -1;
  }

  /**
   * Same first-free search over the 10 monster slots; a spawn raises both the live count and the
   * total spawned.
   */
  public static int spawnEnemy(int posX, int posY, int mode, int kind, int direction)
  {
    _currentIdx = 0;
    while (_currentIdx < 10)
    {
      if (_monster[_currentIdx] == null) {
        _monster[_currentIdx] = new Enemy2(posX, posY, mode, kind, direction);
        _enemyCount += 1;
        _monsterCount = (short)(_monsterCount + 1);
        return _currentIdx;
      }
      _currentIdx += 1;
    }
    return -1;
  }

  /**
   * Draws the page only once per clear of _screenDrawn; the key handlers clear it after a scroll
   * or page change.
   */
  private void drawInstructionsPage()
  {
    if (_screenDrawn) {
      return;
    }
    _screenDrawn = true;

    _graphicContext.setColor(0);
    _graphicContext.setClip(0, 0, 128, 176);
    _graphicContext.fillRect(0, 0, 128, 176);

    if (MenuScreen._logo != null)
      _graphicContext.drawImage(MenuScreen._logo, (128 - MenuScreen._logo.getWidth()) / 2, 0, 0);
    switch (_helpSelection)
    {
    case 0:
      _bigFont.drawString(_graphicContext, 64, 40, getString(62), 1);

      int i = 0;

      // The text is measured once; lines beyond the 9 that fit become scrollable, so 25 wrapped
      // lines give a maximum scroll of 16.
      if (_controlsScrollMax == 0)
      {
        String str1 = getString(63);
        _controlsScrollMax = _smallFont.countWrappedLines(str1, 118, " ", '\\') - 9;
        _smallFont.splitIntoLines(str1, 118, " ", '\\');
      }

      // Draws 10-pixel lines from line _controlsScroll within a 90-pixel-high area.
      _smallFont.drawPage(_graphicContext, 7, 62, 0, 10, _controlsScroll, 90);

      _graphicContext.setColor(9517078);
      _graphicContext.setClip(0, 0, 128, 176);

      // Up marker: six lines widening from a point at y 40, shown only when there are lines above.
      if (_controlsScroll > 0)
      {
        for (i = 0; i < 6; i++) {
          _graphicContext.drawLine(119 + i, 40 + i, 119 - i, 40 + i);
        }
      }

      // Down marker points down at y 160 and shows only while more lines lie below.
      if (_controlsScroll < _controlsScrollMax)
      {
        for (i = 0; i < 6; i++) {
          _graphicContext.drawLine(119 + i, 160 - i, 119 - i, 160 - i);
        }
      }

      break;
    case 1:
      _bigFont.textEndY = 0;
      _bigFont.drawWrappedText(_graphicContext, getString(64 + _tipsPage), 64, 40, 1, 108, 15, " ");

      // Space left for the body under the wrapped title; with textEndY 60 it is 176 - 55 - 26 = 95
      // pixels, room for 9 lines.
      int visibleHeight = 176 - (_bigFont.textEndY - 5) - 26;

      int j = _bigFont.textEndY;

      // Measured once per page; updateInstructionsPage clears the flag when the page changes.
      if (!_tipsMeasured)
      {
        String str2 = getString(68 + _tipsPage);
        _tipsScrollMax = _smallFont.countWrappedLines(str2, 108, " ", '\\') - visibleHeight / 10;
        _smallFont.splitIntoLines(str2, 108, " ", '\\');
        _tipsMeasured = true;
      }

      _smallFont.drawPage(_graphicContext, 7, 10 + j - 5, 0, 10, _tipsScroll, visibleHeight);

      _graphicContext.setColor(9517078);
      _graphicContext.setClip(0, 0, 128, 176);

      if (_tipsScroll > 0)
      {
        for (i = 0; i < 6; i++) {
          _graphicContext.drawLine(119 + i, 40 + i, 119 - i, 40 + i);
        }
      }

      if (_tipsScroll < _tipsScrollMax)
      {
        for (i = 0; i < 6; i++) {
          _graphicContext.drawLine(119 + i, 160 - i, 119 - i, 160 - i);
        }
      }
      break;
    default:
      break;
    }

    _graphicContext.setClip(0, 0, 128, 176);
    _bigFont.drawString(_graphicContext, 64, 160, getString(30), 1);
  }

  /**
   * Draws three items 20 pixels apart from y 70, with the cursor image at the selected row.
   */
  private static void drawInstructionsMenu()
  {
    if (_screenDrawn) {
      return;
    }
    _screenDrawn = true;

    _graphicContext.setClip(0, 0, 128, 176);
    _graphicContext.setColor(0);
    _graphicContext.fillRect(0, 0, 128, 176);

    if (MenuScreen._logo != null)
      _graphicContext.drawImage(MenuScreen._logo, (128 - MenuScreen._logo.getWidth()) / 2, 0, 0);
    _bigFont.drawString(_graphicContext, 64, 70, "Controls", 1);
    _bigFont.drawString(_graphicContext, 64, 90, " Tips n' Tricks", 1);
    _bigFont.drawString(_graphicContext, 64, 110, "Back", 1);
    _graphicContext.setClip(0, 0, 128, 176);
    if (_menu._cursorImage != null)
      _graphicContext.drawImage(_menu._cursorImage, 0, 70 + _helpSelection * 20, 0);
  }

  /**
   * The NO label sits left and YES right, matching keys 0x8 and 0x10 in updateEnableSounds.
   */
  private static void drawEnableSounds()
  {
    _graphicContext.setColor(0);
    _graphicContext.fillRect(0, 0, 128, 176);

    _smallFont.drawString(_graphicContext, 64, 88, "Enable sounds?", 1);

    _smallFont.drawString(_graphicContext, 0, 164, "NO", 0);

    _smallFont.drawString(_graphicContext, 128, 164, "YES", 2);
  }

  /**
   * Labels match updateConfirmExit: 0x8 is NO, 0x10 is YES.
   */
  private static void drawConfirmExit()
  {
    _graphicContext.setColor(0);
    _graphicContext.fillRect(0, 0, 128, 176);
    _smallFont.drawWrappedText(_graphicContext, "Are you sure you want to exit?", 64, 88, 1, 118, _smallFont.lineHeight + 3, " .?");

    _smallFont.drawString(_graphicContext, 0, 164, "NO", 0);

    _smallFont.drawString(_graphicContext, 128, 164, "YES", 2);
  }

  private void drawAbout()
  {
    _graphicContext.setColor(0);
    _graphicContext.fillRect(0, 0, 128, 176);
    _graphicContext.drawImage(MenuScreen._logo, (128 - MenuScreen._logo.getWidth()) / 2, 0, 0);
    // The version line sits just under the logo and the wrapped about text 10 pixels below it.
    int top = MenuScreen._logo.getHeight() + 2;
    _smallFont.drawWrappedText(_graphicContext, getString(60), 64, top + 10, 1, 118, _smallFont.lineHeight + 2, " .!?");
    String appProperty = CMIDlet.instance.getAppProperty("MIDlet-Version");
    _smallFont.drawString(_graphicContext, 64, top, new StringBuffer().append("Ver: ").append(appProperty).toString(), 1);
    // The prompt blinks: 15 ticks shown, 15 hidden.
    if (_tickCount / 15L % 2L == 0L)
      _bigFont.drawString(_graphicContext, 64, 158, getString(30), 1);
  }

  public GameScreen()
  {
    // Passing false keeps keyPressed and keyReleased events coming, which the input code needs;
    // the static _this lets static helpers reach the instance.
    super(false);
    setFullScreenMode(true);
    _this = this;
  }

  /**
   * Runs the whole game on one thread until _state becomes 0, then saves and exits.
   */
  public final void run()
  {
    if (_started) return;
    _started = true;

    while (_state != 0)
    {
      Thread.yield();

      if (_paused) {
        continue;
      }
      _tickCount += 1L;

      // Input is sampled once per frame before the update, so every handler sees the same
      // keysDown.
      pollInput();

      if (_tickCount >= 10000L)
        _tickCount = 0L;
      long frameStart = System.currentTimeMillis();
      // Saved before the update so paint can tell which state the frame began in.
      _prevState = _state;
      switch (_state)
      {
      case 1:
        updateLoading();
        break;
      case 2:
        updateMenuInput();
        break;
      case 3:
        updateGame();
        // The script step runs after the game update of the same frame.
        if (_scriptIDX >= 0)
          updateScript();
        if (_effectCountdown > 0)
        {
          _effectCountdown -= 1;
          if (_effectCountdown <= 0)
          {
            for (int i = 0; i < 60; i++)
            {
              if ((_projectiles[i] != null) && (_projectiles[i].type == 20))
                _projectiles[i].type = -1;
            }
            for (int i = 0; i < 10; i++)
            {
              if (_monster[i] != null)
                _monster[i].linkedIndex = -1;
            }
          }
        }
        break;
      case 4:
        updateLevelLoad();
        break;
      case 10:
        updateEnterName();
        break;
      case 11:
        updateHighScores();
        break;
      case 12:
        updateInstructionsMenu();
        break;
      case 13:
        updateAbout();
        break;
      case 14:
        updateEnableSounds();
        break;
      case 15:
        updateConfirmExit();
        break;
      case 16:
        updateInstructionsPage();
        break;
      default:
        break;
      }

      _frameCounter += 1;

      nowMillis = System.currentTimeMillis();

      // frame rate averaged over the last 30 two-second samples
      if (nowMillis - _lastFpsTime > 2000L) {
        // Frames counted over just over two seconds, halved: 64 frames give 32.
        _fps = (_frameCounter / 2);

        // Samples below 10 are stored as 10, so the average never falls below 10.
        if (_fps < 10)
          _fpsHistory[_fpsIndex] = 10;
        else {
          _fpsHistory[_fpsIndex] = _fps;
        }
        _fpsIndex += 1;
        if (_fpsIndex == 30)
          _fpsIndex = 0;
        _averageFps = 0;
        for (int i = 0; i < 30; i++)
          _averageFps += _fpsHistory[i];
        _averageFps /= 30;
        _frameCounter = 0;
        _lastFpsTime = nowMillis;
      }

      // repaint only queues a paint; the yield that follows lets the UI thread run it.
      repaint();

      Thread.yield();

      // Sleeps out the rest of 33 ms: a frame that took 20 ms sleeps 13; a slower one does not
      // sleep.
      int elapsed = (int)(System.currentTimeMillis() - frameStart);
      if (elapsed < 33)
        try {
          Thread.sleep(33 - elapsed);
        }
        catch (Exception ex) {
        }
    }
    // Reached when _state is 0: progress is stored, the save data written, sounds stopped and the
    // MIDlet destroyed.
    saveProgress();
    accessSaveStore(true);
    stopAllSounds();
    try
    {
      CMIDlet.instance.destroyApp(true);
    } catch (Exception ex) {
    }
  }

  /**
   * 0x40 raises and 0x2 lowers the letter under the cursor, 0x20 and 0x4 move the cursor, and
   * 0x100 saves the score and shows the table.
   */
  private static void updateEnterName()
  {
    if ((keysDown & 0x40) != 0) {
      _nameLetters[nameCursor] += 1;
    }
    if ((keysDown & 0x2) != 0) {
      _nameLetters[nameCursor] -= 1;
    }
    if ((keysDown & 0x20) != 0) {
      nameCursor += 1;
    }
    if ((keysDown & 0x4) != 0) {
      nameCursor -= 1;
    }
    if ((keysDown & 0x100) != 0)
    {
      saveHighScore(_score);
      MenuScreen._highScoreEntered = 1;
      _state = 11;
    }

    // The cursor wraps across the three letters.
    if (nameCursor == 3) {
      nameCursor = 0;
    }
    if (nameCursor < 0) {
      nameCursor = 2;
    }

    // Letters wrap within 0 to 29: 29 raised becomes 30, which resets to 0.
    if (_nameLetters[nameCursor] < 0) {
      _nameLetters[nameCursor] = 29;
    }
    if (_nameLetters[nameCursor] == 30)
      _nameLetters[nameCursor] = 0;
  }

  /**
   * The highest level reached only ever grows.
   */
  public static void saveProgress()
  {
    if (_levelNumber > _saveData[0])
      _saveData[0] = (byte)_levelNumber;
  }

  /**
   * Resets the menu's transition and slide before the state switch, so the new screen starts
   * unanimated.
   */
  private void selectMenuState(int state)
  {
    _menu._transitioning = false;
    MenuScreen._slideFrame = 0;

    _state = state;
  }

  /**
   * Draws the screen for _state, offset 2 pixels right so the 128-pixel area is centred, then
   * blacks the 2-pixel columns on each side.
   */
  public final void paint(Graphics graphics)
  {
    if (_painting) {
      return;
    }
    _painting = true;
    _graphicContext = graphics;
    _graphicContext.translate(2, 0);

    // On the frame the menu handed over to the game, the whole area is cleared first.
    if ((_prevState == 2) && (_state == 3))
    {
      _graphicContext.setColor(0);
      _graphicContext.setClip(0, 0, 128, 176);
      _graphicContext.fillRect(0, 0, 128, 176);
    }

    switch (_state)
    {
    case 1:
      drawLoadingScreen();
      break;
    case 2:
      drawMenu();
      break;
    case 3:
      // The bottom bar stops at 23 pixels, the HUD height, except in script 22, where both bars
      // grow to 88 and cover the screen.
      int bottomCourtains = ((_cinemaCourtains > 23) && (_scriptIDX != 22) && (_scriptIDX != -1)) ? 23 : _cinemaCourtains;
      System.out.println(new StringBuffer().append("_cinemaCourtains ").append(_cinemaCourtains).toString());
      System.out.println(new StringBuffer().append("bottomCourtains ").append(bottomCourtains).toString());
      System.out.println(new StringBuffer().append("_currentScriptIDX ").append(_scriptIDX).toString());
      drawGame();
      drawHud(_graphicContext, 23);

      // With _screenDrawn true the bars and message text stay from an earlier paint, since
      // drawGame then clips below the top bar.
      if (_scriptIDX >= 0)
      {
        if (!_screenDrawn)
          _graphicContext.setClip(0, 0, 128, 176);
        _graphicContext.setColor(0);
        if (!_screenDrawn)
        {
          // Script 20 leaves the top open.
          if (_scriptIDX != 20)
            _graphicContext.fillRect(0, 0, 128, _cinemaCourtains + 5);
          _graphicContext.fillRect(0, 176 - bottomCourtains, 128, bottomCourtains);
        }

        // Skip and Menu labels appear once the bars are fully open and no special screen is up;
        // scripts 20 to 22 and 24 and over don't show them.
        if ((_targetArgument != 10000) && (_targetArgument != 10001) && (_targetArgument != 10002) && (_cinemaCourtains >= 32) && (_scriptIDX != 20) && (_scriptIDX != 21) && (_scriptIDX != 22) && (_scriptIDX < 24))
        {
          _graphicContext.setColor(0);
          _graphicContext.fillRect(0, 165, 128, 11);
          _bigFont.drawString(_graphicContext, 0, 165, "Skip", 0);
          _bigFont.drawString(_graphicContext, 128, 165, "Menu", 2);
        }

        if ((_targetArgument >= 0) && (_targetArgument < 10000) && (_cinemaCourtains >= 32))
        {
          if (_targetKind == 1)
            _graphicContext.drawImage(_dialogueMarker, _player.sprite.posX - MapScene.scrollX, _player.sprite.posY - 88, 0);
          else if ((_targetKind == 2) && (_targetIDX >= 0))
            _graphicContext.drawImage(_dialogueMarker, _monster[_targetIDX].sprite.posX - MapScene.scrollX - 12, _monster[_targetIDX].sprite.posY - 88, 0);

          if (!_screenDrawn)
          {
            _screenDrawn = true;
            // The message wraps across the full width starting in the top bar.
            _smallFont.drawWrappedText(_graphicContext, getString(_targetArgument), 64, 1, 1, 128, _smallFont.lineHeight + 2, "");
          }

          _graphicContext.setColor(0);
          _graphicContext.fillRect(0, 165, 128, 11);
          // The Skip label is left out for scripts whose skip key does nothing.
          if ((_scriptIDX != 16) && (_scriptIDX != 20) && (_scriptIDX != 21) && (_scriptIDX != 22) && (_scriptIDX < 24))
            _bigFont.drawString(_graphicContext, 0, 165, "Skip", 0);
          _bigFont.drawString(_graphicContext, 128, 165, "Continue", 2);
        }
        else
        {
          if (_targetArgument == 10000)
          {
            String str = " lives remaining";
            if (Player2.lives == 1)
              str = " life remaining";
            _bigFont.drawString(_graphicContext, 64, 1, new StringBuffer().append(Player2.lives).append(str).toString(), 1);
            _bigFont.drawString(_graphicContext, 0, 165, "menu", 0);
            // With no lives left only menu is offered, and save byte 13 is cleared, which disables
            // menu item 10.
            if (Player2.lives > 0)
              _bigFont.drawString(_graphicContext, 128, 165, "restart", 2);
            else
              _saveData[13] = 0;
          }
          else if (_targetArgument == 10001)
          {
            if (MenuScreen._logo != null)
              _graphicContext.drawImage(MenuScreen._logo, (128 - MenuScreen._logo.getWidth()) / 2, 5, 0);
            _bigFont.drawString(_graphicContext, 64, 33, "level finished !", 1);
            _bigFont.drawString(_graphicContext, 64, 76, new StringBuffer().append("enemies: ").append(Integer.toString(_monsterCount)).toString(), 1);
            _bigFont.drawString(_graphicContext, 64, 88, new StringBuffer().append("score: ").append(Integer.toString(_score)).toString(), 1);
            _bigFont.drawString(_graphicContext, 128, 165, "continue", 2);
          }

          // The game-finished screen blanks the whole area before drawing its text.
          if (_targetArgument == 10002)
          {
            _graphicContext.setColor(0);
            _graphicContext.setClip(0, 0, 128, 176);
            _graphicContext.fillRect(0, 0, 128, 176);

            if (MenuScreen._logo != null)
              _graphicContext.drawImage(MenuScreen._logo, (128 - MenuScreen._logo.getWidth()) / 2, 5, 0);
            _bigFont.drawString(_graphicContext, 64, 33, "CONGRATULATION !", 1);
            _bigFont.drawString(_graphicContext, 64, 76, "GAME FINISHED", 1);
            _bigFont.drawString(_graphicContext, 64, 88, new StringBuffer().append("SCORE: ").append(Integer.toString(_score)).toString(), 1);

            _bigFont.drawString(_graphicContext, 128, 165, "CONTINUE", 2);
          }

          if (_targetArgument == 10003)
            _bigFont.drawString(_graphicContext, 128, 165, "Continue", 2);
        }
      }

      // shrinking black squares revealing the level
      if (_fadeInActive)
      {
        // Each paint lowers the size by 1, so squares of side 2 × size centred every 16 pixels
        // shrink: 7 gives 14-pixel squares that nearly meet, and at 0 the effect stops.
        _cinemaFadeIn -= 1;
        if (_cinemaFadeIn <= 0)
          _fadeInActive = false;
        _graphicContext.setColor(0);
        for (int i = 0; i < 8; i++)
        {
          for (int j = 0; j < 9; j++)
            _graphicContext.fillRect(i * 2 * 8 - _cinemaFadeIn, j * 2 * 8 - _cinemaFadeIn, 2 * _cinemaFadeIn, 2 * _cinemaFadeIn);
        }
      }
      break;
    case 4:
      drawLevelLoading();
      break;
    case 10:
      drawEnterName();
      break;
    case 11:
      drawHighScores();
      break;
    case 12:
      drawInstructionsMenu();
      break;
    case 13:
      drawAbout();
      break;
    case 14:
      drawEnableSounds();
      break;
    case 15:
      drawConfirmExit();
      break;
    case 16:
      drawInstructionsPage();
      break;
    default:
      break;
    }

    _painting = false;
    if ((_firstFrame) && (_tickCount > 1L))
      _firstFrame = false;
    // Undoes the offset before painting the side columns at x 0 and x 130.
    _graphicContext.translate(-2, 0);
    _graphicContext.setColor(0);
    _graphicContext.fillRect(0, 0, 2, 176);
    _graphicContext.fillRect(130, 0, 2, 176);
  }

  /**
   * 0x8 answers NO, turning sound off and toggling menu options 6 and 26; 0x10 answers YES and
   * plays slot 0. Both go to the menu.
   */
  private static void updateEnableSounds()
  {
    if ((keysDown & 0x8) != 0)
    {
      _state = 2;

      _menu.toggleOption(6);
      _menu.toggleOption(26);
      _soundEnabled = false;
    }

    if ((keysDown & 0x10) != 0)
    {
      _state = 2;
      playSound(0);
      _soundEnabled = true;
    }
  }

  /**
   * YES sets state 0, which ends the run loop, so the game saves and exits.
   */
  private static void updateConfirmExit()
  {
    if ((keysDown & 0x8) != 0)
    {
      _state = 2;
    }

    if ((keysDown & 0x10) != 0)
    {
      _state = 0;
    }
  }

  /**
   * Handles at most one of fire, 0x40 and 0x2 per frame, since each branch returns or is last.
   */
  private static void updateInstructionsPage()
  {
    if ((keysDown & 0x100) != 0)
    {
      switch (_helpSelection)
      {
      case 0:
        _state = 12;
        break;
      case 1:
        // Fire moves to the next tips page with scrolling reset; after page 3 it wraps to 0 and
        // returns to the help menu.
        if (_tipsPage < 3)
        {
          _tipsScrollMax = 0;
          _tipsScroll = 0;
          _tipsPage += 1;
        }
        else
        {
          _tipsPage = 0;
          _state = 12;
        }
        _tipsMeasured = false;
        break;
      default:
        break;
      }

      _screenDrawn = false;
      return;
    }

    if ((keysDown & 0x40) != 0)
    {
      switch (_helpSelection)
      {
      case 0:
        // Scrolling stops at the measured maximum; a text that fits yields a negative maximum, so
        // it never scrolls.
        if (_controlsScroll < _controlsScrollMax)
          _controlsScroll += 1;
        break;
      case 1:
        if (_tipsScroll < _tipsScrollMax)
          _tipsScroll += 1;
        break;
      default:
        break;
      }

      _screenDrawn = false;
      return;
    }
    if ((keysDown & 0x2) != 0)
    {
      switch (_helpSelection)
      {
      case 0:
        if (_controlsScroll > 0)
          _controlsScroll -= 1;
        break;
      case 1:
        if (_tipsScroll > 0)
          _tipsScroll -= 1;
        break;
      default:
        break;
      }
      _screenDrawn = false;
    }
  }

  /**
   * 0x2 and 0x40 move the selection within 0 to 2; fire either returns to the menu or opens a help
   * page with every scroll value reset.
   */
  private static void updateInstructionsMenu()
  {
    if (((keysDown & 0x2) != 0) && (_helpSelection > 0))
    {
      _helpSelection -= 1;
      _screenDrawn = false;
    }
    if (((keysDown & 0x40) != 0) && (_helpSelection < 2))
    {
      _helpSelection += 1;
      _screenDrawn = false;
    }
    if ((keysDown & 0x100) != 0)
    {
      if (_helpSelection == 2)
      {
        _state = 2;
        if (_prevState == 2)
        {
          MenuScreen._currentPage = 0;
          MenuScreen._currentItem = 3;
        }
      }
      else
      {
        _tipsPage = 0;
        _tipsScrollMax = 0;
        _tipsScroll = 0;
        _controlsScrollMax = 0;
        _controlsScroll = 0;
        _state = 16;
      }
      _screenDrawn = false;
    }
  }

  /**
   * Fire returns to the menu's first page with item 4 selected.
   */
  private static void updateAbout()
  {
    if ((keysDown & 0x100) != 0)
    {
      _state = 2;
      MenuScreen._currentPage = 0;
      MenuScreen._currentItem = 4;
    }
  }

  /**
   * Runs once until the level loader clears assetsLoaded; it drops level sounds and tiles, then
   * reloads music slot 0 and the menu from the menu library.
   */
  public final void loadMenuAssets()
  {
    if (assetsLoaded) {
      return;
    }
    assetsLoaded = true;
    unloadAssets();
    Collision.openLibrary("/menu.lib");
    loadSound(4, 0);

    _menu.init();
    Collision.closeLibrary();
  }

  /**
   * Fire returns to the menu with item 1 selected and reloads menu assets; slot 0 plays only if a
   * score was just entered.
   */
  private static void updateHighScores()
  {
    if ((keysDown & 0x100) != 0)
    {
      _state = 2;
      MenuScreen._currentPage = 0;
      _menu._transitioning = false;
      MenuScreen._slideFrame = 0;
      _this.loadMenuAssets();
      if (MenuScreen._highScoreEntered == 0)
      {
        MenuScreen._currentItem = 1;
        return;
      }
      MenuScreen._currentItem = 1;
      playSound(0);
    }
  }

  /**
   * Builds a row like "1    ABC  300": rank, four spaces, three letters as character 65 plus each
   * byte, two spaces, score.
   */
  private static String formatHighScore(int rank)
  {
    String str1 = "";
    String str2 = "";
    int score = getHighScore(rank);
    str2 = new StringBuffer().append(str2).append(score).toString();
    int m = (rank - 1) * 3 + 16;
    for (int j = 0; j < 3; j++)
    {
      str1 = new StringBuffer().append(str1).append((char)(65 + _saveData[(m + j)])).toString();
    }
    return new StringBuffer().append(rank).append("    ").append(str1).append("  ").append(str2).toString();
  }

  /**
   * Rows sit 14 pixels apart from y 50, moved up by _highScoresOffsetY.
   */
  private void drawHighScores()
  {
    _graphicContext.setClip(0, 0, 128, 176);
    _graphicContext.setColor(0);
    _graphicContext.fillRect(0, 0, 128, 176);

    if (MenuScreen._logo != null) {
      _graphicContext.drawImage(MenuScreen._logo, 64 - MenuScreen._logo.getWidth() / 2, 0, 0);
    }

    for (int i = 1; i <= 6; i++)
    {
      String str = formatHighScore(i);
      _bigFont.drawString(_graphicContext, 25, 50 - _highScoresOffsetY + (i - 1) * 14, str, 0);
    }

    _graphicContext.setClip(0, 0, 128, 176);

    if (_tickCount / 10L % 2L != 0L)
      _bigFont.drawString(_graphicContext, 64, 158, getString(30), 1);
  }

  /**
   * Each row starts with opcode 0; setting _lastScriptMSGIDX to -1 makes it run its setup on the
   * next script step.
   */
  public static void startCinematic(int scriptId)
  {

    System.err.println(new StringBuffer().append("cinematic started:").append(scriptId).toString());

    _scriptIDX = scriptId;
    _scriptStateIDX = 0;
    _scriptMSGIDX = scripts[scriptId][0];
    _lastScriptMSGIDX = -1;
    _targetArgument = -1;
  }

  /**
   * Paints the health bar, stamina bar, HUD image, icon, ammo and score in a 23-pixel strip, but
   * only while _redraw is set.
   */
  private static void drawHud(Graphics graphics, int visibleHeight)
  {
    int top;
    int scoreY;
    int coinsY;
    int bottom;
    if (graphics == _hudGraphics)
    {
      top = 0;
      scoreY = 3;
      coinsY = 3;
      bottom = 23;
    }
    else
    {
      top = 153;
      scoreY = 156;
      coinsY = 156;
      bottom = 176;
    }

    // Blinks GO! (15 of every 20 ticks) while the camera is short of the current line's x and no
    // cutscene runs.
    if ((MapScene.scrollX < MapScene.lineXs[MapScene.currentLine]) && (_tickCount % 20L < 15L) && (_scriptIDX < 0))
      _bigFont.drawString(graphics, 128, 64, "GO!", 2);

    if (!_redraw) {
      return;
    }
    graphics.setClip(0, top, 128, 23);
    graphics.setColor(0);
    graphics.fillRect(0, top, 128, 23);
    graphics.setClip(0, top, 128, visibleHeight);

    // Bars are scaled by 1000 to keep integer precision: health 10 of 15 gives 10000 / 15 = 666, ×
    // 23 = 15318, / 1000 = 15 pixels.
    int maxHealth = _difficulty == 0 ? 15 : 10;
    int healthBar = _player.health * 1000 / maxHealth * 23 / 1000;
    graphics.setColor(11141120);
    graphics.fillRect(0, bottom - healthBar, 23, healthBar);

    // Stamina is scaled against 15 the same way.
    int energyBar = _player.stamina * 1000 / 15 * 23 / 1000;
    graphics.setColor(170);
    graphics.fillRect(105, bottom - energyBar, 23, energyBar);

    graphics.drawImage(_hudImage, 0, top, 0);
    graphics.drawImage(_hudIcon, 128 - _hudIcon.getWidth() - 2, bottom - _hudIcon.getHeight(), 0);

    // Ammo below 10 gets a leading zero, so 7 shows as 07.
    String str = String.valueOf(_player.ammo);
    if (_player.ammo < 10)
      str = new StringBuffer().append("0").append(str).toString();
    if (visibleHeight == 23)
      _bigFont.drawString(graphics, 38, coinsY, str, 0);

    String str1 = "";
    // Pads the score to five digits, 123 becoming 00123; six digits or more get no padding.
    for (int i = 0; i < 5 - String.valueOf(_score).length(); i++)
      str1 = new StringBuffer().append(str1).append("0").toString();
    String str2 = new StringBuffer().append(str1).append(_score).toString();
    if (visibleHeight == 23)
      _bigFont.drawString(graphics, 62, scoreY, str2, 0);
    _redraw = false;
  }

  /**
   * Stages 6 to 9 must run in order: 6 opens the game library that 7 and 8 read and 9 closes, and
   * 9 also sets _loadComplete.
   */
  private static void loadStageAssets(int stage)
  {
    switch (stage)
    {
    case 6:
      Collision.openLibrary("/game.lib");
      try {
        _hudImage = Collision.getImage(1);
        Collision.freeResource(1);
        _hudIcon = Collision.getImage(2);
        _dialogueMarker = Collision.getImage(0);
        Collision.freeResource(0);
      }
      catch (Exception ex)
      {
      }
      break;
    case 7:
      _spriteManagerPlayer.load(6, 3, true);
      Collision.freeResource(6);
      Collision.freeResource(3);
      break;
    case 8:
      _spriteManagerProjectiles.load(8, 5, true);
      Collision.freeResource(8);
      Collision.freeResource(5);
      break;
    case 9:
      _spriteManagerMonster.load(7, 4, false);
      Collision.freeResource(7);
      _spriteManagerMonster.loadImages(true, true);
      Collision.freeResource(4);
      Collision.closeLibrary();
      _loadComplete = true;
      break;
    default:
      break;
    }

    _lastStatus = new StringBuffer().append("").append(stage).toString();
  }

  /**
   * Runs one load step per frame, so the loading screen keeps repainting between steps.
   */
  private void updateLoading()
  {
    _loadStage = (short)(_loadStage + 1);
    _lastStatus = new StringBuffer().append("step ").append(_loadStage).toString();

    switch (_loadStage)
    {
    case 0:
      // Starts the fps timing from now, so the load time does not count as a slow sample.
      _lastFpsTime = nowMillis = System.currentTimeMillis();
      _frameCounter = 0;
      Collision.openLibrary("/menu.lib");
      _loadIcon = Collision.getImage(0);
      break;
    case 1:
      Image localImage = Collision.getImage(7);
      _bigFont.loadFont(2, localImage);

      localImage = Collision.getImage(8);
      _smallFont.loadFont(3, localImage);
      break;
    case 2:
      loadStrings();
      break;
    case 3:
      loadSound(4, 0);
      break;
    case 4:
      // On first run there is no store, so a default record with the tutorial flag set is written
      // before it is read back.
      if (!hasSaveStore())
      {
        _saveData[34] = 1;
        accessSaveStore(true);
      }
      accessSaveStore(false);
      break;
    case 5:
      // The tutorial is on only when save byte 34 is 1.
      _tutorialEnabled = (_saveData[34] == 1);

      _menu = new MenuScreen();

      InputStream inputStream = Collision.getStream(1);
      _menu.load(inputStream);
      assetsLoaded = true;

      Collision.freeResource(1);
      Collision.closeLibrary();
      break;
    case 6:
    case 7:
    case 8:
    case 9:
      loadStageAssets(_loadStage);
      break;
    default:
      // After step 9 the loader waits for fire, then goes to the sound prompt and drops the load
      // image.
      if ((keysDown & 0x100) != 0)
      {
        _loadStage = -1;

        _state = 14;
        _loadIcon = null;
        System.gc();
      }
    }
  }

  /**
   * Closes and clears sound slots 1 to 6 but keeps slot 0, then flushes the map tiles.
   */
  private static void unloadAssets()
  {
    for (int i = 1; i < 7; i++) {
      stopSound(i);
      if (_soundPlayers[i] != null) _soundPlayers[i].close();
      _soundPlayers[i] = null;
    }

    _map.flushTiles();
    System.gc();
  }

  /**
   * Loads a level over five frames: reset, sounds, map, map data, then start; drawLevelLoading
   * shows the step as a bar.
   */
  private void updateLevelLoad()
  {
    _loadStage = (short)(_loadStage + 1);
    System.out.println(new StringBuffer().append("--- enter update loading --- ").append(_loadStage).toString());

    switch (_loadStage)
    {
    case 0:
      // The menu music in slot 0 is closed here, and assetsLoaded is cleared so loadMenuAssets
      // will reload the menu later.
      stopSound(0);
      if (_soundPlayers[0] != null) _soundPlayers[0].close();
      _soundPlayers[0] = null;
      MenuScreen.unload();
      assetsLoaded = false;

      for (int i = 0; i < 10; i++)
        _monster[i] = null;
      for (int i = 0; i < 60; i++)
        _projectiles[i] = null;
      _player.reset();
      // History refilled with 15 so the average starts from a steady value.
      for (int i = 0; i < 30; i++)
        _fpsHistory[i] = 15;

      MapScene.allSpawned = false;
      _enemyCount = 0;
      MapScene.resetTileCache();
      _cinemaCourtains = 0;
      _monsterKills = 0;
      _monsterCount = 0;

      _hint3Pending = true;
      _hint2Pending = true;
      _hint1Pending = true;
      break;
    case 1:
      Collision.openLibrary("/levels.lib");
      for (int i = 1; i < 7; i++)
        loadSound(22 + i - 1, i);

      System.gc();
      break;
    case 2:
      // Level n loads its map from resource 12 + n; the rest of the map resources, 13 to 21 and 9
      // to 12, are then released.
      _map.loadMap(13 + _levelNumber - 1, true);
      for (int i = 0; i < 9; i++)
        Collision.freeResource(13 + i);
      for (int i = 0; i < 4; i++)
        Collision.freeResource(9 + i);

      System.gc();
      break;
    case 3:
      // Level n reads its map data from resource n - 1, after which the library is closed.
      MapScene.readMapData(Collision.getStream(0 + _levelNumber - 1));

      Collision.closeLibrary();
      System.gc();
      break;
    default:
      // Step 4 starts play with the HUD redrawn and an 8-frame fade-in.
      _state = 3;
      _redraw = true;

      _cinemaFadeIn = 8;
      _fadeInActive = true;
      _loadStage = -1;

      printMemoryUsage();
    }
  }

  private void updateMenuInput()
  {
    _menu.update();

    // Menu item 10 is enabled only with a saved-game flag and item 11 only once a level has been
    // reached.
    MenuScreen._itemEnabled[10] = (_saveData[13] != 0);

    MenuScreen._itemEnabled[11] = (_saveData[0] != 0);

    if ((keysDown & 0x40) != 0)
    {
      // On page 0, up and down do nothing; there the left and right keys below move between items.
      if (MenuScreen._currentPage != 0) _menu.nextItem();
      _screenDrawn = false;
    }

    if ((keysDown & 0x2) != 0)
    {
      if (MenuScreen._currentPage != 0) _menu.previousItem();
      _screenDrawn = false;
    }

    if ((keysDown & 0x100) != 0)
    {
      int selected;
      if ((selected = _menu.select()) != -1) {
        selectMenuState(selected);
      }
      _screenDrawn = false;
    }
    // 0x8 cancels only on page 3.
    if (((keysDown & 0x8) != 0) &&
      (MenuScreen._currentPage == 3))
    {
      MenuScreen._cursor = 0;
      _menu.cancel();
      _screenDrawn = false;
    }

    // Off page 0, left and right toggle the current option; on page 0 they move items unless a
    // transition is running.
    if ((keysDown & 0x4) != 0)
    {
      if (MenuScreen._currentPage != 0)
        _menu.toggleOption(MenuScreen._currentItem);
      else if (_menu._transitioning == false)
        _menu.previousItem();
      _screenDrawn = false;
    }

    if ((keysDown & 0x20) != 0)
    {
      if (MenuScreen._currentPage != 0)
        _menu.toggleOption(MenuScreen._currentItem);
      else if (_menu._transitioning == false)
        _menu.nextItem();
      _screenDrawn = false;
    }
  }

  private void updateScript()
  {
    // The 0x8 skip key: scripts 2, 4 and 5 jump to opcode 17, which removes their monster and
    // closes the bars; scripts 16 and 20 to 27 ignore it; others jump to opcode 1.
    // _lastScriptMSGIDX keeps its old value, so the new opcode runs its setup.
    if ((keysDown & 0x8) != 0)
    {
      _screenDrawn = false;
      switch (_scriptMSGIDX)
      {
      case 2:
      case 3:
        // A skip during a walk stops the player.
        _player.velocityX = 0;
        break;
      default:
        break;
      }

      switch (_scriptIDX)
      {
      case 2:
      case 4:
      case 5:
        _scriptMSGIDX = 17;
        break;
      case 16:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
        break;
      default:
        _scriptMSGIDX = 1;
        _screenDrawn = false;
      }
    }

    // The target monster keeps updating during a cutscene, while updateGame updates other monsters
    // only when no script runs.
    if (_targetIDX >= 0)
    {
      if (_monster[_targetIDX] == null) {
        System.out.println(new StringBuffer().append("enemy ").append(_targetIDX).toString());
      } else {
        _monster[_targetIDX].update(_spriteManagerMonster);
      }
    }

    switch (_scriptMSGIDX)
    {
    case 0:
      // First frame of opcode 0 stops the player; later frames grow the bars.
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        _lastScriptMSGIDX = _scriptMSGIDX;
        _player.velocityX = 0;
        return;
      }

      _cinemaCourtains += 2;

      int limit = 32;
      if (_scriptIDX == 22)
        limit = 88;
      // The bars reach 32 after 16 frames, or 88 after 44 in script 22, then the next opcode is
      // read.
      if (_cinemaCourtains >= limit)
      {
        _scriptStateIDX += 1;
        _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
        _lastScriptMSGIDX = -1;
      }
      return;
    case 1:
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        _lastScriptMSGIDX = _scriptMSGIDX;
        return;
      }
      // Opcode 1 shrinks the bars and, at 0, ends the cutscene and clears the target.
      _cinemaCourtains -= 2;
      _redraw = true;
      if (_cinemaCourtains <= 0)
      {
        _scriptIDX = -1;
        _lastScriptMSGIDX = -1;
        _targetIDX = -1;
        _screenDrawn = false;
        return;
      }
      break;
    case 2:
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        _scriptStateIDX += 1;

        // The argument is a tile offset turned into 8-bit fixed point and added to the player's x:
        // 3 gives 3 × 16 << 8 = 12288, 48 pixels right; -4 gives 64 pixels left.
        _currentTargetIDX = (scripts[_scriptIDX][_scriptStateIDX] * 16 << 8);
        _currentTargetIDX += _player.fixedX;
        _lastScriptMSGIDX = _scriptMSGIDX;
        return;
      }

      // Arrival counts within 1024 fixed units, 4 pixels, either side of the target.
      int minX = _currentTargetIDX - 1024;
      int maxX = _currentTargetIDX + 1024;

      if ((_player.fixedX >= minX) && (_player.fixedX <= maxX))
      {
        _scriptStateIDX += 1;
        _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
        _lastScriptMSGIDX = -1;
        _player.velocityX = 0;
      }
      else
      {
        // The walk speed toward the target is 512 fixed units either way.
        if (_player.fixedX < _currentTargetIDX)
        {
          _player.velocityX = 512;
        }
        else if (_player.fixedX > _currentTargetIDX)
        {
          _player.velocityX = -512;
        }
      }
      return;
    case 3:
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        _scriptStateIDX += 1;

        // Opcode 3 walks the target monster the same way, from its own x, turning it to face the
        // way it walks.
        _currentTargetIDX = (scripts[_scriptIDX][_scriptStateIDX] * 16 << 8);
        _currentTargetIDX += _monster[_targetIDX].fixedX;
        _lastScriptMSGIDX = _scriptMSGIDX;
        return;
      }

      minX = _currentTargetIDX - 1024;
      maxX = _currentTargetIDX + 1024;

      if ((_monster[_targetIDX].fixedX >= minX) && (_monster[_targetIDX].fixedX <= maxX))
      {
        _scriptStateIDX += 1;
        _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
        _lastScriptMSGIDX = -1;
        _monster[_targetIDX].velX = 0;
        _monster[_targetIDX].state = 1;
      }
      else
      {
        if (_monster[_targetIDX].fixedX < _currentTargetIDX)
        {
          _monster[_targetIDX].velX = _monster[_targetIDX].speed;
          _monster[_targetIDX].facing = 1;
        }
        else if (_monster[_targetIDX].fixedX > _currentTargetIDX)
        {
          _monster[_targetIDX].velX = (-_monster[_targetIDX].speed);
          _monster[_targetIDX].facing = 0;
        }
      }
      return;
    case 4:
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        // Opcode 4 jumps the player and advances once the player reports a collision.
        _player.velocityY = -1150;
        _lastScriptMSGIDX = _scriptMSGIDX;
        return;
      }
      if (_player.collided)
      {
        _scriptStateIDX += 1;
        _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
        _lastScriptMSGIDX = -1;
        return;
      }
      break;
    case 5:
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        // Opcode 5 jumps the target monster and advances once it is on the ground.
        _monster[_targetIDX].velY = -1024;
        _lastScriptMSGIDX = _scriptMSGIDX;
        return;
      }
      if (_monster[_targetIDX].onGround)
      {
        _scriptStateIDX += 1;
        _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
        _lastScriptMSGIDX = -1;
        return;
      }
      break;
    case 6:
    case 11:
    case 12:
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        // Opcodes 11, 12 and 6 show the string in the next argument with the marker over the
        // player, over the monster, or none.
        if (_scriptMSGIDX == 11) {
          _targetKind = 1;
        }
        else if (_scriptMSGIDX == 12)
          _targetKind = 2;
        else {
          _targetKind = 0;
        }
        _scriptStateIDX += 1;
        _targetArgument = scripts[_scriptIDX][_scriptStateIDX];
        _lastScriptMSGIDX = _scriptMSGIDX;
        return;
      }

      // Key 0x10 dismisses the message and also ends any running hint.
      if ((keysDown & 0x10) != 0)
      {
        _scriptStateIDX += 1;
        _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
        _targetArgument = -1;
        _lastScriptMSGIDX = -1;
        _hintActive = false;
        _screenDrawn = false;
        return;
      }
      break;
    case 7:
      // Opcode 7 reads four arguments, tile x, tile y, mode and kind, and spawns facing 0 at pixel
      // x × 16 and y × 16.
      _scriptStateIDX += 1;
      short posX = scripts[_scriptIDX][_scriptStateIDX];
      _scriptStateIDX += 1;
      short posY = scripts[_scriptIDX][_scriptStateIDX];
      _scriptStateIDX += 1;
      short mode = scripts[_scriptIDX][_scriptStateIDX];
      _scriptStateIDX += 1;

      _targetIDX = spawnEnemy(posX * 16, posY * 16, mode, scripts[_scriptIDX][_scriptStateIDX], 0);
      _lastTargetIDX = _targetIDX;
      // Gets one update now, since general monster updates are off while a script runs.
      _monster[_targetIDX].update(_spriteManagerMonster);
      _scriptStateIDX += 1;
      _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
      _targetArgument = -1;
      _lastScriptMSGIDX = -1;
      return;
    case 8:
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        _lastScriptMSGIDX = _scriptMSGIDX;
        return;
      }

      // Opcode 8 follows a projectile's x and advances once the scroll is within 2 pixels of
      // centring it (x - 64).
      _playerX = _projectiles[_currentTargetIDX].sprite.posX;
      int panX = _playerX - 64;

      if (Math.abs(MapScene.scrollX - panX) < 2)
      {
        _scriptStateIDX += 1;
        _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
        _targetArgument = -1;
        _lastScriptMSGIDX = -1;
      }
      return;
    case 9:
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        _lastScriptMSGIDX = _scriptMSGIDX;

        // Opcode 9 shows the lives screen; 0x8 goes to the menu, or to name entry when no lives
        // remain and the score qualifies, and 0x10 reloads the level while lives remain.
        _targetArgument = 10000;
        return;
      }

      if ((keysDown & 0x8) != 0)
      {
        _scriptStateIDX += 1;
        _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
        _targetArgument = -1;
        _lastScriptMSGIDX = -1;

        _state = 2;

        loadMenuAssets();

        if (Player2.lives > 0)
        {
          MenuScreen._currentPage = 0;
          MenuScreen._currentItem = 0;
        }
        else
        {
          if (isHighScore())
          {
            _state = 10;
          }
          else
          {
            MenuScreen._currentPage = 0;
            MenuScreen._currentItem = 0;
          }

          // Without lives, menu item 10 is disabled.
          MenuScreen._itemEnabled[10] = false;
        }
      }

      if ((keysDown & 0x10) != 0)
        if (Player2.lives > 0)
        {
          _scriptStateIDX += 1;
          _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
          _targetArgument = -1;
          _lastScriptMSGIDX = -1;
          _state = 4;
          return;
        }
      break;
    case 10:
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        // Opcode 10 flags the target monster with kind -1 so updateGame removes it, counted as a
        // kill.
        _monster[_targetIDX].kind = -1;
        _targetIDX = -1;
        _lastScriptMSGIDX = _scriptMSGIDX;
        return;
      }

      _scriptStateIDX += 1;
      _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
      _lastScriptMSGIDX = -1;
      return;
    case 13:
      // Opcode 13 gets back the monster spawned last.
      _targetIDX = _lastTargetIDX;
      _scriptStateIDX += 1;
      _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
      _targetArgument = -1;
      _lastScriptMSGIDX = -1;
      return;
    case 14:
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        _lastScriptMSGIDX = _scriptMSGIDX;

        // Opcode 14 shows the level-finished screen until 0x10, then loads the next level or, in
        // mode 2, ends the run.
        _targetArgument = 10001;
        return;
      }

      if ((keysDown & 0x10) != 0)
      {
        _scriptStateIDX += 1;
        _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
        _targetArgument = -1;
        _lastScriptMSGIDX = -1;

        if (_gameMode == 2)
        {
          if (isHighScore())
          {
            _state = 10;
          }
          else
          {
            _state = 2;
            loadMenuAssets();
            playSound(0);

            MenuScreen._currentPage = 0;
            MenuScreen._currentItem = 0;
          }
        }
        else
          _state = 4;
        return;
      }
      break;
    case 15:
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        _lastScriptMSGIDX = _scriptMSGIDX;

        // Opcode 15 shows the game-finished screen; on the next frame, without a key, it goes to
        // name entry when the score qualifies, or to the menu.
        _targetArgument = 10002;
        return;
      }

      _scriptStateIDX += 1;
      _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
      _targetArgument = -1;
      _lastScriptMSGIDX = -1;

      if (isHighScore())
      {
        _state = 10;
      }
      else
      {
        _state = 2;
        loadMenuAssets();
        playSound(0);

        MenuScreen._currentPage = 0;
        MenuScreen._currentItem = 0;
      }
      return;
    case 16:
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        _lastScriptMSGIDX = _scriptMSGIDX;
        return;
      }

      // Opcode 16 keeps the camera on a projectile and, once the scroll finishes, updates it and
      // waits for 0x10 with a Continue label.
      _playerX = _projectiles[_currentTargetIDX].sprite.posX;

      if (MapScene.scrollFinished)
      {
        _projectiles[_currentTargetIDX].update(_spriteManagerProjectiles);

        _targetArgument = 10003;

        if ((keysDown & 0x10) != 0)
        {
          _scriptStateIDX += 1;
          _scriptMSGIDX = scripts[_scriptIDX][_scriptStateIDX];
          _targetArgument = -1;
          _lastScriptMSGIDX = -1;

          MapScene.scrollFinished = false;
          _screenDrawn = false;
          return;
        }
      }
      break;
    case 17:
      if (_scriptMSGIDX != _lastScriptMSGIDX)
      {
        try
        {
          // Opcode 17 removes the target monster if there is one; an empty slot or no target only
          // ends up in the catch.
          _monster[_targetIDX].kind = -1;
          _targetIDX = -1;
        } catch (Exception ex) {
        }
        _lastScriptMSGIDX = _scriptMSGIDX;
        return;
      }

      // Then it closes the bars like opcode 1 but keeps _screenDrawn as it is.
      _cinemaCourtains -= 2;
      _redraw = true;

      if (_cinemaCourtains <= 0)
      {
        _scriptIDX = -1;
        _lastScriptMSGIDX = -1;
        _targetIDX = -1;
      }
      break;
    default:
      break;
    }
  }

  private void updateGame()
  {
    // Key 0x10 opens page 5 of the menu unless a string message is on screen with the bars open,
    // where it means Continue, or the script is 20 to 22 or 24 and over.
    if (((keysDown & 0x10) != 0) && ((_scriptIDX == -1) || (_targetArgument < 0) || (_targetArgument >= 10000) || (_cinemaCourtains < 32)) && (_scriptIDX != 20) && (_scriptIDX != 21) && (_scriptIDX != 22) && (_scriptIDX < 24))
    {
      _redraw = false;
      _state = 2;

      MenuScreen._currentPage = 5;
      MenuScreen._currentItem = 24;
      _screenDrawn = false;
      return;
    }

    _player.update(_spriteManagerPlayer);

    // Fixed x and y to tiles: 16384 >> 8 = 64 pixels, / 16 = tile 4.
    int tileX = (_player.fixedX >> 8) / 16;
    int tileY = (_player.fixedY >> 8) / 16;

    // tutorial hints on the first level
    if ((_tutorialEnabled) && (_levelNumber == 1))
    {
      // Each level 1 hint fires once on its tile, (4, 9), (40, 3) or (98, 9), and never while
      // another hint runs.
      if ((_hint1Pending) && (!_hintActive) && (tileX == 4) && (tileY == 9))
      {
        _hintActive = true;
        _hint1Pending = false;
        startCinematic(24);
      }

      if ((_hint2Pending) && (!_hintActive) && (tileX == 40) && (tileY == 3))
      {
        _hintActive = true;
        _hint2Pending = false;
        startCinematic(25);
      }

      if ((_hint3Pending) && (!_hintActive) && (tileX == 98) && (tileY == 9))
      {
        _hintActive = true;
        _hint3Pending = false;
        startCinematic(26);
      }
    }

    // The scroll uses last frame's _playerX before it is reloaded, so while opcodes 8 and 16 set
    // it from a projectile the camera follows that projectile.
    MapScene.updateScroll(_playerX, _player.fixedY >> 8);
    _playerX = _player.fixedX >> 8;

    // Monsters and projectiles move only when no cutscene runs.
    if (_scriptIDX < 0)
    {
      for (int i = 0; i < 10; i++) {
        if (_monster[i] != null)
          _monster[i].update(_spriteManagerMonster);
      }
      for (int i = 0; i < 60; i++) {
        if (_projectiles[i] != null)
          _projectiles[i].update(_spriteManagerProjectiles);
      }
    }

    _currentIdx = 0;

    // Projectiles flagged with type -1 free their slot here.
    while (_currentIdx < 60)
    {
      if ((_projectiles[_currentIdx] != null) && (_projectiles[_currentIdx].type == -1)) {
        _projectiles[_currentIdx] = null;
      }
      _currentIdx += 1;
    }
    _currentIdx = 0;

    while (_currentIdx < 10)
    {
      // Monsters flagged with kind -1 are removed and counted, and map spawn entries that pointed
      // at the slot are reset to -1.
      if ((_monster[_currentIdx] != null) && (_monster[_currentIdx].kind == -1))
      {
        _monster[_currentIdx] = null;
        _enemyCount -= 1;
        _monsterKills = (short)(_monsterKills + 1);
        for (int i = 0; i < MapScene.spawnCount; i++) {
          if (MapScene.spawnObjects[i] == _currentIdx) {
            MapScene.spawnObjects[i] = -1;
          }
        }
      }
      _currentIdx += 1;
    }
  }

  private static void drawGame()
  {
    // With a message already drawn, the clip starts under the top bar so the text stays; the
    // height of 153 leaves the bottom HUD strip alone.
    if (_screenDrawn)
    {
      _graphicContext.setClip(0, _cinemaCourtains + 5, 128, 153);
    }
    else
    {
      _graphicContext.setClip(0, 0, 128, 153);
    }
    _map.paint(_graphicContext);

    for (int i = 0; i < 60; i++)
    {
      if (_projectiles[i] != null) {
        _projectiles[i].render(_graphicContext, _spriteManagerProjectiles);
      }
    }
    for (int i = 0; i < 10; i++)
    {
      if (_monster[i] != null) {
        _monster[i].render(_graphicContext, _spriteManagerMonster);
      }
    }
    // Drawn last, the player sits above projectiles and monsters.
    _player.render(_graphicContext, _spriteManagerPlayer);
  }

  private void drawEnterName()
  {
    _graphicContext.setColor(0);
    _graphicContext.fillRect(0, 0, 128, 176);

    if (MenuScreen._logo != null)
      _graphicContext.drawImage(MenuScreen._logo, 0, 0, 0);
    _bigFont.drawString(_graphicContext, 64, 33, "Enter your name", 1);
    for (int i = 0; i < 3; i++)
    {
      String str = new StringBuffer().append("").append((char)(_nameLetters[i] + 65)).toString();

      // Letters sit 10 pixels apart from x 54.
      _bigFont.drawString(_graphicContext, 54 + i * 10, 88, str, 0);

      _graphicContext.setColor(16777215);
    }

    // The cursor underline under the current letter blinks every 20 ticks.
    if (_tickCount / 20L % 2L == 0L) {
      _graphicContext.drawLine(54 + nameCursor * 10, 104, 64 + nameCursor * 10, 104);
    }
    _graphicContext.setClip(0, 0, 128, 176);
    if (_tickCount / 10L % 2L != 0L)
      _bigFont.drawString(_graphicContext, 64, 158, getString(30), 1);
  }

  private void drawLoadingScreen()
  {
    // Until the load image exists, plain LOADING text on black is shown.
    if (_loadIcon != null) {
      _graphicContext.drawImage(_loadIcon, 0, 0, 0);

      if (!_loadComplete) {
        // While loading, the text blinks every other tick; once done, the prompt blinks every 15
        // ticks.
        if ((_tickCount + 1L) % 2L == 0L)
          _smallFont.drawString(_graphicContext, 64, 88, "LOADING", 1);
      }
      else if (_tickCount / 15L % 2L == 0L)
        _smallFont.drawString(_graphicContext, 64, 88, getString(30), 1);
    }
    else {
      _graphicContext.setColor(0);
      _graphicContext.fillRect(0, 0, 128, 176);
      _graphicContext.setColor(16777215);
      _graphicContext.drawString("LOADING", 64, 68, 17);
    }
  }

  private static void drawMenu()
  {
    // Page 0 repaints every frame; other pages draw once until _screenDrawn is cleared.
    if (MenuScreen._currentPage == 0)
    {
      _menu.paint(_graphicContext, 156);
      return;
    }

    if (_screenDrawn) {
      return;
    }
    _screenDrawn = true;

    _menu.paintPage(_graphicContext, 68);
  }

  private static void drawLevelLoading()
  {
    _graphicContext.setColor(0);
    _graphicContext.fillRect(0, 0, 128, 176);
    _graphicContext.setColor(16777215);
    _graphicContext.drawString("LOADING", 64, 68, 17);

    if (_loadComplete)
    {
      _graphicContext.drawString(_levelName[_levelNumber], 64, 88, 17);
      _graphicContext.setColor(4456448);
      _graphicContext.fillRect(24, 108, 80, 10);

      _graphicContext.setColor(16711680);
      _graphicContext.drawRect(24, 108, 80, 10);

      // The bar is capped at step 3 and fills 80 × step / 3 pixels, so step 2 gives 53.
      if (_loadStage > 3) {
        _loadStage = 3;
      }
      if (_loadStage < 0)
        return;
      _graphicContext.fillRect(24, 108, 80 * _loadStage / 3, 10);
      return;
    }
    if (_loadIcon != null)
    {
      _graphicContext.drawImage(_loadIcon, 0, 0, 0);
    }
  }

  /**
   * Clears only the edge bits; keysRaw and keysStates are kept.
   */
  public static void clearKeys()
  {
    keysDown = 0;
    keysUp = 0;
  }

  private void pollInput()
  {
    // During skipped frames keysStates is not updated, so a key still held afterwards counts as
    // newly pressed.
    if (skipFrames > 0)
    {
      clearKeys();
      skipFrames -= 1;
      return;
    }
    // Edge detection: with previous bits 0x02 and raw 0x42, keysDown is 0x40 and keysUp 0.
    keysDown = (~keysStates & keysRaw);
    keysUp = (keysStates & ~keysRaw);
    keysStates = keysRaw;
  }

  public final void keyPressed(int keyCode)
  {
    // Sets the key's bit; an unmapped code adds nothing.
    keysRaw = (int)(keysRaw | keyMask(keyCode));
  }

  public final void keyReleased(int keyCode)
  {
    keysRaw = (int)(keysRaw & ~keyMask(keyCode));
  }

  /**
   * Digit codes 48 to 57 and 35 and 42 are the standard MIDP codes for the number keys, # and *.
   * Digits 2, 4, 5, 6 and 8 share bits with codes -59, -61, -26, -62 and -60. Unknown codes give
   * 0.
   */
  private static long keyMask(int keyCode)
  {
    switch (keyCode)
    {
    case -62:
      return 32L;
    case -61:
      return 4L;
    case -60:
      return 64L;
    case -59:
      return 2L;
    case -26:
      return 256L;
    case -4:
      return 16L;
    case -1:
      return 8L;
    case 35:
      return 32768L;
    case 42:
      return 16384L;
    case 48:
      return 8192L;
    case 49:
      return 512L;
    case 50:
      return 2L;
    case 51:
      return 1024L;
    case 52:
      return 4L;
    case 53:
      return 256L;
    case 54:
      return 32L;
    case 55:
      return 2048L;
    case 56:
      return 64L;
    case 57:
      return 4096L;
    default:
      return 0L;
    }
  }

  public final void showNotify()
  {
    // Coming back to the foreground goes through resume.
    resume();
  }

  public final void resume()
  {
    _lastStatus = "resume";
    // A game in progress is sent to page 5 of the menu, and all key state is wiped so keys held
    // while hidden do not fire.
    if (_state == 3)
    {
      _state = 2;

      MenuScreen._currentPage = 5;
      MenuScreen._currentItem = 24;
    }
    _paused = false;

    clearKeys();
    keysStates = 0;
    keysRaw = 0;
  }

  public static void pause()
  {
    _lastStatus = "pause";
    _paused = true;

    // Going to the background stops every sound.
    stopAllSounds();
  }

  public final void hideNotify()
  {
    pause();
  }

  public final String getString(int id)
  {
    // Valid only after loadStrings has run during load step 2, and only for ids 0 to 78.
    return _strings[id];
  }

  // the string table starts with 79 little-endian offsets, the texts follow at byte 158
  private String readString(int index)
  {
    String str = "";
    try
    {
      // Entry i's offset is read from bytes 2i and 2i + 1, low byte first: bytes 10 and 1 give
      // 266, so the text begins at byte 424.
      int i = index << 1;

      short offset = (short)((_stringData[(i + 1)] & 0xFF) << 8 | _stringData[i] & 0xFF);

      // Reads up to a zero byte, one char per byte.
      for (int pos = offset + 158; _stringData[pos] != 0; pos++)
      {
        str = new StringBuffer().append(str).append((char)_stringData[pos]).toString();
      }
    }
    catch (Exception ex)
    {
      // On an exception the text read so far is returned.
      System.out.println(new StringBuffer().append("extractString ").append(ex).toString());
    }

    return str;
  }

  private void loadStrings()
  {
    // All 79 strings are decoded at once, after which the raw bytes are dropped.
    _stringData = Collision.getBytes(5);
    _strings = new String[79];
    Collision.freeResource(5);

    for (int i = 0; i < 79; i++)
      _strings[i] = readString(i);
    _stringData = null;
  }

  private static void printMemoryUsage()
  {
    // Used heap in kilobytes, total minus free.
    long l = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L;
    System.out.println(new StringBuffer().append("memorie ocupata:").append(l).append("k").toString());
  }

  private static boolean hasSaveStore()
  {
    RecordStore store = null;
    try
    {
      // Opening without creating fails when the store does not exist, which is reported as false.
      store = RecordStore.openRecordStore("KFH", false);
      System.err.println(new StringBuffer().append("hasRMS recSize: ").append(store.getSize()).toString());
    }
    catch (Exception ex)
    {
      System.err.println(new StringBuffer().append("hasRMS ERROR: failed writing/loading RMS ").append(ex).toString());
      return false;
    }
    try
    {
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception ex)
    {
      System.err.println("ERROR: failed closing RMS");
    }
    return true;
  }

  /**
   * Opens or creates the store and uses its first enumerated record: saving copies 35 bytes into
   * it or adds it, loading copies it back into _saveData. Returns false on any failure, and the
   * store is always closed in finally.
   */
  public static final boolean accessSaveStore(boolean save)
  {
    System.out.println(new StringBuffer().append("RMS ").append(save).toString());
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("KFH", true);
      System.err.println(new StringBuffer().append("recSize: ").append(store.getSize()).toString());
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      if (save)
      {
        byte[] bs = new byte[35];
        for (int i = 0; i < 35; i++)
          bs[i] = _saveData[i];
        try
        {
          // An existing record is overwritten, so the store keeps one record.
          if (enumeration.hasNextElement())
          {
            store.setRecord(enumeration.nextRecordId(), bs, 0, bs.length);
          }
          else
          {
            store.addRecord(bs, 0, bs.length);
          }
        }
        catch (Exception ex)
        {
          System.err.println(new StringBuffer().append("ERROR: could not save record ").append(ex.getMessage()).toString());
          return false;
        }
      }
      else
      {
        try
        {
          // An empty store makes nextRecordId throw InvalidRecordIDException, leaving _saveData
          // unchanged.
          byte[] record = store.getRecord(enumeration.nextRecordId());
          for (int i = 0; i < 35; i++)
            _saveData[i] = record[i];
        }
        catch (InvalidRecordIDException ex)
        {
          System.err.println("ERROR: failed to find the record");
          enumeration.reset();
          return false;
        }
      }
    }
    catch (Exception ex)
    {
      System.err.println(new StringBuffer().append("ERROR: failed writing/loading RMS ").append(ex).toString());
      return false;
    }
    finally
    {
      try
      {
        if (store != null)
          store.closeRecordStore();
      }
      catch (Exception ex)
      {
        System.err.println("ERROR: failed closing RMS");
      }
    }
    return true;
  }

  /**
   * True when point (x1, y1) lies in the box at (x2, y2) of the given size, edges included: box
   * 10, 10, 5, 5 holds point 15, 15.
   */
  public static boolean hitTest(int posX1, int posY1, int posX2, int posY2, int width, int height)
  {
    if ((posX1 >= posX2) && (posX1 <= posX2 + width) &&
      (posY1 >= posY2) && (posY1 <= posY2 + height)) return true;

    return false;
  }
}
