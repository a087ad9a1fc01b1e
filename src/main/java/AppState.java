import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and main loop: each frame runs either ScreenManager (the menus) or the level
 * being played, then shows the result.
 */
public final class AppState extends GameCanvas implements Runnable {
  static int screenWidth, screenHeight, centerX, centerY, canvasWidth, canvasHeight;
  static Image background;
  static Graphics bufferGraphics;
  static boolean running = true;
  static long currentTime;
  static int frameCounter;

  // The demo/full edition check: the program ships as the demo edition.
  static boolean fullVersion = false;
  static boolean softKeysEnabled = true;
  static String extraLink, extraAltLink, extraInfo, extraMenuLabel;
  static boolean extraMenuEnabled;

  static String[] languages = { "en-US" };
  static int languageIndex;
  private static String[] texts = new String[150];

  static int gameMode, level, trackIndex;
  // 1 while the menus were opened from the main menu (or before it); another value while the
  // pause menu stands over a level.
  static int menuOrigin = 1;
  static boolean levelWon;
  static long levelStartTime, pausedAt;

  /** Key presses recorded by the key handlers that no frame has taken in yet. */
  static int pendingKeys;
  private static int pressedKeys, heldKeys, frameHeldKeys;

  /**
   * Four ints per sprite id: image index, y of its row in the image, frame width and height.
   * Frame n of a sprite is at x = n * width.
   */
  static final int[] spriteInfo = new int[2251];

  private static AppState canvas;
  private static MIDlet midlet;

  // The level being played: true from startLevel until it is paused or over.
  static boolean playing;
  static int score, energy, heroX, heroY;
  // Level 1: the track still to run, in milliseconds at full speed.
  static long trackLeft;
  private static long raced;
  private static int slowFrames, blastFrames, blastX, blastY, barHeight;
  // Per hazard: x, y and image; image -1 marks a free slot.
  static final int[][] hazards = new int[8][3];
  private static final Random random = new Random();
  private static final int LEVEL_TIME = 45000;
  private static final int START_ENERGY = 5;
  /**
   * Per level (0 to 5): backdrop image (-1: none), hero image, hazard speed in px per frame,
   * frames between hazards, and points for each hazard that leaves at the left. Level 2's points
   * are hundredths. A run that lets every hazard pass scores about the level's top
   * ScreenManager.defaultScores entry, so a fair run makes the table.
   */
  private static final int[][] levelRules = {
    { 9, 8, 3, 18, 100 },
    { -1, 33, 4, 16, 0 },
    { -1, 24, 4, 16, 3000 },
    { 6, 0, 5, 14, 2000 },
    { 10, 15, 5, 14, 700 },
    { 40, 41, 6, 12, 700 }
  };
  private static final int[][] hazardImages = { { 7 }, { 16 }, { 39, 26, 35 }, { 5 }, { 11 }, { 45 } };

  static {
    setSprite(702, 19, 0, 7, 5);   // scroll-bar arrows: up, down, up lit, down lit
    setSprite(726, 19, 5, 7, 3);   // marks above and below the chosen initial
    setSprite(738, 19, 8, 7, 5);   // list arrows: up, down, up lit, down lit, left, right
    setSprite(774, 19, 13, 8, 8);  // selector, 4 frames
    setSprite(2247, 3, 0, 24, 16); // flags: en-US, fr-FR, it-IT, es-ES
  }

  private static void setSprite(int sprite, int image, int y, int width, int height) {
    spriteInfo[sprite] = image;
    spriteInfo[sprite + 1] = y;
    spriteInfo[sprite + 2] = width;
    spriteInfo[sprite + 3] = height;
  }

  public AppState(MIDlet owner) {
    super(false);
    canvas = this;
    midlet = owner;
    setFullScreenMode(true);
    Display.getDisplay(owner).setCurrent(this);
    screenWidth = canvasWidth = getWidth();
    screenHeight = canvasHeight = getHeight();
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
    extraLink = owner.getAppProperty("Extra-Link");
    extraAltLink = owner.getAppProperty("Extra-Alt-Link");
    extraInfo = owner.getAppProperty("Extra-Info");
    extraMenuLabel = owner.getAppProperty("Extra-Menu");
    extraMenuEnabled = extraMenuLabel != null;
    loadTexts();
    // The canvas's graphics and the font come before ScreenManager.init, which draws with them.
    ScreenManager.graphics = getGraphics();
    ScreenManager.initFont();
    background = Image.createImage(screenWidth, screenHeight);
    bufferGraphics = background.getGraphics();
    bufferGraphics.setFont(ScreenManager.font);
    barHeight = ScreenManager.lineHeight + 2;
    ScreenManager.init();
    new Thread(this).start();
  }

  /** Reads "/<language>.txt": one "id=text" line per text, with "\n" for a line break. */
  private static void loadTexts() {
    try {
      Reader in = new InputStreamReader(AppState.class.getResourceAsStream("/" + languages[languageIndex] + ".txt"), "UTF-8");
      StringBuffer line = new StringBuffer();
      int c;
      do {
        c = in.read();
        if (c == -1 || c == '\n') {
          int eq = line.toString().indexOf('=');
          if (eq > 0) {
            StringBuffer text = new StringBuffer();
            for (int i = eq + 1; i < line.length(); i++) {
              if (line.charAt(i) == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                text.append('\n');
                i++;
              } else if (line.charAt(i) != '\r') {
                text.append(line.charAt(i));
              }
            }
            texts[Integer.parseInt(line.toString().substring(0, eq).trim())] = text.toString();
          }
          line.setLength(0);
        } else {
          line.append((char) c);
        }
      } while (c != -1);
      in.close();
    } catch (Exception e) {
      System.out.println("Failed to load texts");
    }
  }

  static String text(int id) {
    return id < texts.length ? texts[id] : null;
  }

  public void run() {
    while (running) {
      long start = System.currentTimeMillis();
      frame(start);
      // Shown outside the frame's lock: the event thread paints it, and takes key presses.
      flushGraphics();
      // About 15 frames a second; the menus count frames.
      long wait = start + 66 - System.currentTimeMillis();
      try {
        Thread.sleep(wait > 1 ? wait : 1);
      } catch (InterruptedException e) {
      }
    }
    midlet.notifyDestroyed();
  }

  private static synchronized void frame(long now) {
    currentTime = now;
    ++frameCounter;
    pressedKeys |= pendingKeys;
    // A key pressed and released since the last frame still counts as held for this one.
    frameHeldKeys = heldKeys | pendingKeys;
    pendingKeys = 0;
    if (playing) {
      updateLevel();
      if (playing) {
        drawLevel(ScreenManager.graphics);
      }
    } else {
      ScreenManager.update();
      ScreenManager.render();
    }
  }

  static void refresh() {
    canvas.flushGraphics();
  }

  // Digits are bits 0-9; FIRE 12, UP 13, RIGHT 14, DOWN 15, LEFT 16, # 17, CLEAR 18, right soft
  // key 19, left soft key 21.
  private int keyBit(int keyCode) {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      return 1 << (keyCode - KEY_NUM0);
    }
    switch (keyCode) {
      case KEY_POUND: return 131072;
      case -8: return 262144;
      case -7: return 524288;
      case -6: return 2097152;
    }
    switch (getGameAction(keyCode)) {
      case FIRE: return 4096;
      case UP: return 8192;
      case RIGHT: return 16384;
      case DOWN: return 32768;
      case LEFT: return 65536;
    }
    return 0;
  }

  protected void keyPressed(int keyCode) {
    int bit = keyBit(keyCode);
    synchronized (AppState.class) {
      pendingKeys |= bit;
      heldKeys |= bit;
    }
  }

  protected void keyReleased(int keyCode) {
    int bit = keyBit(keyCode);
    synchronized (AppState.class) {
      heldKeys &= ~bit;
    }
  }

  /** True when a key of the mask was pressed since it was last taken; takes those presses. */
  static boolean isPressed(int mask) {
    if ((pressedKeys & mask) == 0) {
      return false;
    }
    pressedKeys &= ~mask;
    return true;
  }

  static boolean isHeld(int mask) {
    return (frameHeldKeys & mask) != 0;
  }

  static synchronized void clearInput() {
    pendingKeys = 0;
    pressedKeys = 0;
    heldKeys = 0;
    frameHeldKeys = 0;
  }

  /** An interruption: a level pauses into its pause menu, the menus show the paused text. */
  protected void hideNotify() {
    synchronized (AppState.class) {
      if (playing) {
        pauseLevel();
      } else if (menuOrigin == 1) {
        // While the pause menu stands over a level, the level is already paused.
        pausedAt = currentTime;
        ScreenManager.pauseGame();
      }
    }
  }

  /** Draws the frame of a sprite, placed by the anchor bits and mirrored when flip is set. */
  static void drawSprite(Graphics g, int sprite, int x, int y, int frame, int anchor, boolean flip) {
    Image image = ScreenManager.images[spriteInfo[sprite]];
    if (image == null) {
      return;
    }
    int width = spriteInfo[sprite + 2];
    int height = spriteInfo[sprite + 3];
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= width >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= width;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= height >> 1;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= height;
    }
    g.drawRegion(image, frame * width, spriteInfo[sprite + 1], width, height,
        flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** Called by the loading screen once the level's images are in. */
  static void startLevel() {
    playing = true;
    ScreenManager.screenState = 33;
    // The clock starts after loading, which resetGame's start time still counted.
    levelStartTime = currentTime;
    score = 0;
    energy = START_ENERGY;
    heroX = 24;
    heroY = (barHeight + screenHeight) >> 1;
    trackLeft = ScreenManager.defaultTimes[trackIndex] * 9 / 10 + trackIndex * 500;
    raced = 0;
    slowFrames = 0;
    blastFrames = 0;
    for (int i = 0; i < hazards.length; i++) {
      hazards[i][2] = -1;
    }
    clearInput();
  }

  static void resumeGame() {
    // The paused time is left out of the level's clock.
    levelStartTime += currentTime - pausedAt;
    playing = true;
    clearInput();
  }

  private static void pauseLevel() {
    playing = false;
    pausedAt = currentTime;
    menuOrigin = 0;
    ScreenManager.showPauseMenu(11);
  }

  private static void updateLevel() {
    if (isPressed(786432)) {
      pauseLevel();
      return;
    }
    if (isHeld(65552) && heroX > 8) {
      heroX -= 3;
    }
    if (isHeld(16448) && heroX < screenWidth - 8) {
      heroX += 3;
    }
    if (isHeld(8196) && heroY > barHeight + 6) {
      heroY -= 3;
    }
    if (isHeld(33024) && heroY < screenHeight - 6) {
      heroY += 3;
    }
    int[] rules = levelRules[level];
    if (frameCounter % rules[3] == 0) {
      for (int i = 0; i < hazards.length; i++) {
        if (hazards[i][2] == -1) {
          int[] images = hazardImages[level];
          hazards[i][0] = screenWidth + 8;
          hazards[i][1] = barHeight + 6 + random.nextInt(screenHeight - barHeight - 12);
          hazards[i][2] = images[random.nextInt(images.length)];
          break;
        }
      }
    }
    for (int i = 0; i < hazards.length; i++) {
      int[] hazard = hazards[i];
      if (hazard[2] == -1) {
        continue;
      }
      hazard[0] -= rules[2];
      if (Math.abs(hazard[0] - heroX) < 14 && Math.abs(hazard[1] - heroY) < 12) {
        hazard[2] = -1;
        blastX = hazard[0];
        blastY = hazard[1];
        blastFrames = 5;
        // On the timed track a hit slows the hero instead of costing energy.
        if (level == 1) {
          slowFrames = 30;
        } else {
          --energy;
        }
      } else if (hazard[0] < -8) {
        hazard[2] = -1;
        score += rules[4];
      }
    }
    if (blastFrames > 0) {
      --blastFrames;
    }
    long elapsed = currentTime - levelStartTime;
    if (level == 1) {
      trackLeft -= slowFrames > 0 ? (elapsed - raced) / 2 : elapsed - raced;
      raced = elapsed;
      if (slowFrames > 0) {
        --slowFrames;
      }
      if (trackLeft <= 0) {
        endLevel(true, (int) elapsed);
      }
    } else if (energy <= 0) {
      endLevel(false, score);
    } else if (elapsed >= LEVEL_TIME) {
      endLevel(true, score);
    }
  }

  private static void endLevel(boolean won, int result) {
    playing = false;
    levelWon = won;
    menuOrigin = 1;
    ScreenManager.newRecord = false;
    if (gameMode == 1) {
      if (level == 1) {
        if (won) {
          ScreenManager.addTime(trackIndex, result);
        }
      } else if (level != 5) {
        // Level 5 has no high-score column.
        ScreenManager.addScore(result);
      }
    }
    if (won) {
      if (ScreenManager.levelUnlocked < level + 1 && level < 5) {
        ScreenManager.levelUnlocked = (byte) (level + 1);
      }
      if (gameMode == 0) {
        ScreenManager.lastStage = (byte) (level + 1);
      }
    }
    ScreenManager.saveRecords();
    ScreenManager.setScreen(7, 98, -1, 30 + level, false);
    ScreenManager.lineOffset = 0;
    ScreenManager.wrapText(text(won ? 140 : 141) + "\n\n" + status(), ScreenManager.textWidth);
  }

  /** The score, or the time on level 1, as the status bar and the result show it. */
  private static String status() {
    if (level == 1) {
      int time = (int) (currentTime - levelStartTime);
      int seconds = time / 1000 % 60;
      return text(143) + " " + time / 60000 + (seconds < 10 ? ":0" : ":") + seconds + "." + time / 100 % 10;
    }
    if (level == 2) {
      return text(142) + " " + score / 100 + (score % 100 < 10 ? ".0" : ".") + score % 100 + text(104);
    }
    return text(142) + " " + score;
  }

  private static void drawLevel(Graphics g) {
    Image[] images = ScreenManager.images;
    int[] rules = levelRules[level];
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0x102040);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (rules[0] != -1) {
      g.drawImage(images[rules[0]], 0, barHeight, Graphics.TOP | Graphics.LEFT);
    }
    for (int i = 0; i < hazards.length; i++) {
      if (hazards[i][2] != -1) {
        g.drawImage(images[hazards[i][2]], hazards[i][0], hazards[i][1], Graphics.HCENTER | Graphics.VCENTER);
      }
    }
    g.drawImage(images[rules[1]], heroX, heroY, Graphics.HCENTER | Graphics.VCENTER);
    if (blastFrames > 0 && images[13] != null) {
      g.drawImage(images[13], blastX, blastY, Graphics.HCENTER | Graphics.VCENTER);
    }
    g.setColor(1858196);
    g.fillRect(0, 0, screenWidth, barHeight);
    g.setColor(16777215);
    g.drawString(status(), 1, 1, Graphics.TOP | Graphics.LEFT);
    g.drawString(text(144) + " " + energy, screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);
  }
}
