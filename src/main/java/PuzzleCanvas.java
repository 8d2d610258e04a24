/*
 * Runs a match-three puzzle on a fixed 240×320 full-screen canvas, along with its title, menus,
 * help, options, high-score table, name entry and one saved game kept in a record store. A thread
 * started by startGameThread repeats updateFrame, repaint and a 30 ms sleep. updateFrame first
 * turns the last key into one-shot flags, then advances either the board (screenState 1) or the
 * current menu screen, and paint draws whatever screenState selects. Board items live in parallel
 * arrays indexed by slot, where itemType -1 marks a free slot and itemNeighbors is rebuilt from
 * pixel positions. Everything relies on initGame having allocated the arrays, loaded resources and
 * the record, and picked the first screen before the thread runs.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

class PuzzleCanvas extends GameCanvas implements Runnable {
	Thread gameThread;
	private SantasPuzzleParty midlet;
	/**
	 * Full time budget in frames. It is the cap for timeLeft, the divisor for the time bar and the
	 * value the clock extra restores.
	 */
	int trackLength = 700;
	long timeLimit;
	int keyHeld;
	int spareValue;
	int selectPressed;
	int rank;
	/**
	 * Items still to clear in this level, set to 20 + 5 × level. Each matched item lowers it, as
	 * does each destroyed item of type 10 or below; reaching 0 starts the level-clear countdown.
	 */
	int remainingItems;
	int flashTimer;
	int savedBonus;
	int screenWidth;
	int screenHeight;
	int titleStage;
	int actionPending;
	int savedLevel;
	int savedStage;
	int savedTimer;
	int savedScore;
	int menuOffset;
	int menuIndex;
	int scrollOffset;
	int typeCount;
	/**
	 * Frames left in the board-clear sequence. It is set to 17 when the level goal is met or a
	 * board-clearing extra fires, and when it reaches 0 updateGameplay starts the next level.
	 */
	int clearCountdown;
	int frameDelayMs;
	int frameTick;
	int hintIndex;
	int swapCandidate;
	int hudX;
	int cursorX;
	int cursorY;
	int extraTimer;
	int shakeTimer;
	int centerX;
	int hudBaseY;
	int pendingCount;
	int pageIndex;
	int levelIndex;
	/**
	 * Remaining frames of play. It drops by one per frame down to -10 and gains 10 per matched
	 * item up to trackLength; the game ends on the frame it equals exactly 0, and values below -8
	 * unlock score entry.
	 */
	int timeLeft;
	int tempo;
	int spareCount;
	int titleTimer;
	int titleState;
	int unusedState;
	int score;
	int comboCount;
	boolean stopRequested;
	boolean gameOver;
	boolean paused;
	boolean helpOn;
	boolean backgroundOn;
	boolean resumePending;
	boolean extendedMenu;
	boolean needsRedraw;
	boolean musicOn;
	boolean messagesActive;
	boolean bonusFlag;
	boolean mergeFlag;
	boolean skipInput;
	boolean menuChanged;
	boolean dropFlag;
	boolean pauseFlag;
	boolean sfxFlag;
	boolean clearFlag;
	boolean menuBusy;
	boolean gameOverFlag;
	boolean animating;
	Image lineImage;
	Image backgroundImage;
	Image santaImage;
	Image logoImage;
	Image spareImage;
	Image handImage;
	Image companyLogo;
	Image menuArrow;
	Image cursorImage;
	Image timeBarImage;
	Image readyImage;
	Image gameOverImage;
	Image clearImage;	
	
	Image[] iconImages;
	Image[] iconHighlightImages;
	Image[] explosionImages;
	Image[] extraImages;
	Image[] borderImages;	
	
	
	int messageTimer;
	int bonusCounter;
	int warningTimer;
	int languageMode;
	String message; 
	short spareShort;
	/**
	 * Chooses which screen updates and paints: 1 board, 2 main menu, 4 help, 5 options, 8 mode
	 * selection, 9 about, 10 logo, 11 high scores, 12 name entry, 13 language choice, 30 sound
	 * choice. Only changeScreen and startStage assign it.
	 */
	int screenState;
	int levelNumber;
	int nameCursor;
	int pageDirection;
	int pendingCommand;
	int initFlag;
	int randomDivisor;
	int minSeed;
	int unusedInt;
	int modeIndex;
	int autoPlayState;
	int readyTimer;
	
	
  short upPressed = 0;
  short downPressed = 0;
  short rightPressed = 0;
  short leftPressed = 0;	
	
  int cellSize = 32; // Icon size: 32x32 pixels
  int iconHalf = 16;
  /**
   * Column k's centre X is k × 34 + iconHalf + boardLeft = 34k + 34, so the six columns sit at X
   * 34 to 204. Row r's target Y is 34r + boardTop = 34r + 17, so changing any of these sizes moves
   * the whole grid that neighbor lookup, swaps and falling rely on.
   */
  int columnCount = 6; // the columns of the field
  int rowCount = 7; // the rows of the field
  // Space between entries
  int cellGap = 2; // cellSize + cellGap = 34  
  // left edge of the board
  int boardLeft = 18;
  // top edge of the board
  int boardTop = 17;
  /**
   * Parallel per-slot item arrays of itemCapacity entries; a slot is live while itemType is 0 or
   * more and free at -1. itemX and itemY are icon centres in pixels, types 0 to 9 are plain icons,
   * and 10 to 14 are extras drawn from extraImages[type - 10].
   */
  int[] itemX;
  int[] itemY;
  int[] itemType;
  
  int[] itemTimer;
  /**
   * 1 marks an item that drops one 34-pixel step in this frame's gravity pass, and 0 one that
   * rests. findMatches and noMoveLeft skip neighbors marked 1, and spawnFallingItem starts new
   * items at 1.
   */
  int[] itemStatic;
  int[] itemMatched;
  /**
   * Per-frame pixel step of an item during a swap or swap-back: -1, 0 or 1 on each axis.
   */
  int[] itemDx;
  int[] itemDy;
  int[] itemColumn;
  /**
   * Highlight countdown: 0 draws the plain icon and any other value the highlighted one; the
   * gravity pass decrements it each frame.
   */
  int[] itemFrame;
  /**
   * Compacted copy of live items for the saved game. persistRecords stores and reloads the first
   * 42 (columnCount × rowCount) entries, and restoreBoard places exactly those 42.
   */
  int[] savedItemX;
  int[] savedItemY;
  int[] savedItemType;
  int[] savedItemColumn;
  /**
   * For each slot, the slot one 34-pixel step away in each of eight directions, or -1.
   * updateNeighbors rebuilds it from exact pixel positions, so links only exist between items
   * whose coordinates differ by exactly one pitch.
   */
  int[][] itemNeighbors;  
  
  int[] menuIconX;
  int[] menuIconY;
  int[] menuIconState;
  int swapBackTimer;
  /**
   * Size of every item array. The slot searches in spawnFallingItem and placeItem begin one past
   * nextItemSlot, which updateGameplay and resetBoardState set back to 0.
   */
  int itemCapacity = 100;  
  int nextItemSlot = 0;
  
  Random gameRandom;
  Random titleRandom;
  Random shuffleRandom;
  int[] randomTable; // values read from /rand.dat
  int randomIndex = 0; // index for randomTable []
  
  int pendingX;
  int pendingY;
  
  // Explosion effects
  int effectCapacity = 100;
  /**
   * Explosion slots: effectFrame -1 means free, and otherwise it indexes explosionImages 0 to 5,
   * moving on by one per update.
   */
  int[] effectX;
  int[] effectY;
  int[] effectFrame;
  int[] effectTimer;
  int nextEffectSlot;
  
  // Floating texts
  int[] messageX;
  /**
   * Floating point texts: messageTime counts from 5 down to -1 while messageY rises one pixel per
   * update, and -1 frees the slot.
   */
  int[] messageY;
  int[] messageTime;
  String[] messageTexts;
  int messageCapacity = 100;
  int nextMessageSlot; 
  
  // Counters
  int counterCapacity = 10;
  int[] counterX;
  int[] counterY;
  int[] counterValue;
  int[] counterMax;
  int[] counterStep;
  int[] counterReady;
  int nextCounterSlot;
  int timeBarWidth = 0;
  int startValue = 1;
  int unusedCounter;
  
  
  String[] langStrings;
  String[] helpStrings;
  MusicPlayer sound;
  /**
   * Three difficulty levels × three ranks × nameLength characters. highScores holds the matching
   * points, with row levelIndex - 1 and column rank - 1.
   */
  char[][][] highScoreNames;
  int[][] highScores;
  String[][] highScoreTexts;
  int selectedItem;
  int partnerItem;
  /**
   * Selection phase on the board: 1 means a free cursor, 2 means a first item is chosen
   * (partnerItem set), and 0 means items fell this frame, so the hand is hidden and selection
   * skipped next frame. It is recomputed each frame from partnerItem before gravity.
   */
  int dragState;
  /**
   * 0 means idle. 1 to 35 counts the one-pixel steps of a swap in progress. 999 means the swap
   * finished and findMatches must decide whether to keep or reverse it.
   */
  int swapTimer;
  /**
   * Indices into each itemNeighbors row. updateNeighbors documents the pixel offset each slot is
   * filled from, including the four diagonal ones.
   */
  int dirNorth = 0;
  int dirSouth = 1;
  int dirWest = 2;
  int dirEast = 3;
  int dirSouthEast = 4;
  int dirSouthWest = 5;
  int dirNorthEast = 6;
  int dirNorthWest = 7;
  int nameLength = 8;
  /**
   * Live item count per column, raised by spawnFallingItem and placeItem and lowered on every
   * removal. The refill step adds an item to any of the six columns whose count is below rowCount.
   */
  int[] columnFill;  
  static Image fontLight;
  static Image fontDark;
  static int textHeight = 9;
  /**
   * One row per glyph read from font.dat: [0] is the glyph's X offset inside the font strip image
   * and [1] its width in pixels. glyphIndex maps characters to rows.
   */
  static int[][] glyphTable;
  static final int MODE_LEFT=0, 
  									MODE_RIGHT=1,
  									MODE_CENTER=3;  
  /**
   * Last key code and its game action, written by keyPressed on the event thread. processInput
   * turns them into one-shot flags and clears them once handled, and keyReleased also clears them.
   */
  static int lastKeyCode = 0, lastGameAction = 0;

  /**
   * Fixes the logical screen at 240×320 instead of reading the canvas size, so every layout
   * constant in this class assumes that size. centerX 120 anchors centred text and images.
   */
  public PuzzleCanvas(SantasPuzzleParty midlet) {
    super(false);
    screenWidth = 240;
    screenHeight = 320;
    centerX = screenWidth / 2;
    sound = new MusicPlayer();   
    this.midlet = midlet;
		// set full screen mode
    setFullScreenMode(true);

  }

	public void suspendGame() {
		hideNotify();
	} 


  /**
   * Fills randomTable[0..998] with one byte each from the resource. The byte cast sign-extends
   * each entry into -128..127; nextRandomValue later reads indexes 1 to 998, and an IOException
   * keeps whatever was read so far.
   */
  private void loadRandomTable(String filename) {

    DataInputStream is = new DataInputStream(
        this.getClass().getResourceAsStream(filename));    

    try {
      for (int i = 0; i < 999; i++) { 
        randomTable[i] = (byte) is.read();
      }      
      is.close();
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }
    
    System.gc();
    
  }	
  
  
	/**
	 * Appends ".png" to the path and returns null when an IOException occurs.
	 */
	private Image loadImage(String path) {		
		Image img = null;
		try {			
			 img = Image.createImage(path + ".png");
		} catch (java.io.IOException e) {}
		return img;
	}	  
  

	/**
	 * Level 0 loads every image. The numbered sets are 1-based on disk and 0-based in the arrays
	 * (border1 → borderImages[0], icon1 and icon1a → index 0, explo1 → index 0). The order of
	 * extraImages must match item types 10 to 14, because paint draws extraImages[type - 10];
	 * level 1 only drops the companyLogo reference.
	 */
	private void loadGameImages(int level) {		
		System.gc();
		if (level == 0) {    
    clearImage = loadImage("/great");
    gameOverImage = loadImage("/gameover");
    readyImage = loadImage("/ready");
    lineImage = loadImage("/line");					
    santaImage = loadImage("/santa");
    cursorImage = loadImage("/cursor");
    timeBarImage = loadImage("/zeit");
    
    
    menuArrow = loadImage("/menu_arrow");

    companyLogo = loadImage("/gamgo");
    logoImage = loadImage("/logo");
    
    handImage = loadImage("/hand");
    backgroundImage = loadImage("/background");
    borderImages  = new Image[8];    
    for (int i = 1; i < 9; i++)
    	borderImages[i - 1] = loadImage("/border" + (i));
    iconImages  = new Image[10];
    iconHighlightImages  = new Image[10];
    for (int i = 1; i < 11; i++) {
    	iconImages[i - 1] = loadImage("/icon" + i);
    	iconHighlightImages[i - 1] = loadImage("/icon" + i + "a");    	
    }
    extraImages  = new Image[5];
    extraImages[0] = loadImage("/extra_bomb");
    extraImages[1] = loadImage("/extra_clock");
    extraImages[2] = loadImage("/extra_go");
    extraImages[3] = loadImage("/extra_joker");	
    extraImages[4] = loadImage("/extra_treasurechest");			        
    explosionImages  = new Image[6];	
    for (int i = 1; i < 7; i++)
    	explosionImages[i - 1] = loadImage("/explo" + i);	    
		}				
    
    if (level == 1) {
    companyLogo = null;

    }

    System.gc();   

	}

	/**
	 * font.dat is a run of ';'-terminated fields read by readField: a skipped first field, the
	 * glyph count, then one field per glyph. Failures in either try block are swallowed, leaving
	 * fonts or glyphTable unset.
	 */
	public void loadFonts() {
		try {
			fontLight = Image.createImage("/font1.png");
			fontDark = Image.createImage("/font2.png");
		} catch (Exception e) {
		}
		// load the font metrics data
		try {
			InputStream is = getClass().getResourceAsStream("/font.dat");
			readField(is);
			int numGlyphs = Integer.parseInt(readField(is));
			glyphTable = new int[numGlyphs][2];
			for (int i = 0; i < numGlyphs; i++) {
				String line = readField(is);
				
				int lineLength = line.length();				
				int oldComma = 0, newComma, tableRow = 0, tableCol = 0;
				// Each value must be followed by a comma, because indexOf returns -1 without one
				// and substring then throws, ending loading in the outer catch. The first value of
				// a line is dropped and the next two fill columns 0 and 1, so "x,12,7," gives
				// glyph i offset 12 and width 7.
				for (oldComma = 0; oldComma < lineLength; oldComma = newComma + 1) {
					newComma = line.indexOf(",", oldComma);
					String value = line.substring(oldComma, newComma);
					// the first value of a line is skipped
					if (tableCol > 0)
						glyphTable[i][tableRow++] = Integer.parseInt(value);
					++tableCol;
				}
			}
			is.close();
		} catch (Exception e) {
		}
	}

	//Draw a Text
	public void drawText(Graphics g, String str, int x, int y, int anchor, int fonttype) {
		// The clip is saved first because drawGlyphs narrows it to each glyph, and it is restored
		// at the end. For centring, width adds glyph width - 1 per character (5 when unmapped),
		// and x moves left by half: widths 7 and 6 give 6 + 5 = 11, so drawing starts 5 pixels
		// left of x.
		int width = 0;
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int cliph = g.getClipHeight();
		int clipw = g.getClipWidth();
		int i = 0;
		int width2 = 0;
		int ng2 = 0;
		if (anchor == MODE_CENTER) {

			for (i = 0; i < str.length(); i++) {
				ng2 = glyphIndex(str.charAt(i));
				//width of symbol
				if (ng2 != -1) {
					width2 = glyphTable[ng2][1];
				} else {
					width2 = 5;
				}
				// width of all symbols in the text
				width = width + width2 - 1;
			}
			//Center text
			x = x - (width / 2);
			anchor = MODE_LEFT;
			drawGlyphs(g, str, anchor, x, y, fonttype);
		}
		if (anchor == MODE_LEFT) {
			drawGlyphs(g, str, anchor, x, y, fonttype);
		}
		// align right
		if (anchor == MODE_RIGHT) {
			drawGlyphs(g, str, anchor, x, y, fonttype);
		}
		g.setClip(clipx, clipy, clipw, cliph);

	}

	// Displays basic glyphs
	void drawGlyphs(Graphics g, String str, int anchor, int x, int y, int fonttype) {
		// Each glyph is drawn by clipping to a width × textHeight window at the pen and drawing
		// the whole font strip shifted left by the glyph's offset, so only that glyph shows. Left
		// mode advances by width - 1 (one pixel overlap), or 3 for unmapped characters. Right mode
		// walks the string backwards, stepping back before drawing, or 4 when unmapped; fonttype 1
		// selects fontLight and anything else fontDark.
		int ng = 0;
		int width = 0;
		int posoffset = 0;
		switch (anchor) {
			case MODE_LEFT :
               for (int i = 0; i < str.length(); i++) {
				ng = glyphIndex(str.charAt(i));
				if (ng == -1) {
					x = x + 3;
				} else {
					posoffset = glyphTable[ng][0];
					width = glyphTable[ng][1];
					g.setClip(x, y, width, textHeight);
					if (fonttype == 1) {
						g.drawImage(fontLight, x - posoffset, y, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(fontDark, x - posoffset, y, Graphics.TOP | Graphics.LEFT);
					}
					x = x + width - 1;
				}
			}
			break;
			case MODE_RIGHT : 
  		for (int i = str.length() - 1; i > -1; i--) {
				ng = glyphIndex(str.charAt(i));
				if (ng == -1) {
					x = x - 4;
				} else {
					posoffset = glyphTable[ng][0];
					width = glyphTable[ng][1];
					x = x - (width - 1);
					g.setClip(x, y, width, textHeight);
					if (fonttype == 1) {
						g.drawImage(fontLight, x - posoffset, y, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(fontDark, x - posoffset, y, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			break;
		}

	}

	/**
	 * Digits map to rows 0 to 9 and uppercase letters to 10 to 35 ('A' is 65 - 55 = 10), and the
	 * listed punctuation to fixed rows. Other characters, including lowercase letters except 'c',
	 * give -1, which drawGlyphs renders as a gap, so displayed text must be uppercase.
	 */
	public int glyphIndex(int code) {
		int ng = -1;
		switch (code) {
			case (',') :
				ng = 36;
				break;
			case ('c') :
				ng = 44;
				break;
			case ('.') :
				ng = 37;
				break;
			case ('!') :
				ng = 38;
				break;
			case (':') :
				ng = 39;
				break;
			case ('(') :
				ng = code;
				break;
			case (')') :
				ng = code;
				break;
			case ('<') :
				ng = 42;
				break;
			case ('>') :
				ng = 43;
				break;
			case ('@') :
				ng = 45;
				break;
		}
		if ((code > 47) && (code < 58)) {
			ng = code - 48;
		} else if ((code > 64) && (code < 91)) {
			ng = code - 55;
		}

		return ng;
	}

	/**
	 * Puts slot k back into the free state, with type -1, column -1 and no neighbors, and ignores
	 * a negative k. It leaves columnFill alone, so callers removing a live item decrement that
	 * count themselves.
	 */
	private void clearItem(int k) {
		// Clear element
    if (k > -1) {
      itemFrame[k] = 0;
      itemType[k] = -1;
      itemTimer[k] = 0;
      itemX[k] = 0;
      itemY[k] = 0;
      itemStatic[k] = 0;
      itemDx[k] = 0;
      itemDy[k] = 0;
      itemMatched[k] = 0;
      itemColumn[k] = -1;
      itemNeighbors[k][dirNorth] = -1;
      itemNeighbors[k][dirSouth] = -1;
      itemNeighbors[k][dirWest] = -1;
      itemNeighbors[k][dirEast] = -1;
      itemNeighbors[k][dirSouthEast] = -1;
      itemNeighbors[k][dirSouthWest] = -1;
      itemNeighbors[k][dirNorthEast] = -1;
      itemNeighbors[k][dirNorthWest] = -1;
    } 		
	}	

	/**
	 * The status line under the board stays visible for 16 frames, because paint draws it only
	 * while messageTimer is above 0. Some callers raise the timer afterwards for a longer display.
	 */
	private void setMessage(String s) {
		messageTimer = 16;
		message = s;
	}	 


	private void clearMessage(int k) {
		messageX[k] = 0;
		messageY[k] = 0;		
		messageTime[k] = -1;				
		messageTexts[k] = "";		
	}
	
	private void clearEffect(int k) {
		effectFrame[k] = -1;
		effectTimer[k] = -1;
		effectX[k] = 0;
		effectY[k] = 0;
	}



	private void clearCounter(int k) {
    if (k > -1) {
    	counterValue[k] = -1;
    	counterMax[k] = -1;
    	counterX[k] = 0;
    	counterY[k] = 0;
    	counterStep[k] = 0;
    	counterReady[k] = 0;
    } 		
	}	
	  
	// reads one ';'-terminated field
	private String readField(InputStream is) {
		// Reads characters up to ';' and returns them without it, then consumes two more
		// characters taken as the CR LF line end; a bare LF ending would cost the next field its
		// first character. An exception before the loop finishes returns the empty string.
		String retval = "";
		char current = 0, previous = 0;
		String buffer = new String();
		try {
			do {
				current = (char) is.read();
				if (current != ';') {
					buffer = buffer + current;
				}
			} while (current != ';');
			retval = buffer;
			//eat up the cr + lf
			previous = (char) is.read();
			current = (char) is.read();

		} catch (Exception e) {
		}
		return retval;
	}

	/**
	 * languageMode -1 selects /langDE.txt and every other value /langEN.txt. Exactly 51
	 * ';'-terminated fields, each followed by two line-end characters, fill langStrings[0..50].
	 * Each string's index is its position in the file, and screens and messages refer to those
	 * positions.
	 */
	private void loadLanguage(int language) {
		String fileName;

		if (language == -1) {
			fileName = "/langDE.txt";
		} else {
			fileName = "/langEN.txt";
		}

		// load language file
		try {
			InputStream is = midlet.getClass().getResourceAsStream(fileName);
			int r = 0;
			for (r = 0; r < 51; r++) {
					String field = "";
					char before = 0, letter = 0;
					do {
						before = letter;
						letter = (char) is.read();
						if (letter != ';') {
							field = field + letter;
						}
					} while (letter != ';');
					langStrings[r] = field;
					//  eat up the cr + lf
					before = (char) is.read();
					letter = (char) is.read();

			}
			is.close();

		} catch (Exception e) {
		}

	}


	/**
	 * Same field format as loadLanguage but with 120 entries. The help screen shows 13 per page
	 * over nine pages, so pages 1 to 9 read indexes 0 to 116.
	 */
	private void loadHelp(int language) {
		String fileName;

		if (language == -1) {
			fileName = "/hilfeDE.txt";
		} else {
			fileName = "/hilfeEN.txt";
		}

		// load help file
		try {
			InputStream is = midlet.getClass().getResourceAsStream(fileName);
			int r = 0;
			for (r = 0; r < 120; r++) {
				String field = "";
				char before = 0, letter = 0;
				do {
					before = letter;
					letter = (char) is.read();
					if (letter != ';') {
						field = field + letter;
					}
				} while (letter != ';');
				helpStrings[r] = field;
				//  eat up the cr + lf
				before = (char) is.read();
				letter = (char) is.read();

			}
			is.close();

		} catch (Exception e) {}

	}


	/**
	 * Arrays are allocated before persistRecords(1) because it writes highScores, highScoreNames
	 * and the saved-item arrays. The record also supplies languageMode, so loadLanguage must
	 * follow it. A stored language of 0 means none has been chosen yet, which opens the language
	 * screen 13 instead of the sound screen 30.
	 */
	public void initGame() {
		int i, j, k;
		// INITIALIZE SETTINGS
		warningTimer = 0;
		messageTimer = 0;
		selectPressed = 0;

		langStrings = new String[52];
		helpStrings = new String[130];
		highScoreNames = new char[3][3][nameLength];
		for (i = 0; i < 3; i++) {
			for (j = 0; j < 3; j++) {
				for (k = 0; k < nameLength; k++) {
					highScoreNames[i][j][k] = ' ';
				}
			}
		}

		highScores = new int[3][3];
		highScoreTexts = new String[3][3];

		extendedMenu = false;
		gameRandom = new Random();
		randomDivisor = Integer.MAX_VALUE;
		minSeed = Integer.MIN_VALUE;
		// Start position in randomTable: nextInt() divided by MAX_VALUE / 400 = 5368709 lies in
		// -400..400, so adding 400 gives 0..800. The clamps keep the index inside the table.
		randomIndex = gameRandom.nextInt() / (randomDivisor / 400) + 400; // random start (0...999)
		if (randomIndex < 0)
			randomIndex = 0;
		if (randomIndex > 999)
			randomIndex = 999;

		initFlag = 1;
		needsRedraw = false;

		timeLimit = 9223372036854L;
		
		
		randomTable = new int[1000];
		columnFill = new int[17];

		menuIconX = new int[10];
		menuIconY = new int[10];
		menuIconState = new int[10];

		// ITEMS
		itemX = new int[itemCapacity];
		itemY = new int[itemCapacity];
		itemType = new int[itemCapacity];
		itemTimer = new int[itemCapacity];
		itemStatic = new int[itemCapacity];
		itemMatched = new int[itemCapacity];
		itemDx = new int[itemCapacity];
		itemDy = new int[itemCapacity];
		itemColumn = new int[itemCapacity];
		itemFrame = new int[itemCapacity];
		itemNeighbors = new int[itemCapacity][8];

		// Every slot starts free; the board is filled only when startStage runs.
		for (k = 0; k < itemCapacity; k++) {
			clearItem(k);
		}

		savedItemX = new int[itemCapacity];
		savedItemY = new int[itemCapacity];
		savedItemType = new int[itemCapacity];
		savedItemColumn = new int[itemCapacity];
		// MESSAGES
		messageX = new int[messageCapacity];
		messageY = new int[messageCapacity];
		messageTime = new int[messageCapacity];
		messageTexts = new String[messageCapacity];

		for (k = 0; k < messageCapacity; k++) {
			clearMessage(k);
		}

		// EFFECTS
		effectX = new int[effectCapacity];
		effectY = new int[effectCapacity];
		effectFrame = new int[effectCapacity];
		effectTimer = new int[effectCapacity];

		for (k = 0; k < effectCapacity; k++) {
			clearEffect(k);
		}

		counterX = new int[counterCapacity];
		counterY = new int[counterCapacity];
		counterStep = new int[counterCapacity];
		counterValue = new int[counterCapacity];
		counterMax = new int[counterCapacity];
		counterReady = new int[counterCapacity];

		for (k = 0; k < counterCapacity; k++) {
			clearCounter(k);
		}

    frameDelayMs = 30;
    frameTick = 0;
    hintIndex = 0;
		stopRequested = false;
		actionPending = 0;
		musicOn = true;
		savedLevel = 0;    
		backgroundOn = true;
    
		persistRecords(1);
		loadLanguage(languageMode);

		hudX = 24;
		hudBaseY = 17;

		titleRandom = new Random();
		for (i = 0; i < 11; i++) {
			titleRandom.nextLong();
		}

		loadFonts();
		loadGameImages(0);
		loadRandomTable("/rand.dat");
		shuffleRandom = new Random();
		for (i = 0; i < 13; i++) {
			shuffleRandom.nextLong();
		}
		titleStage = 1;
    
    
		if (languageMode == 0) {
			changeScreen(13);
		} else {
			changeScreen(30); // title  
		}

	}

	/**
	 * Mode 1 loads record 1 of the "meins" store into fields, and any other mode overwrites it
	 * from the fields. If opening without creation fails, the store is created with a 600-byte
	 * default: help, music and background on, language 0, zero scores, blank names and an empty
	 * save. The layout is bytes 0-3 settings, 4-30 nine scores, 31-102 nine 8-character names,
	 * 150-158 saved level, stage, timer, score and bonus, and 159-410 six bytes for each of 42
	 * saved items.
	 */
	private void persistRecords(int mode) {
		RecordStore trstore = null;
		int i, j, k, line;
		try {
			try {
				trstore = RecordStore.openRecordStore("meins", false);
			} catch (Exception rms) {
				System.out.println("Fehler beim RecordStore-\u00d6ffnen.");
				System.out.println("neues RecordStore angelegt");
				trstore = RecordStore.openRecordStore("meins", true);
				byte[] data = new byte[600];
				data[0] = 1;
				data[1] = 1; 
				data[2] = 1;
				data[3] = 0; 
				for (k = 4; k < 31; k++)
					data[k] = 0;
				k = 31;
				for (i = 0; i < 3; i++) {
					for (j = 0; j < 3; j++) {
						for (line = 0; line < nameLength; line++) {
							data[k++] = ' ';
						}
					}
				}

				k = 150;
				data[k++] = 0;
				data[k++] = 0;
				data[k++] = 0;
				data[k++] = 0;
				data[k++] = 0;
				data[k++] = 0;
				data[k++] = 0;
				data[k++] = 0;
				data[k++] = 0;
				for (line = 0; line < (columnCount * rowCount); line++) {
					data[k++] = 0;
					data[k++] = 0;
					data[k++] = 0;
					data[k++] = 0;
					data[k++] = 0;
					data[k++] = 0;
				}
				trstore.addRecord(data, 0, data.length);
			}
			if (mode == 1) {
				byte[] data = trstore.getRecord(1);
				if (data[0] == 0)
					helpOn = false;
				else
					helpOn = true;
				if (data[1] == 0)
					musicOn = false;
				else
					musicOn = true; 
				if (data[2] == 0)
					backgroundOn = false;
				else
					backgroundOn = true;
				// Language byte: 0 means none chosen, 10 means languageMode -1 and 11 means
				// languageMode 1. Any other value leaves languageMode as it was.
				if (data[3] == 0)
					languageMode = 0;
				if (data[3] == 10)
					languageMode = -1;
				if (data[3] == 11)
					languageMode = 1;
				// Highscores Zahlen 
				highScores[0][0] = ((data[4] * (128 * 128) + data[5] * 128 + data[6])) * 10; 
				highScores[0][1] = ((data[7] * (128 * 128) + data[8] * 128 + data[9])) * 10;
				highScores[0][2] = ((data[10] * (128 * 128) + data[11] * 128 + data[12])) * 10;
				highScores[1][0] = ((data[13] * (128 * 128) + data[14] * 128 + data[15])) * 10;
				highScores[1][1] = ((data[16] * (128 * 128) + data[17] * 128 + data[18])) * 10;
				highScores[1][2] = ((data[19] * (128 * 128) + data[20] * 128 + data[21])) * 10;
				highScores[2][0] = ((data[22] * (128 * 128) + data[23] * 128 + data[24])) * 10;
				highScores[2][1] = ((data[25] * (128 * 128) + data[26] * 128 + data[27])) * 10;
				highScores[2][2] = ((data[28] * (128 * 128) + data[29] * 128 + data[30])) * 10;
				// Highscores Namen
				k = 31;
				for (i = 0; i < 3; i++) {
					for (j = 0; j < 3; j++) {
						for (line = 0; line < nameLength; line++) {
							highScoreNames[i][j][line] = (char) data[k++];
						}
					}
				}
				// load saved game variables
				k = 150; 
				savedLevel = data[k++];
				savedStage = data[k++];
				// Java evaluates operands left to right, so the first data[k++] is the high digit.
				// This reading order must match the writing order in the save branch.
				savedTimer = data[k++] * 128 + data[k++];
				savedScore = (data[k++] * (128 * 128) + data[k++] * 128
						+ data[k++]) * 10;
				savedBonus = data[k++] * 128 + data[k++];
				for (line = 0; line < (columnCount * rowCount); line++) {
					savedItemX[line] = data[k++] * 128 + data[k++];
					savedItemY[line] = data[k++] * 128 + data[k++];
					savedItemType[line] = data[k++];
					savedItemColumn[line] = data[k++];
				}
			} else {
				byte[] data = new byte[600];
				if (helpOn)
					data[0] = 1;
				else
					data[0] = 0;
				if (musicOn)
					data[1] = 1; 
				else
					data[1] = 0;		
				if (backgroundOn)
					data[2] = 1;
				else
					data[2] = 0;
				// A languageMode of 0 writes neither code, leaving the new array's 0, which
				// reloads as "no language chosen".
				if (languageMode == -1)
					data[3] = 10;
				if (languageMode == 1)
					data[3] = 11; 
				data[4] = (byte) (highScores[0][0] / 10 / (128 * 128));
				data[5] = (byte) ((highScores[0][0] / 10 / 128) % 128);
				data[6] = (byte) ((highScores[0][0] / 10) % 128);
				data[7] = (byte) (highScores[0][1] / 10 / (128 * 128));
				data[8] = (byte) ((highScores[0][1] / 10 / 128) % 128);
				data[9] = (byte) ((highScores[0][1] / 10) % 128);
				data[10] = (byte) (highScores[0][2] / 10 / (128 * 128));
				data[11] = (byte) ((highScores[0][2] / 10 / 128) % 128);
				data[12] = (byte) ((highScores[0][2] / 10) % 128);
				data[13] = (byte) (highScores[1][0] / 10 / (128 * 128));
				data[14] = (byte) ((highScores[1][0] / 10 / 128) % 128);
				data[15] = (byte) ((highScores[1][0] / 10) % 128);
				data[16] = (byte) (highScores[1][1] / 10 / (128 * 128));
				data[17] = (byte) ((highScores[1][1] / 10 / 128) % 128);
				data[18] = (byte) ((highScores[1][1] / 10) % 128);
				data[19] = (byte) (highScores[1][2] / 10 / (128 * 128));
				data[20] = (byte) ((highScores[1][2] / 10 / 128) % 128);
				data[21] = (byte) ((highScores[1][2] / 10) % 128);
				data[22] = (byte) (highScores[2][0] / 10 / (128 * 128));
				data[23] = (byte) ((highScores[2][0] / 10 / 128) % 128);
				data[24] = (byte) ((highScores[2][0] / 10) % 128);
				data[25] = (byte) (highScores[2][1] / 10 / (128 * 128));
				data[26] = (byte) ((highScores[2][1] / 10 / 128) % 128);
				data[27] = (byte) ((highScores[2][1] / 10) % 128);
				data[28] = (byte) (highScores[2][2] / 10 / (128 * 128));
				data[29] = (byte) ((highScores[2][2] / 10 / 128) % 128);
				data[30] = (byte) ((highScores[2][2] / 10) % 128); 
				// Highscore-Namen pack
				k = 31;
				for (i = 0; i < 3; i++) {
					for (j = 0; j < 3; j++) {
						for (line = 0; line < nameLength; line++) {
							data[k++] = (byte) highScoreNames[i][j][line];
						}
					}
				}

				// Game Variables & Map      
				k = 150; 
				data[k++] = (byte) savedLevel;
				data[k++] = (byte) savedStage; 
				data[k++] = (byte) (savedTimer / 128);
				data[k++] = (byte) (savedTimer % 128);
				data[k++] = (byte) (savedScore / 10 / (128 * 128));
				data[k++] = (byte) ((savedScore / 10 / 128) % 128);
				data[k++] = (byte) ((savedScore / 10) % 128);
				data[k++] = (byte) (savedBonus / 128);
				data[k++] = (byte) (savedBonus % 128);
				for (line = 0; line < (columnCount * rowCount); line++) {
					data[k++] = (byte) (savedItemX[line] / 128);
					data[k++] = (byte) (savedItemX[line] % 128);
					data[k++] = (byte) (savedItemY[line] / 128);
					data[k++] = (byte) (savedItemY[line] % 128);
					data[k++] = (byte) savedItemType[line];
					data[k++] = (byte) savedItemColumn[line];
				}

				// The whole record is rebuilt from fields on every save. The saved-game block at
				// 150 is therefore rewritten with whatever the saved fields currently hold,
				// including on option and name saves.
				trstore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception rms) {
			System.out.println("Fehler beim RecordStore-Bearbeiten.");
		} finally {
			try {
				trstore.closeRecordStore();
				trstore = null;
				System.gc();
			} catch (Exception rms) {
				System.out.println("Fehler beim RecordStore-Schlie\u00dfen.");
			}
		}
	}	

	/**
	 * Stopping is cooperative: run checks stopRequested once per loop pass.
	 */
	public void startGameThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Each pass updates state, requests a repaint and blocks in serviceRepaints until paint has
	 * run, so updateFrame never overlaps a paint of this canvas. A frame lasts frameDelayMs (30
	 * ms) plus update and paint time, and once the loop ends the MIDlet's destroyApp(false) is
	 * called from this thread.
	 */
	public void run() {
		while (!stopRequested) {
			updateFrame();
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(frameDelayMs);
			} catch (Exception e) {}
		}
		if (stopRequested)
			midlet.destroyApp(false);
	}

	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * Ranks the score on levelIndex's table by strict comparison, so tying third place earns
	 * nothing. With 500, 300, 100 and a new 400, it beats 100 (rank 3) and 300 (rank 2) but not
	 * 500, so 300 and its name move to third and 400 takes second. changeScreen(12) then fills the
	 * new name with 'A's, and without a rank the game returns to the main menu.
	 */
	private void recordScore() {
		int i, j;
		int doneFlag = 0;
		rank = 99; 
		if (score > highScores[levelIndex - 1][2]) {
			doneFlag = 1;
			rank = 3; 
			if (score > highScores[levelIndex - 1][1]) {
				rank = 2;
			}
			if (score > highScores[levelIndex - 1][0]) {
				rank = 1;
			}
			if (rank == 3) {
				highScores[levelIndex - 1][2] = score;
			}
			if (rank == 2) {
				highScores[levelIndex - 1][2] = highScores[levelIndex - 1][1];
				for (j = 0; j < nameLength; j++)
					highScoreNames[levelIndex - 1][2][j] = highScoreNames[levelIndex - 1][1][j];
				highScores[levelIndex - 1][1] = score;
			}
			if (rank == 1) {
				highScores[levelIndex - 1][2] = highScores[levelIndex - 1][1];
				for (j = 0; j < nameLength; j++)
					highScoreNames[levelIndex - 1][2][j] = highScoreNames[levelIndex - 1][1][j];
				highScores[levelIndex - 1][1] = highScores[levelIndex - 1][0];
				for (j = 0; j < nameLength; j++)
					highScoreNames[levelIndex - 1][1][j] = highScoreNames[levelIndex - 1][0][j];
				highScores[levelIndex - 1][0] = score;
			}
		}
		System.out.println("Eintrag als " + rank + ".");
		gameOver = false;
		if (doneFlag == 1) {
			changeScreen(12);
		} else {
			changeScreen(2);
			needsRedraw = true;
		}
	}


	/**
	 * On menu screens (state above 1), fire records the highlighted entry as pendingCommand, and
	 * screen 12 treats it as confirming the name. The board and mode screen get actionPending
	 * instead. After game over, fire submits the score only once timeLeft is below -8, at least
	 * nine frames after the clock hit 0.
	 */
	private void handleFire() {
		// menu stuff 
		if (screenState > 1) {
			pendingCommand = menuIndex;
		} 
		if (screenState == 12)
			selectPressed = 1; 
		if (screenState == 8) {
			actionPending = 1;
		} 
		if (screenState == 1) {
			actionPending = 1;
			if ((gameOver == true) && (timeLeft < -8)) {
				recordScore();
				needsRedraw = true;
			}
		}
	}


	/**
	 * Runs first in every frame. It sets the flag matching the stored key and clears the key, so a
	 * held key acts once per press, and up and down also move menuIndex, which each screen clamps.
	 * needsRedraw is set on every frame, so menu screens are repainted every frame too.
	 */
	public void processInput() {
		needsRedraw = true;
		actionPending = 0;
		leftPressed = 0;
		rightPressed = 0;
		upPressed = 0;
		downPressed = 0;
		keyHeld = 0;
		if (lastKeyCode != 0 || lastGameAction != 0)
			keyHeld = 1;
		// each key is consumed once it has been handled
		if ((lastKeyCode == KEY_NUM4) || (lastGameAction == LEFT)) {
			leftPressed = 1;
			lastKeyCode = 0;
			lastGameAction = 0;
		}
		if ((lastKeyCode == KEY_NUM6) || (lastGameAction == RIGHT)) {
			rightPressed = 1;
			lastKeyCode = 0;
			lastGameAction = 0;
		}
		if ((lastKeyCode == KEY_NUM8) || (lastGameAction == DOWN)) {
			downPressed = 1;
			if (screenState > 1) {
				menuIndex++;
            }
			lastKeyCode = 0;
			lastGameAction = 0;
		}
		if ((lastKeyCode == KEY_NUM2) || (lastGameAction == UP)) {
			upPressed = 1;
			if (screenState > 1) {
				menuIndex--;             
            } 
			lastKeyCode = 0;
			lastGameAction = 0;
		}
		// Key code -6 is handled the same as fire.
		if ((lastKeyCode == KEY_NUM5) || (lastKeyCode == -6) || (lastGameAction == FIRE)) {
			handleFire();
			lastKeyCode = 0;
			lastGameAction = 0;
		}
		// Key code -7 picks "continue" in the in-game menu, and during play it opens that menu
		// while animating is true. It sets selectPressed, which screens read as back or confirm,
		// and after game over it submits the score.
		if (lastKeyCode == -7) {
			if ((extendedMenu == true) && (screenState == 2)) {
				pendingCommand = 1;
				lastKeyCode = 0;
			}
			if ((gameOver == false) && (paused == false) && (screenState == 1)
					&& (animating == true)) {
				extendedMenu = true;
				changeScreen(2);
				needsRedraw = true;
				lastKeyCode = 0;
			}
			if (animating == true) {
				selectPressed = 1;
				lastKeyCode = 0;
			}
			if ((screenState == 1) && (gameOver == true) && (timeLeft < -8)) {
				recordScore();
				needsRedraw = true;
				lastKeyCode = 0;
			}
		}
	}
  
  /**
   * Runs on the event thread and only stores the key. processInput reads it on the game thread, so
   * only the latest key between two frames is acted on.
   */
  public void keyPressed(int key) {
  	lastKeyCode = key;
  	lastGameAction = getGameAction(key);
  }  
    public void keyReleased(int key) {
  	lastKeyCode = 0;
  	lastGameAction = 0;
  }
  
	/**
	 * Resets per-screen state (menu cursor, command, paging, frameTick) and then sets each
	 * screen's starting values. The main menu opens on entry 2, or 1 while a game is running.
	 * Screen 12 pre-fills highScoreNames[levelIndex-1][rank-1] with 'A's, so rank must already be
	 * 1 to 3, and screen 11 builds display names, showing langStrings[43] for an all-blank name.
	 */
	private void changeScreen(int newScreen) {
		int k, i, j;
		messageTimer = 0;
		selectPressed = 0;
		actionPending = 0;
    needsRedraw = true;
		menuIndex = 1;
		scrollOffset = 0;
		pageDirection = 2;
		frameTick = 0;
		pendingCommand = 0;
		pendingX = 0;
		pendingY = 0;
		pageIndex = 1;
		modeIndex = 1; 
		if (newScreen == 2) { 
			menuIndex = 2;
			if (extendedMenu)
				menuIndex = 1;
		}
		if (newScreen == 10) { 
			titleTimer = 0;
			titleState = 0;
		}
		if (newScreen == 12) {
			nameCursor = 0;
			pageIndex = levelIndex;
			for (k = 0; k < nameLength; k++)
				highScoreNames[levelIndex - 1][rank - 1][k] = 'A';
		}
		if (newScreen == 4) { 
			menuIndex = 3;
		}
		if (newScreen == 13) {
			menuIndex = 1;
		}
		if (newScreen == 30) {
			menuIndex = 1;
		}
		if (newScreen == 8) { 
			menuIndex = 3;
			modeIndex = 1;
			for (i = 0; i < 10; i++) { 
				menuIconState[i] = -1; 
			}
			for (i = 0; i < 6; i++) {
				menuIconState[i] = 1;
				menuIconY[i] = 246;
				// Six preview icons for the first mode: X = 120 - 64 + 32i - 16 = 40 + 32i, giving
				// 40 to 200. These are centres, since paint subtracts iconHalf again.
				menuIconX[i] = centerX - (cellSize * 2) + i * cellSize - iconHalf;
			}
		}
		if (newScreen == 11) {
			pageIndex = levelIndex - 1;
			if (pageIndex < 0)
				pageIndex = 0; 
			// get names
			for (i = 0; i < 3; i++) {
				for (j = 0; j < 3; j++) {
					highScoreTexts[i][j] = "";
					for (k = 0; k < nameLength; k++)
						highScoreTexts[i][j] = highScoreTexts[i][j]
								+ highScoreNames[i][j][k];
					if (highScoreTexts[i][j].equals("        "))
						highScoreTexts[i][j] = langStrings[43];
				}
			}
		}

		screenState = newScreen;

	}  


	// adds an item above the board that falls into place
	private void spawnFallingItem(int pX, int pY, int pType, int pColumn) {
		// Uses the first free slot after nextItemSlot and places the item (32 + 1) × (7 + 2) = 297
		// pixels above the requested Y, marked as falling, so gravity brings it down 34 pixels per
		// pass. columnFill rises at once, so the refill step counts the item before it lands.
		do {
			nextItemSlot++;
		} while ((itemType[nextItemSlot] > -1) && (nextItemSlot < itemCapacity));
		itemType[nextItemSlot] = pType;
		itemX[nextItemSlot] = pX;
		itemY[nextItemSlot] = pY - (cellSize + 1)	* (rowCount + 2);
		itemStatic[nextItemSlot] = 1;
		itemMatched[nextItemSlot] = 0;
		itemDx[nextItemSlot] = 0;
		itemDy[nextItemSlot] = 0;
		itemFrame[nextItemSlot] = 0;
		itemColumn[nextItemSlot] = pColumn;
		columnFill[pColumn]++;
	}

	// adds an item directly at its position
	private void placeItem(int pX, int pY, int pType, int pColumn) {
		// Same slot search as spawnFallingItem, but the item is put exactly at the given position
		// and marked resting, as needed to rebuild a saved board.
		do {
			nextItemSlot++;
		} while ((itemType[nextItemSlot] > -1) && (nextItemSlot < itemCapacity));
		itemType[nextItemSlot] = pType;
		itemX[nextItemSlot] = pX;
		itemY[nextItemSlot] = pY;
		itemStatic[nextItemSlot] = 0;
		itemMatched[nextItemSlot] = 0;
		itemDx[nextItemSlot] = 0;
		itemDy[nextItemSlot] = 0;
		itemColumn[nextItemSlot] = pColumn;
		columnFill[pColumn]++;
		itemFrame[nextItemSlot] = 0;
	}

	//show textmessages
	private void showMessage(int pX, int pY, String pText) {
		// A floating text lives for six updates (messageTime 5 down to 0), rising one pixel each
		// time, and messagesActive tells updateGameplay that texts are on screen.
		do {
			nextMessageSlot++;
		} while ((messageTime[nextMessageSlot] > -1)
				&& (nextMessageSlot < messageCapacity));
		messageTime[nextMessageSlot] = 5; 
		messageX[nextMessageSlot] = pX;
		messageY[nextMessageSlot] = pY;
		messageTexts[nextMessageSlot] = pText;
		messagesActive = true;
	}

	/**
	 * An explosion starts on image 0 and is freed after image 5.
	 */
	private void addEffect(int pX, int pY) {
		do {
			nextEffectSlot++;
		} while ((effectFrame[nextEffectSlot] > 0)
				&& (nextEffectSlot < effectCapacity));
		effectFrame[nextEffectSlot] = 0;
		effectX[nextEffectSlot] = pX;
		effectY[nextEffectSlot] = pY;
		effectTimer[nextEffectSlot] = 0;
	}


	private void addCounter(int pX, int pY, int pMax) {
		do {
			nextCounterSlot++;
		} while ((counterValue[nextCounterSlot] > 0)
				&& (nextCounterSlot < counterCapacity));
		counterValue[nextCounterSlot] = 0;
		counterX[nextCounterSlot] = pX;
		counterY[nextCounterSlot] = pY;
		counterStep[nextCounterSlot] = -4;
		counterMax[nextCounterSlot] = pMax;
	}

	// next value from randomTable that is not greater than pMax, minus one
	private int nextRandomValue(int pMax) {
		// Walks randomTable cyclically over indexes 1 to 998 and returns the first entry not above
		// pMax, minus one. With pMax 6 and upcoming entries 9 then 4, the 9 is skipped and 3 is
		// returned. randomIndex persists between calls, so every caller advances one shared
		// sequence.
		int exit = 0;
		int value;

		do {
			if (randomIndex < 998)
				randomIndex++;
			else
				randomIndex = 1;
			value = randomTable[randomIndex];
			if (value <= pMax) {
				return value - 1;
			}
		} while (exit == 0);

		return value;

	}

	/**
	 * Makes two quadratic passes over all slots. The first removes any item sharing exact
	 * coordinates with another, keeping the lower slot and fixing columnFill. The second fills
	 * each live item's links from exact 34-pixel offsets: North above, South below, West left,
	 * East right, NorthWest right-and-below, NorthEast left-and-below, SouthWest right-and-above
	 * and SouthEast left-and-above. It must run after positions change, because matching, swaps
	 * and gravity read only these links.
	 */
	private void updateNeighbors() {
		int k, l;
		// remove items lying on the same position
		for (k = 0; k < itemCapacity; k++) {
			if (itemType[k] > -1) {
				for (l = 0; l < itemCapacity; l++) {
					if ((itemType[l] > -1) && (l != k)
							&& (itemX[k] == itemX[l])
							&& (itemY[k] == itemY[l])) {
						if (k > l) {
              columnFill[itemColumn[k]]--;
		          clearItem(k);               				
						}
            else {
              columnFill[itemColumn[l]]--;
		          clearItem(l);             
            }           
					}
				}
			}
		}
		// search the neighbours of every item
		for (k = 0; k < itemCapacity; k++) {
			if (itemType[k] > -1) {
				itemNeighbors[k][dirSouth] = -1;
				itemNeighbors[k][dirNorth] = -1;
				itemNeighbors[k][dirWest] = -1;
				itemNeighbors[k][dirEast] = -1;
				itemNeighbors[k][dirSouthEast] = -1;
				itemNeighbors[k][dirSouthWest] = -1;
				itemNeighbors[k][dirNorthEast] = -1;
				itemNeighbors[k][dirNorthWest] = -1;

				for (l = 0; l < itemCapacity; l++) {
					if (itemType[l] > -1) {                
            if ((itemX[k]==itemX[l])    
              && (itemY[k]==itemY[l]-cellSize-cellGap)) {
						  itemNeighbors[k][dirSouth] = l;
            }
            if ((itemX[k]==itemX[l])    
              && (itemY[k]==itemY[l]+cellSize+cellGap)) {                      
						  itemNeighbors[k][dirNorth] = l;
            }
            if ((itemX[k]==itemX[l]-cellSize-cellGap)    
              && (itemY[k]==itemY[l])) { 						
						  itemNeighbors[k][dirEast] = l;
            }
            if ((itemX[k]==itemX[l]+cellSize+cellGap)    
              && (itemY[k]==itemY[l])) {
						  itemNeighbors[k][dirWest] = l;
            }

            if ((itemX[k]==itemX[l]-cellSize-cellGap)    
              && (itemY[k]==itemY[l]-cellSize-cellGap)) {
						  itemNeighbors[k][dirNorthWest] = l;
            }

            if ((itemX[k]==itemX[l]+cellSize+cellGap)    
              && (itemY[k]==itemY[l]-cellSize-cellGap)) {
						  itemNeighbors[k][dirNorthEast] = l;
            }

            if ((itemX[k]==itemX[l]-cellSize-cellGap)    
              && (itemY[k]==itemY[l]+cellSize+cellGap)) {
						  itemNeighbors[k][dirSouthWest] = l;
            }

            if ((itemX[k]==itemX[l]+cellSize+cellGap)    
              && (itemY[k]==itemY[l]+cellSize+cellGap)) {            
						  itemNeighbors[k][dirSouthEast] = l;
            }
					}
				}
			}
		}
	}


	//Generates a random new board without ready-made matches
	private void generateBoard(int pDifficulty, int pTypes) {
		// Fills all 42 cells with types 0 to pTypes - 1 from gameRandom, with the sign folded,
		// each spawned high so the board drops in. It then removes ready lines of three;
		// pDifficulty is not read, and the cursor starts off-screen at -10, -10.
		int k, x, y, rnd = 0;
        
		typeCount = pTypes;

		for (k = 0; k < itemCapacity; k++) {   
			clearItem(k);
		}
		for (x = 0; x < columnCount; x++) {
			for (y = 0; y < rowCount; y++) {         
				rnd = gameRandom.nextInt() % pTypes;
				if (rnd < 0)
					rnd = -rnd;              
				spawnFallingItem((x * (cellSize + cellGap)) + iconHalf
						+ boardLeft, y * (cellSize + cellGap) + boardTop, rnd,
						x);
			}
		}
		updateNeighbors();
		// replaceMatched returns true while it found a line and re-rolled types. Positions stay
		// fixed, so repeating until it returns false leaves a board with no line of three by the
		// same link tests.
		while (replaceMatched() == true) {}
     
		cursorX = -10;
		cursorY = -10;
		selectedItem = 1;
	}

	/**
	 * Places the 42 saved entries directly, calling nextRandomValue before each to advance the
	 * shared sequence and discarding the result. Ready lines are then removed just as
	 * generateBoard does.
	 */
	private void restoreBoard( ) {
  	int k;
		for (k = 0; k < itemCapacity; k++) {   
			clearItem(k);
		}      
		for(k=0;k<columnCount*rowCount;k++) {
				nextRandomValue(typeCount);
				placeItem(savedItemX[k], savedItemY[k], savedItemType[k], savedItemColumn[k]);
      }
		updateNeighbors();
		while (replaceMatched() == true) {}
     
		cursorX = -10;
		cursorY = -10;
		selectedItem = 1;
	}


	/**
	 * Frees every item and counter slot, plus effect and message slots from index 1 up, and
	 * restarts the slot searches at 0.
	 */
	private void resetBoardState() {
		nextItemSlot = 0;
		nextMessageSlot = 0;
		for (int ma = 0; ma < itemCapacity; ma++) {
			clearItem(ma);
		}
		for (int ma = 0; ma < counterCapacity; ma++) {
			clearCounter(ma);
		}    
		for (int ma = 1; ma < effectCapacity; ma++) {
			clearEffect(ma);
		}
		for (int ma = 1; ma < messageCapacity; ma++) {
			clearMessage(ma);
		}    

	}

	// pDifficulty 99 continues the running game, 98 restores the saved game
	private void startStage(int pDifficulty, int pLevel, int pNewGame) {
    // pDifficulty 1 to 3 starts level pLevel of that difficulty on a new board, and pNewGame 1
    // also zeroes the score. typeCount starts at 6, 7 or 8 and grows by one every three levels up
    // to 10; for example, difficulty 2 at level 7 gives 7 + 7/3 = 9 types. screenState becomes 1
    // in every case.
    animating = false;
    flashTimer = 0;
		levelNumber = pLevel;

		extendedMenu = false;
		menuBusy = true;
		rank = 99;
		int mode = 1;
		autoPlayState = 0;
 		
		if (pDifficulty == 99) {
			mode = 0;
		}
		if (pDifficulty == 98) {
			mode = 0;
		resetBoardState();                  
		levelNumber = savedStage;
		levelIndex = savedLevel;
		remainingItems = savedBonus;
		timeLeft = savedTimer;
		score = savedScore;
                
		frameTick = 0;
		resumePending = false;
		gameOver = false;
		paused = false;
		swapCandidate = -1;
		selectedItem = -1;
		partnerItem = -1;
		dragState = 0;
		swapTimer = 0;
		swapBackTimer = 0;
		autoPlayState = 0;
		for (int k = 0; k < 17; k++) {
			columnFill[k] = 0;
		}
		if (levelIndex == 1)
			typeCount = 6 + levelNumber / 3;
		if (levelIndex == 2)
			typeCount = 7 + levelNumber / 3;
		if (levelIndex == 3)
			typeCount = 8 + levelNumber / 3;
		if (typeCount > 10)
			typeCount = 10;

		
      	restoreBoard();
		shakeTimer = 0;
		clearCountdown = 0;
		messagesActive = false;
		setMessage(langStrings[11] + " " + remainingItems + " " + langStrings[12]);
		}

		if (mode == 1) {
			resetBoardState();                  
			levelIndex = pDifficulty;
			// Level 1 needs 25 items and gets 350 - 20 = 330 frames. From level 6 on, where 350 -
			// 120 = 230, the start time is held at 700/3 = 233 frames.
			remainingItems = (20 + levelNumber * 5);
			frameTick = 0;
			timeLeft = (trackLength / 2) - (levelNumber * 20);
			if (timeLeft < trackLength / 3)
				timeLeft = trackLength / 3; 
			levelNumber = pLevel;
			resumePending = false;
			gameOver = false;
			paused = false;
			swapCandidate = -1;
			selectedItem = -1;
			partnerItem = -1;
			dragState = 0;
			swapTimer = 0;
			swapBackTimer = 0;
			bonusCounter = 0;
			autoPlayState = 0;
			for (int k = 0; k < 17; k++) {
				columnFill[k] = 0;
			}
			// number of item types grows with the level
			if (pDifficulty == 1)
				typeCount = 6 + levelNumber / 3;
			if (pDifficulty == 2)
				typeCount = 7 + levelNumber / 3;
			if (pDifficulty == 3)
				typeCount = 8 + levelNumber / 3;
			if (typeCount > 10)
				typeCount = 10;

			generateBoard(pDifficulty, typeCount);
			
			shakeTimer = 0;
			if (pNewGame == 1) {
				score = 0;
			}
			messagesActive = false;
			clearCountdown = 0;
			// The board stays frozen for 20 updates while paint shows the ready banner and the
			// level goal.
			readyTimer = 20;
		}
		screenState = 1; // 1 = Game
	}

  //update menus 
	private void updateScreen() {
	
    // Handles each non-board screen once per frame: clamps menuIndex to the screen's range, runs
    // the pendingCommand set by handleFire and switches screens. pendingCommand is cleared at the
    // end, so a command acts only in the frame it was chosen.
    animating = true;  
		if (warningTimer > 0) {
			warningTimer--;
			needsRedraw = true;
		} 
		if (menuIndex < 1)
			menuIndex = 1;
		if (screenState == 2) {
			// main menu
			if (titleStage == 1)
				pendingCommand = 0;
			// The first key on the title moves to stage 2. While still in stage 1, commands are
			// dropped so that key cannot also select an entry.
			if ((keyHeld == 1) && (titleStage == 1))
				titleStage = 2;
			if (menuIndex > 5)
				menuIndex = 5; 
			if ((extendedMenu == false) && (menuIndex < 2))
				menuIndex = 2;
			// continue
			if (pendingCommand == 1) {
				menuChanged = true;
				if (extendedMenu == true) {
					startStage(99, levelNumber, 0);
				}
			} 
			//Level select
			if (pendingCommand == 2) {
				menuChanged = true;
				changeScreen(8);
			} 
			// load saved game
			if (pendingCommand == 3) {
				menuChanged = true;
				// A savedStage of 0 means no saved game, and the warning text then shows for 10
				// frames.
				if (savedStage > 0)  
					startStage(98, savedStage, 0);
				else {
						warningTimer = 10;
						needsRedraw = true;
				}
			}
			// options
			if (pendingCommand == 4) {
				menuChanged = true;
				changeScreen(5);
			}
			// quit, saving a running game
			if (pendingCommand == 5) {
				// Quitting from a running game copies live slots, in slot order, into the saved
				// arrays before the record is written. Quitting from the plain menu writes the
				// settings and leaves the earlier save as it was.
				if (extendedMenu) {
					savedLevel   = levelIndex;
					savedStage   = levelNumber;
					savedScore   = score;
					savedTimer   = timeLeft;
					savedBonus  = remainingItems;                
					int n = 0;
					for (int u = 0; u < itemCapacity; u++) {
						if (itemType[u] > -1) {
							savedItemX[n] = itemX[u];
							savedItemY[n] = itemY[u];
							savedItemType[n] = itemType[u];
							savedItemColumn[n++] = itemColumn[u];
						}
					}
				}
				persistRecords(2);	          
				// run leaves its loop after this frame and calls destroyApp.
				stopRequested = true;
			}
		}

		// help pages
		if (screenState == 4) {
			pendingCommand = 0;
			if (leftPressed == 1) {
				pageDirection = 1;
				pendingCommand = 1;
				leftPressed = 0;
            }
			if (rightPressed == 1) {
				pageDirection = 2;
				pendingCommand = 2;
				rightPressed = 0;                
            }
			if ((pendingCommand == 1) && (pageIndex > 1))
				pageIndex--;
			if (selectPressed == 1) {
				menuChanged = true;
				changeScreen(2);
			}
			if ((pendingCommand == 2) && (pageIndex < 9))
				pageIndex++;
		}
		// options menu
		if (screenState == 5) {
			if (menuIndex > 6)
				menuIndex = 6;
			//Music on and off
			if (pendingCommand == 1) { 
				musicOn = !musicOn;
				pendingCommand = 0;
				if (!musicOn)
					sound.play(null, 0);
				else
					sound.play("/title.mp3", 127); 
            }
			//background on and off
			if (pendingCommand == 2) {
				backgroundOn = !backgroundOn;
				pendingCommand = 0;
            }
			//Language
			if (pendingCommand == 3) {
				// Negation flips between -1 and 1. A languageMode of 0 stays 0, and loadLanguage
				// then uses /langEN.txt.
				languageMode = -languageMode; 
				loadLanguage(languageMode);
				pendingCommand = 0; 
            }
			//HIGHSCORES
			if (pendingCommand == 4) {
				menuChanged = true;
				changeScreen(11);
            }
			//help
			if (pendingCommand == 5) {
				menuChanged = true;
				loadHelp(languageMode);
				changeScreen(4);
            }
			//About
			if (pendingCommand == 6) {
				menuChanged = true;
				changeScreen(9);
			}
			// Leaving the options screen saves the settings to the record.
			if (selectPressed == 1) {
				if (!musicOn)
					menuChanged = true;
				persistRecords(2);
				changeScreen(2);
			} 
		}
		// mode selection
		if (screenState == 8) {
			needsRedraw = true;
			pendingCommand = 0;
			int menuPressed = 0;
			if (leftPressed == 1) {
				pageDirection = 1;
				pendingCommand = 1;
				leftPressed = 0;
				menuPressed = 1;
			}
			if (rightPressed == 1) {
				pageDirection = 2;
				pendingCommand = 2;
				rightPressed = 0;
				menuPressed = 1;
			}
			if ((pendingCommand == 1) && (modeIndex > 1)) { 
				modeIndex--;
            }

			if ((pendingCommand == 2) && (modeIndex < 3)) {
				modeIndex++;
            }
			// Fire starts level 1 of the displayed difficulty as a new game, with the score reset.
			if (actionPending == 1) {
				startStage(modeIndex, 1, 1);
            } 

			if (selectPressed == 1) {
				menuChanged = true;
				changeScreen(2);
            } 
			// Rebuilds the icon preview after a mode change with 6, 7 or 8 icons, the type count
			// at level 1 of each difficulty (for example 6 + 1/3 = 6 for difficulty 1).
			if (menuPressed == 1) {
				for (int ma = 0; ma < 10; ma++)
					menuIconState[ma] = -1; 
				if (modeIndex == 1) { 
					for (int ma = 0; ma < 6; ma++) {
						menuIconState[ma] = 1;
						menuIconY[ma] = 247;
						menuIconX[ma] = centerX - (cellSize * 2) + ma * cellSize - iconHalf;
					}
				} 
				if (modeIndex == 2) {
					for (int ma = 0; ma < 7; ma++) {
						menuIconState[ma] = 1;
						menuIconY[ma] = 247;
						menuIconX[ma] = centerX - (cellSize * 3) + ma * cellSize;
					}
				} 
				if (modeIndex == 3) {
					for (int ma = 0; ma < 8; ma++) {
						menuIconState[ma] = 1;
						if (ma < 7) {
							menuIconY[ma] = 230;
							menuIconX[ma] = centerX - (cellSize * 3) + ma * cellSize;
						} else {
							menuIconY[ma] = 265;
							menuIconX[ma] = centerX - (cellSize * 1)
									+ (ma - 6) * cellSize;
						}
					}
				}
			}
			// Each frame, a visible icon restarts at state 4 when nextRandomValue(10) returns 1,
			// then counts down. paint shows the highlighted image while the state is above 0.
			for (int ma = 0; ma < 10; ma++) {
				if (menuIconState[ma] > -1) {
					if (nextRandomValue(10) == 1) {
						menuIconState[ma] = 4; // restart Animation
					}
					if (menuIconState[ma] > 0) { // and animate till 0 again
						menuIconState[ma]--;
					} 
				} 
			}
		}
    
    
		//State 9: About
		if (screenState == 9) {
			menuIndex = 1;
			if (selectPressed == 1) {
				menuChanged = true;
				changeScreen(2);
			}
		}
		// logo screen
    if (screenState == 10) {
			menuIndex = 0;           
		}
		// highscore table
		if (screenState == 11) {
			if (selectPressed == 1) {
				menuChanged = true;
				changeScreen(2);
			}
			pendingCommand = 0;
			if (leftPressed == 1) {
				pageDirection = 1;
				pendingCommand = 1;
				leftPressed = 0;
            }
			if (rightPressed == 1) {
				pageDirection = 2;
				pendingCommand = 2;
				rightPressed = 0;                
            }
			// High-score pages run from 0 to 2, one per difficulty, and start at the current
			// levelIndex - 1.
			if ((pendingCommand == 1) && (pageIndex > 0))
				pageIndex--;
			if ((pendingCommand == 2) && (pageIndex < 2))
				pageIndex++;
		}
		// name entry
		if (screenState == 12) {
			if ((leftPressed == 1) && (nameCursor > 0)) {
				nameCursor--;
				leftPressed = 0;
            }
			if ((rightPressed == 1) && (nameCursor < nameLength - 1)) {
				nameCursor++;
				rightPressed = 0;
            }
			// Up turns a blank into 'A' and steps letters up to 'Z'. Down steps letters down,
			// turns 'A' into a blank and leaves a blank as it is.
			if (upPressed == 1) {
				upPressed = 0;
				if (highScoreNames[levelIndex - 1][rank - 1][nameCursor] == ' ')
					highScoreNames[levelIndex - 1][rank - 1][nameCursor] = 'A';
				else if (highScoreNames[levelIndex - 1][rank - 1][nameCursor] < 'Z')
					highScoreNames[levelIndex - 1][rank - 1][nameCursor]++;
            }
			if (downPressed == 1) {
				downPressed = 0;
				if (highScoreNames[levelIndex - 1][rank - 1][nameCursor] == ' ')
					highScoreNames[levelIndex - 1][rank - 1][nameCursor] = ' ';
				else if (highScoreNames[levelIndex - 1][rank - 1][nameCursor] == 'A')
					highScoreNames[levelIndex - 1][rank - 1][nameCursor] = ' ';
				else
					highScoreNames[levelIndex - 1][rank
							- 1][nameCursor] = (char) (highScoreNames[levelIndex
							- 1][rank - 1][nameCursor] - 1);
            }    
			// Confirming writes the record, including the new name, and then shows the table.
			if (selectPressed == 1) {
				menuChanged = true;
				persistRecords(2);				
				changeScreen(11);
				needsRedraw = true;
			}
		}
		// language selection
		if (screenState == 13) {
			if (menuIndex > 2)
				menuIndex = 2; 
			// The first entry sets languageMode -1 and the second 1. The choice is saved at once,
			// so later starts skip this screen.
			if (pendingCommand == 1) {
				languageMode = -1;
				loadLanguage(languageMode);
				persistRecords(2);
				needsRedraw = true;
				changeScreen(30);
			}
			if (pendingCommand == 2) {
				languageMode = 1;
				loadLanguage(languageMode);
				persistRecords(2);
				needsRedraw = true;
				changeScreen(30);
			}
		}
		// sound selection
		if (screenState == 30) {
			if (menuIndex > 2)
				menuIndex = 2; 
			if (pendingCommand == 1) {
				musicOn = true;
				needsRedraw = true;
				changeScreen(10);
			}
			if (pendingCommand == 2) {
				musicOn = false;
				needsRedraw = true;
				changeScreen(10);
			}
		}
		pendingCommand = 0;
	}

	private void clearMatchFlags() {
		for (int k = 0; k < itemCapacity; k++)
			if (itemType[k] > -1) {
				itemMatched[k] = 0;
			}
	}

	//searches for groups of three
	private boolean findMatches() {
		// Marks every resting item that sits between two resting items of its own type along a
		// row, a column or either diagonal, so the inner items also cover runs of four or five.
		// Marked items are then removed, each giving points, a floating text, an explosion and 10
		// more frames on the clock.
		clearMatchFlags();
		boolean found = false;
		for (int k = 0; k < itemCapacity; k++) {
			if ((itemType[k] > -1) && (itemStatic[k] == 0)) {
				if ((itemNeighbors[k][dirWest] > -1)
						&& (itemNeighbors[k][dirEast] > -1)
						&& (itemStatic[itemNeighbors[k][dirWest]] == 0)
						&& (itemStatic[itemNeighbors[k][dirEast]] == 0)) {          
					if ((itemType[k] == itemType[itemNeighbors[k][dirWest]])
							&& (itemType[k] == itemType[itemNeighbors[k][dirEast]])) {
						itemMatched[k] = 1;
						itemMatched[itemNeighbors[k][dirWest]] = 1;
						itemMatched[itemNeighbors[k][dirEast]] = 1;
						found = true; 
					}
				}
				if ((itemNeighbors[k][dirNorth] > -1)
						&& (itemNeighbors[k][dirSouth] > -1)
						&& (itemStatic[itemNeighbors[k][dirNorth]] == 0)
						&& (itemStatic[itemNeighbors[k][dirSouth]] == 0)) {
					if ((itemType[k] == itemType[itemNeighbors[k][dirNorth]])
							&& (itemType[k] == itemType[itemNeighbors[k][dirSouth]])) {
						itemMatched[k] = 1;
						itemMatched[itemNeighbors[k][dirNorth]] = 1;
						itemMatched[itemNeighbors[k][dirSouth]] = 1;
						found = true; 
					}
				}
				if ((itemNeighbors[k][dirSouthEast] > -1)
						&& (itemNeighbors[k][dirNorthWest] > -1)
						&& (itemStatic[itemNeighbors[k][dirSouthEast]] == 0)
						&& (itemStatic[itemNeighbors[k][dirNorthWest]] == 0)) {
					if ((itemType[k] == itemType[itemNeighbors[k][dirSouthEast]])
							&& (itemType[k] == itemType[itemNeighbors[k][dirNorthWest]])) {
						itemMatched[k] = 1;
						itemMatched[itemNeighbors[k][dirSouthEast]] = 1;
						itemMatched[itemNeighbors[k][dirNorthWest]] = 1;
						found = true;
					}
				}
				if ((itemNeighbors[k][dirSouthWest] > -1)
						&& (itemNeighbors[k][dirNorthEast] > -1)
						&& (itemStatic[itemNeighbors[k][dirSouthWest]] == 0)
						&& (itemStatic[itemNeighbors[k][dirNorthEast]] == 0)) {
					if ((itemType[k] == itemType[itemNeighbors[k][dirSouthWest]])
							&& (itemType[k] == itemType[itemNeighbors[k][dirNorthEast]])) {
						itemMatched[k] = 1;
						itemMatched[itemNeighbors[k][dirSouthWest]] = 1;
						itemMatched[itemNeighbors[k][dirNorthEast]] = 1;
						found = true; 
					}
				}

			}
		}
		if (found) {
			for (int k = 0; k < itemCapacity; k++) {
				if (itemType[k] > -1) {
					if (itemMatched[k] > 0) {
					  // Points depend on comboCount, the number of match passes since the last
					  // selection. The first pass gives 10 per item, the next cascade 20 and so on
					  // up to 60 at comboCount 5; from 6 on no case applies and the value stays
					  // 10.
					  int points=10;
					  if (comboCount==1) points=20;
					  if (comboCount==2) points=30;
					  if (comboCount==3) points=40;
					  if (comboCount==4) points=50;
					  if (comboCount==5) points=60;                                                  
                    
						showMessage(itemX[k], itemY[k], "" + (points) + "");
						score += points;
						// free column space
						columnFill[itemColumn[k]]--;
						remainingItems--;
						addEffect(itemX[k], itemY[k]);
						clearItem(k);
						if (gameOver == false)
							timeLeft += 10;
						if (timeLeft > trackLength)
							timeLeft = trackLength;         
					}
					if (remainingItems > 0)
						setMessage(langStrings[11] + " " + remainingItems + " "
								+ langStrings[12]);
                
					flashTimer = 5;         
				}
			}
		}
		if (found) {
			for (int k = 0; k < itemCapacity; k++) {
				if (itemType[k] > -1) {
					itemDx[k] = 0;
					itemDy[k] = 0;
				}
			}
		}
		if (found)
			comboCount++;          
		if ((swapTimer > 0) && (found)) {
			// the swap produced a match: stop moving
			itemDx[selectedItem] = 0;
			itemDy[selectedItem] = 0;
			itemDx[partnerItem] = 0;          
			itemDy[partnerItem] = 0;          
			swapTimer = 0;
			dragState = 1;
			partnerItem = -1;
			selectedItem = -1;
     }
		// no match: move both items back
		if ((found == false) && (swapTimer==999)) {
			// Reversing the step directions and starting swapBackTimer makes advanceSwapBack
			// retrace the same 34 pixels.
			swapBackTimer = 1;
			swapTimer = 0;
			itemDx[selectedItem] = -itemDx[selectedItem];
			itemDy[selectedItem] = -itemDy[selectedItem];
			itemDx[partnerItem] = -itemDx[partnerItem];
			itemDy[partnerItem] = -itemDy[partnerItem];
		}
		return found;
	}

	// gives matched items a new random type so that the board starts without matches
	private boolean replaceMatched() {
		// Uses the same three-in-line tests as findMatches but over all live items regardless of
		// itemStatic. Instead of removing anything, it gives items new types from nextRandomValue,
		// and it returns true when any line was found in this pass.
		boolean found = false;
		for (int k = 0; k < itemCapacity; k++) {
			if (itemType[k] > -1) {
				if ((itemNeighbors[k][dirWest] > -1)
						&& (itemNeighbors[k][dirEast] > -1)) {
					if ((itemType[k] == itemType[itemNeighbors[k][dirWest]])
							&& (itemType[k] == itemType[itemNeighbors[k][dirEast]])) {
						  found = true;
					}
					} 
				if ((itemNeighbors[k][dirNorth] > -1)
						&& (itemNeighbors[k][dirSouth] > -1)) {
					if ((itemType[k] == itemType[itemNeighbors[k][dirNorth]])
							&& (itemType[k] == itemType[itemNeighbors[k][dirSouth]])) {						
						  found = true;
					}
				}
				if ((itemNeighbors[k][dirSouthEast] > -1)
						&& (itemNeighbors[k][dirNorthWest] > -1))
					if ((itemType[k] == itemType[itemNeighbors[k][dirSouthEast]])
							&& (itemType[k] == itemType[itemNeighbors[k][dirNorthWest]])) {
						  found = true;
					}
				if ((itemNeighbors[k][dirSouthWest] > -1)
						&& (itemNeighbors[k][dirNorthEast] > -1))
					if ((itemType[k] == itemType[itemNeighbors[k][dirSouthWest]])
							&& (itemType[k] == itemType[itemNeighbors[k][dirNorthEast]])) {
						  found = true; 
					}
				if (found) {
					itemType[k] = nextRandomValue(typeCount);
				}
			}
		}
		return found;
	}

	/**
	 * Moves both swap items one pixel along their steps while swapTimer counts 1 to 34, covering
	 * the 34-pixel pitch. The next call swaps their itemColumn values, marks the swap done with
	 * 999 and relinks neighbors. updateGameplay calls this four times per frame, so a swap takes
	 * about nine frames; it always returns false.
	 */
	private boolean advanceSwap() {
		int t;
		boolean movedItem = false;
		if ((swapTimer > 0) && (swapTimer!=999)) {
			if (swapTimer < cellSize + cellGap + 1) {
				swapTimer++;
				itemX[selectedItem] += itemDx[selectedItem];
				itemY[selectedItem] += itemDy[selectedItem];
				itemX[partnerItem] += itemDx[partnerItem];
				itemY[partnerItem] += itemDy[partnerItem];
				animating = false;
			} else { 
				t = itemColumn[selectedItem];
				itemColumn[selectedItem] = itemColumn[partnerItem];
				itemColumn[partnerItem] = t;
				swapTimer = 999; // swap done, check for matches
				updateNeighbors();
			}
		}
		return movedItem;
	}

	/**
	 * Mirror of advanceSwap for the way back. At the end it also zeroes the steps, swaps the
	 * columns back and returns to the free-cursor state with partnerItem cleared.
	 */
	private boolean advanceSwapBack() {
		int t;
		boolean movedItem = false;
		if (swapBackTimer > 0) {
			if (swapBackTimer < cellSize + cellGap + 1) {
				swapBackTimer++;
				itemX[selectedItem] += itemDx[selectedItem];
				itemY[selectedItem] += itemDy[selectedItem];
				itemX[partnerItem] += itemDx[partnerItem];
				itemY[partnerItem] += itemDy[partnerItem];
				animating = false;
			} else {
				t = itemColumn[selectedItem];
				itemColumn[selectedItem] = itemColumn[partnerItem];
				itemColumn[partnerItem] = t;
				itemDx[selectedItem] = 0;
				itemDy[selectedItem] = 0;
				itemDx[partnerItem] = 0;
				itemDy[partnerItem] = 0;
				swapTimer = 0;
				swapBackTimer = 0;
				dragState = 1;
				partnerItem = -1;
				updateNeighbors();
			}
		}
		return movedItem;
	}

	/**
	 * Removes a live item for 10 points with a text and an explosion, ignoring free slots and
	 * negative k. Only types 0 to 10 count against remainingItems, so extras 11 to 14 do not
	 * advance the goal.
	 */
	private void destroyItem(int k) {
		int points;
		if ((k > -1) && (itemType[k]> -1)) {
			points = 10;
			showMessage(itemX[k], itemY[k], "10");
			score += points;
			if (itemType[k] <= 10) { 
				remainingItems--;
			setMessage(langStrings[11] + " " + remainingItems + " "
					+ langStrings[12]);
			}
			addEffect(itemX[k], itemY[k]);
			columnFill[itemColumn[k]]--; clearItem(k);
		}
	}

	// types 10 to 14 are the extras; returns the type when one was triggered
	private int triggerSpecial(int k) {
		// Returns 0 for plain types and otherwise the type itself, then destroys the extra. Type
		// 10 destroys all eight linked neighbors after refreshing the links, and 11 refills the
		// clock. Type 12 destroys every item and starts the 17-frame clear leading to the next
		// level, and 13 starts a 100-frame shake during which picking any item destroys it. Type
		// 14 applies one of those three effects at random.
		int points = 0;
		int a = 0, b = 0, c = 0, d = 0, e = 0, f = 0, g = 0, h = 0, j = 0;
		if (itemType[k]== 10) { 
			points = 10;
			updateNeighbors();
			a = itemNeighbors[k][dirNorth];
			if (a > -1)
				destroyItem(a);
			b = itemNeighbors[k][dirSouth];
			if (b > -1)
				destroyItem(b);
			c = itemNeighbors[k][dirWest];
			if (c > -1)
				destroyItem(c);
			d = itemNeighbors[k][dirEast]; 
			if (d > -1)
				destroyItem(d);
			e = itemNeighbors[k][dirSouthEast];
			if (e > -1)
				destroyItem(e); 
			f = itemNeighbors[k][dirSouthWest];
			if (f > -1)
				destroyItem(f);
			g = itemNeighbors[k][dirNorthEast];
			if (g > -1)
				destroyItem(g); 
			h = itemNeighbors[k][dirNorthWest];
			if (h > -1)
				destroyItem(h);
		}             
		if (itemType[k]== 11) { 
			points = 11;
			timeLeft = trackLength;
			setMessage(langStrings[16]);
		}
		if (itemType[k]== 12) { 
			points = 12;    
			clearCountdown = 17;
			for (j = 0; j < itemCapacity; j++) {
				if (itemType[j] > -1) {
					destroyItem(j);
				}
			}         
			setMessage(langStrings[17]);
		}
		if (itemType[k]== 13) { 
			points = 13;
			setMessage(langStrings[18]);
			messageTimer = 100;
			shakeTimer = 100;
		}
		if (itemType[k]== 14) { 
			points = 14;
			int i = gameRandom.nextInt() % 3;
			if (i < 0)
				i = -i;
			if (i == 0) {
				timeLeft = trackLength;
				setMessage(langStrings[16]);
			} 
			if (i == 1) {
				clearCountdown = 17;
				for (j = 0; j < itemCapacity; j++) {
					if (itemType[j] > -1) {
						destroyItem(j);
					}
				}                 
				setMessage(langStrings[17]);
			}
			if (i == 2) {
				setMessage(langStrings[18]);
				messageTimer = 100;
				shakeTimer = 100;
			}
		} 
		//delete item
		if (points > 0) {
			destroyItem(k);
		}
		return points;
	}

	private boolean hasSameNeighbor(int k, int dir) {
		// True when item k has a same-type neighbor in any direction other than dir.
		boolean retval = false;
		for (int m = 0; m < 8; m++) {
			if ((m != dir) && (itemNeighbors[k][m] > -1)
					&& (itemType[k]== itemType[itemNeighbors[k][m]])) {
				retval = true;
			}
		}
		return retval;
	}

	// checks the neighbours of the item lying opposite to dir
	private boolean isIsolated(int k, int dir) {  
		// Looks at the item on the side opposite dir. It returns false when one of that item's
		// neighbors, other than the one in direction dir, has k's type, and true otherwise,
		// including when nothing lies opposite.
		boolean retval = true;
		int rem = -1;
		int n;
		n = 1;
		if (dir == dirWest)
			n = dirEast;
		if (dir == dirEast)
			n = dirWest;
		if (dir == dirNorth)
			n = dirSouth;
		if (dir == dirSouth)
			n = dirNorth;
		if (dir == dirSouthEast)
			n = dirNorthWest;
		if (dir == dirSouthWest)
			n = dirNorthEast;
		if (dir == dirNorthWest)
			n = dirSouthEast;
		if (dir == dirNorthEast)
			n = dirSouthWest; 
		if (itemNeighbors[k][n] > -1)
			rem = itemNeighbors[k][n];
		if (rem > -1) {
			boolean have = false; 
			for (int p = 0; p < 8; p++) {
				if ((p != dir) && (itemNeighbors[rem][p] > -1)
						&& (itemType[k]== itemType[itemNeighbors[rem][p]])) {
					have = true;
				}
			}
			if (have == true)
				retval = false;
		}
		return retval;
	}

	/**
	 * Counts a move as available when an item has a resting same-type neighbor plus either another
	 * same-type neighbor or a same-type item around the cell opposite. It checks these link
	 * patterns rather than trying swaps, and a true result makes updateGameplay seed
	 * board-clearing extras.
	 */
	private boolean noMoveLeft() {
		int k;
		boolean noMove = true;
		for (k = 0; k < itemCapacity; k++) {
			if (itemType[k]> -1) {
				for (int dir = 0; dir < 8; dir++) {
					if ((itemNeighbors[k][dir] > -1)  
						&& (itemStatic[itemNeighbors[k][dir]] == 0)     
						) {
					if (   
							(itemType[k]== itemType[itemNeighbors[k][dir]])
							&& (
                  (hasSameNeighbor(k, dir) == true)  
                  ||   
                  (isIsolated(k, dir) == false)
                 )
						) {
                        
						noMove = false;
					}
				}
			}
		}
		} 
		return noMove;
	}    
    
	private void updateGameplay() {
		// One board frame. Slot searches restart, the ready freeze counts down, and then, unless
		// over or paused, the steps run in order: level clear, shake, clear countdown, cursor and
		// selection, swap and match stepping, gravity and refill. Floating texts, effects and the
		// clock advance on every frame after the ready freeze.
		int k;               
		nextItemSlot = 0;
		nextMessageSlot = 0;
		nextEffectSlot = 0;
		nextCounterSlot = 0;
		pendingCount = 0;
		k = 0;
    animating = false;
    
    if (readyTimer>0) readyTimer--;
        
    if (readyTimer==0) {
		if ((gameOver == false) && (paused == false)) {
			if (flashTimer > 0)
				flashTimer--;      
			// all required items removed: clear the board
			if ((remainingItems <= 0) && (clearCountdown == 0)) {
				// Because clearCountdown is then non-zero, this does not fire again while
				// remainingItems stays at or below 0 during the 17 frames.
				clearCountdown = 17;
				for (k = 0; k < itemCapacity; k++) {
					if (itemType[k] > -1) {
						destroyItem(k);
					}
				} 
				setMessage(langStrings[19]);
			}
			if (shakeTimer>0) {
			  shakeTimer--;
				setMessage(langStrings[18]);
				messageTimer=2;                
      }      
			if (clearCountdown > 0) {
				clearCountdown--;
				cursorY = -40;
				cursorX = -40;
				selectedItem = -1;
				partnerItem = -1;
				animating = false;
				if (clearCountdown == 0) {
					// The next level keeps the difficulty and the score (pNewGame 0).
					startStage(levelIndex, levelNumber + 1, 0); // next level
				}
			}
			if ((dragState > 0) && (clearCountdown == 0)) {   
				animating = true;
				// no move left: turn random items into board-clearing extras
				if ((frameTick % 50 == 0) && (noMoveLeft() == true)) {
					for (k = 0; k < itemCapacity; k++) {
						// nextInt() % 20 == 1 holds only for positive values, about one item in 40
						// per check, and the check runs every 50 frames.
						if ((itemType[k] > -1) && (gameRandom.nextInt() % 20 == 1)) {
							addEffect(itemX[k], itemY[k]);
							itemType[k] = 12;
						}
					}
				} 
			} else
				animating = false;


			if (dragState > 0) {
				if ((leftPressed == 1)
						&& (cursorX > boardLeft + iconHalf + 5)) {
					cursorX -= cellSize + cellGap;
				}
				if ((rightPressed == 1)
						&& (cursorX < screenWidth - iconHalf - boardLeft - 5)) {
					cursorX += cellSize + cellGap;
				}
				if ((upPressed == 1)
						&& (cursorY > (cellSize + 2))) {
					cursorY -= cellSize + cellGap;
				}

				if ((downPressed == 1)
						&& (cursorY < (rowCount - 1) * cellSize + rowCount + boardTop)) {
					cursorY += cellSize + cellGap;
				}
				// highlight the item under the cursor
				if (actionPending == 0) { 
					for (k = 0; k < itemCapacity; k++) {
						if ((itemType[k] > -1) && (cursorX == itemX[k])
								&& (cursorY == itemY[k])) {
							itemFrame[k] = 2;
						}
					}
				}
				int special = 0;
				// select the item under the cursor
				if ((swapTimer == 0) && (swapBackTimer == 0)
						&& (actionPending == 1)) {
					comboCount=0;
					for (int ma = 0; ma < itemCapacity; ma++) {
						if ((itemType[ma] > -1) && (cursorX == itemX[ma])
								&& (cursorY == itemY[ma])) {
							selectedItem = ma;
							// During a shake, the picked item is destroyed outright.
							// triggerSpecial then finds a free slot and returns 0, and the shake
							// check below keeps it from becoming the first of a pair.
							if (shakeTimer > 0) {
								destroyItem(ma);
							}
							special = triggerSpecial(ma); 
						}
					}
					// A plain item picked with nothing selected becomes the first of the pair.
					// Clearing actionPending stops the next block from treating the same press as
					// the second pick.
					if ((shakeTimer==0) && (special == 0) && (dragState == 1)) { 
						partnerItem = selectedItem;
						dragState = 2;
						actionPending = 0;
					}
				}
				if ((swapTimer == 0) && (swapBackTimer == 0)
						&& (clearCountdown == 0)
						&& (actionPending == 1)
						) {
					if (dragState == 2) {
						System.out.println(special);  
						if (special > 0) {
							partnerItem = -1;
							selectedItem = -1;
							actionPending = 0;
						} 
						// second item must be adjacent to the first one
						if (special == 0) {
							if ((itemNeighbors[partnerItem][dirWest] != selectedItem)
									&& (itemNeighbors[partnerItem][dirEast] != selectedItem)
									&& (itemNeighbors[partnerItem][dirNorth] != selectedItem)
									&& (itemNeighbors[partnerItem][dirSouth] != selectedItem)
									&& (itemNeighbors[partnerItem][dirSouthEast] != selectedItem)
									&& (itemNeighbors[partnerItem][dirSouthWest] != selectedItem)
									&& (itemNeighbors[partnerItem][dirNorthEast] != selectedItem)
									&& (itemNeighbors[partnerItem][dirNorthWest] != selectedItem)) {
								partnerItem = -1;
								dragState = 0;
							} else {
								// Steps are chosen so the two items move into each other's cells.
								// When selectedItem is the partner's West link (left), the partner
								// moves -1 in X and the selected item +1; swapTimer 1 starts
								// advanceSwap.
								swapTimer = 1;
								if (itemNeighbors[partnerItem][dirWest] == selectedItem) {
									itemDx[partnerItem] = -1;
									itemDx[selectedItem] = 1;
								}
								if (itemNeighbors[partnerItem][dirEast] == selectedItem) {
									itemDx[partnerItem] = 1;
									itemDx[selectedItem] = -1;
								}
								if (itemNeighbors[partnerItem][dirSouth] == selectedItem) {
									itemDy[partnerItem] = 1;
									itemDy[selectedItem] = -1;
								}
								if (itemNeighbors[partnerItem][dirNorth] == selectedItem) {
									itemDy[partnerItem] = -1;
									itemDy[selectedItem] = 1;
								}
								if (itemNeighbors[partnerItem][dirSouthEast] == selectedItem) {
									itemDx[partnerItem] = -1;
									itemDx[selectedItem] = 1;
									itemDy[partnerItem] = -1;
									itemDy[selectedItem] = 1;
								}
								if (itemNeighbors[partnerItem][dirSouthWest] == selectedItem) {
									itemDx[partnerItem] = 1;
									itemDx[selectedItem] = -1;
									itemDy[partnerItem] = -1;
									itemDy[selectedItem] = 1;
								}
								if (itemNeighbors[partnerItem][dirNorthEast] == selectedItem) {
									itemDx[partnerItem] = -1;
									itemDx[selectedItem] = 1;
									itemDy[partnerItem] = 1;
									itemDy[selectedItem] = -1;
								}
								if (itemNeighbors[partnerItem][dirNorthWest] == selectedItem) {
									itemDx[partnerItem] = 1;
									itemDx[selectedItem] = -1;
									itemDy[partnerItem] = 1;
									itemDy[selectedItem] = -1;
								}
							}
						}
					}
				} 
				leftPressed = 0;
				rightPressed = 0;
				downPressed = 0;                
				upPressed = 0;
				actionPending = 0;
			} 
			// Switched on once the board first settles. From then on, each frame advances a swap
			// four pixels, checks for matches and advances a reversal four pixels, and since
			// findMatches runs every frame, cascades after falls are matched here as well.
			if ((autoPlayState > 0) && (clearCountdown == 0)) {
				advanceSwap();
				advanceSwap();
				advanceSwap();
				advanceSwap();
				findMatches();
				advanceSwapBack();
				advanceSwapBack();
				advanceSwapBack();
				advanceSwapBack();
			}
			if (partnerItem > -1)
				dragState = 2;
			else
				dragState = 1;        
			// let items fall while nothing is moving
			if ((flashTimer == 0) && (swapTimer == 0) && (swapBackTimer == 0)
					&& (!(dragState == 3))) {
				updateNeighbors();
				for (k = 0; k < itemCapacity; k++) {
					if (itemType[k] > -1) {
						itemStatic[k] = 1;
						// items in the bottom row rest
						if (itemY[k] > (((cellSize + cellGap) * (rowCount - 1)) + boardTop)) {
							itemStatic[k] = 0;
						}
					}
				} 
				// items with an item below rest
				for (k = 0; k < itemCapacity; k++) {
					if ((itemType[k] > -1) && (itemNeighbors[k][dirSouth] > -1)) {
						itemStatic[k] = 0;
					}
				}
				for (k = 0; k < itemCapacity; k++) {
					if (itemType[k] > -1) {
						if (itemStatic[k] == 1) {
							// A falling item drops a whole pitch per frame. Any fall sets
							// dragState 0, which hides the hand and skips selection in the next
							// frame.
							itemY[k] += cellSize + cellGap;
							dragState = 0;
							itemFrame[k] = 2;
							animating = false;
						}
						if ((gameRandom.nextInt() % 500) == 0) {
							itemFrame[k] = 4;
						}
						if (shakeTimer>0) {
							if (nextRandomValue(10)>5) {
							  itemFrame[k] = 2; 
                }
                else itemFrame[k] = 0; 
            }
						if (itemFrame[k] > 0)
							itemFrame[k]--;
						// rarely turn a resting item into a treasure chest
						if ((k != selectedItem) && (k != partnerItem)
								&& (itemStatic[k] == 0)
								&& (gameRandom.nextInt() % 22000 == 0)
								) {
							addEffect(itemX[k], itemY[k]);
							itemType[k] = 14;
                            
						}
					}

				}
				if (partnerItem > -1) {
					itemFrame[partnerItem] = 1;
				}
				if (selectedItem > -1) {
					itemFrame[selectedItem] = 1;
				}
				// refill columns that are not full
				if (clearCountdown == 0) {
					// Refill runs every second frame: each column short of seven items gets one
					// item spawned 297 pixels above the bottom row's Y. About one refill in 60 is
					// an extra of type 10 to 13, while type 14 only comes from the rare conversion
					// above.
					if (frameTick % 2 == 0) {
						for (k = 0; k < columnCount; k++) {
							if (columnFill[k] < rowCount) {
								// random item
								int newType = gameRandom.nextInt() % typeCount;
								if (newType < 0)
									newType = -newType;
								if (gameRandom.nextInt() % 60 == 0) {
									newType = gameRandom.nextInt() % 4;
									if (newType < 0)
										newType = -newType;
									newType += 10;
								}
								spawnFallingItem((k * (cellSize + cellGap)
										+ iconHalf + boardLeft),
										(rowCount - 1) * (cellSize + cellGap)
												+ boardTop, newType, k);
							}
						}
					}
				}
			}  
			// Once the board has settled with nothing selected, autoPlayState turns on swap and
			// match stepping and moves the cursor onto slot 1's item.
			if ((dragState == 1) && (autoPlayState == 0)) {
				autoPlayState = 1;
				cursorX = itemX[1];
				cursorY = itemY[1];
			}
		}          
		messagesActive = false;
		for (k = 0; k < messageCapacity; k++) {
			if (messageTime[k] > -1) {
				messagesActive = true;
				messageTime[k]--;
				messageY[k]--;
				animating = false;
			} else {
				clearMessage(k);
			}
		}
		if (messageTimer > 0)
			messageTimer--;

		for (k = 0; k < effectCapacity; k++) {
			if (effectFrame[k] > -1) {
				animating = false;
				if (effectFrame[k] < 5) {
					effectFrame[k]++;
				} else
					effectFrame[k] = -1;
			} 
		}

		// The clock runs down to -10 and stops there. Game over triggers only on the frame it
		// equals 0, and not during a clear countdown.
		if (timeLeft > -10)
			timeLeft--;
		if ((timeLeft == 0) && (paused == false) && (clearCountdown == 0)) {
			gameOver = true;
			setMessage(langStrings[10]);
			if (timeLeft == 0) {
				gameOverFlag = true;
            }
		}
		if (gameOver == true) {
			cursorX = -40;
			cursorY = -40;
			selectedItem = -1;
			partnerItem = -1;
			messageTimer = 0;
			for (k = 0; k < itemCapacity; k++) {
				if (itemType[k] > -1) {
					// After game over, roughly half the items per frame get a highlight, making
					// the board flicker.
					if (gameRandom.nextInt() > 5)
						itemFrame[k] = 4; 
					if (itemFrame[k] > 0)
						itemFrame[k]--;
				}
			}
            
		} 
		}               
		if (skipInput == true) {
			actionPending = 0;
		}

	}

	/**
	 * Counts counterValue up to maxValue and then sets it back to step.
	 */
	private void tickCounter(int itr, int step, int maxValue) {
		if (counterValue[itr] < maxValue)
			counterValue[itr]++;
		else
			counterValue[itr] = step;
	}

	private void clearFlags() {
		bonusFlag = false;
		dropFlag = false;
		clearFlag = false;
		mergeFlag = false;
		sfxFlag = false;
		pauseFlag = false;
		skipInput = false;
		menuChanged = false;
		menuBusy = false;
		gameOverFlag = false;
	}

	/**
	 * Input becomes flags before either update runs, and frameTick advances once per frame. A
	 * screen change made inside an update is handled by the other updater from the next frame on.
	 */
	private void updateFrame() {
		processInput();
		clearFlags();    
		frameTick++;
		if (screenState == 1)
			updateGameplay();    
		if (screenState != 1)
			updateScreen();
	}


	/**
	 * Board frames are drawn in full on every call: background, items (plain or highlighted by
	 * itemFrame), the pair cursor, explosions, border tiles and the HUD. Menu screens are drawn
	 * when needsRedraw is set. The logo screen also advances its own timer here and switches to
	 * the main menu after 30 paints.
	 */
	public void paint(Graphics g) {
	
		int k, x;
		g.setColor(0, 0, 0);
		g.setClip(0, 0, screenWidth, screenHeight);

		if (screenState == 10) { // logo screen
			k = 0;        
			if (titleState == 0) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(companyLogo, (centerX) - (companyLogo.getWidth() / 2),
						(screenHeight - companyLogo.getHeight()) / 2, 0);
				if (titleTimer < 30) {
					titleTimer++;
				} else {
					if (musicOn) {
						sound.play("/title.mp3", 127);
            }
					changeScreen(2);
				}
			}
		}
    
		if (screenState == 1) {
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (backgroundOn)
				g.drawImage(backgroundImage, 0, 0, 0);
		}
		if (screenState == 1) {
			// Items on the field
			for (k = 0; k < itemCapacity; k++) {
				if (itemType[k] > -1) {
          if (itemType[k]<10) {
						if (itemFrame[k] == 0) g.drawImage(iconImages[itemType[k]], itemX[k] - iconHalf, itemY[k] - iconHalf, 0);
						else  g.drawImage(iconHighlightImages[itemType[k]], itemX[k] - iconHalf, itemY[k] - iconHalf, 0);
						
          }
          else {  
            g.drawImage(extraImages[itemType[k]-10], itemX[k] - iconHalf, itemY[k] - iconHalf, 0);
          
          }
				}
			} 

			// cursorImage frames the first picked item, drawn one pixel out from its icon.
			if ((dragState > 0) && (partnerItem > -1)) {
				g.drawImage(cursorImage, itemX[partnerItem] - iconHalf - 1, itemY[partnerItem]
						- iconHalf - 1, 0);
			}

			for (k = 0; k < effectCapacity; k++) {
				if (effectFrame[k] > -1) {
					g.drawImage(explosionImages[effectFrame[k]], effectX[k] - iconHalf,
							effectY[k] - iconHalf, 0);                            
            }
			}
			
			// Border tiles are 22 pixels apart: 14 side pieces from Y 22 to 308 and 10 top and
			// bottom pieces from X 22 to 220, followed by 22-pixel corners.
			for (k = 1; k < 15; k++) {
				g.drawImage(borderImages[4], 0, 22*k, 0);
				g.drawImage(borderImages[5], screenWidth-2, 22*k, 0);				 
			}				
			for (k = 1; k < 11; k++) {
				g.drawImage(borderImages[6], 22*k, 0, 0);
				g.drawImage(borderImages[7], 22*k, screenHeight-2, 0);				 
			}				
			
			g.drawImage(borderImages[0], 0, 0, 0);
      	g.drawImage(borderImages[1], 0, screenHeight-22, 0);
      	g.drawImage(borderImages[2], screenWidth-22, 0, 0);
      	g.drawImage(borderImages[3], screenWidth-22, screenHeight-22, 0);	
			g.drawImage(menuArrow, 8 + 212, 280 + 25, 0);			
			 

		} // IF state==1

		if (screenState == 1) {
			if ((paused == false) && (gameOver == false)) {       
          timeBarWidth = (58 * timeLeft / trackLength);
			}
			
			  if (readyTimer>0) {
					 drawText(g,langStrings[13] + " " + levelNumber, centerX,
					180, MODE_CENTER, 1);
					 drawText(g,langStrings[20] + " " + remainingItems + " "
					+ langStrings[21], centerX, 200, MODE_CENTER, 1);          
        }

			// time bar
			int timeBarX, timeBarY,timeBarLength,timeBarFull;
			timeBarX = 35;
			timeBarY = 275;
			timeBarFull = 60;
			// The time bar is clipped to 60·timeLeft/700 pixels, so 350 frames shows 30 pixels,
			// and nothing is drawn at or below 0.
			timeBarLength = ((timeBarFull * timeLeft) / trackLength);
			if (timeBarLength > 0) {
				g.setClip(timeBarX, timeBarY, timeBarLength, 7);
				g.drawImage(timeBarImage, timeBarX, timeBarY, 0);
			}

			drawText(g, (score + ""), 8 + 197, 273, MODE_RIGHT, 1);
			// The status line shows during normal play, or during the clear countdown when it is
			// langStrings[17]. That comparison is by reference and matches because setMessage
			// stores the same string object.
			if ((((gameOver == false) && (clearCountdown == 0) && (readyTimer == 0))
                           ||
                           (message==langStrings[17]))
                    && (messageTimer > 0))
				drawText(g, message, centerX, 280 + 7, MODE_CENTER, 1);
				
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(lineImage, 9, 256, 0);
			
			
			if (dragState>0) { 
      	g.drawImage(handImage, cursorX, cursorY, 0);
			}
			for (k = 0; k < messageCapacity; k++) {
				if (messageTime[k] > -1) {
					drawText(g, messageTexts[k], messageX[k],
							messageY[k] - 4, MODE_CENTER, 1);
				}
			}
			if (gameOver==true) {
				g.drawImage(gameOverImage, centerX - (gameOverImage.getWidth() / 2), 120, 0);        
			}
			if (clearCountdown>0) {
				g.drawImage(clearImage, centerX - (clearImage.getWidth() / 2), 120, 0);        
			}
			if (readyTimer>0) {
				g.drawImage(readyImage, centerX - (readyImage.getWidth() / 2), 100, 0);        
			}
			
		}   

		// menu screens are only redrawn when needed
		if (needsRedraw) {
  		if (screenState != 1) if (screenState != 10) {   
  			g.drawImage(backgroundImage, 0, 0, 0);
			if (titleStage == 1) {
				g.drawImage(santaImage, 11, 120, 0);
			}          
     			for (k = 1; k < 15; k++) {
        		g.drawImage(borderImages[4], 0, 22*k, 0);
        		g.drawImage(borderImages[5], screenWidth-2, 22*k, 0);           
        	}               
        	for (k = 1; k < 11; k++) {
        		g.drawImage(borderImages[6], 22*k, 0, 0);
        		g.drawImage(borderImages[7], 22*k, screenHeight-2, 0);           
        	}               
        	
        	g.drawImage(borderImages[0], 0, 0, 0);
          g.drawImage(borderImages[1], 0, screenHeight-22, 0);
          g.drawImage(borderImages[2], screenWidth-22, 0, 0);
          g.drawImage(borderImages[3], screenWidth-22, screenHeight-22, 0);   
        	
  			
  			if ((screenState != 2) || (extendedMenu)) {
   			 g.drawImage(menuArrow, 8 + 212, 280 + 25, 0);            
        }
        // no logo on the help and language screens
        if (screenState != 10) if (screenState != 13) if (screenState != 4) {
    			g.drawImage(logoImage, 10, 15, 0);
          if (extendedMenu)
            drawText(g, langStrings[9], centerX, 7, MODE_CENTER, 2); 
				} 
			}
			if (screenState == 2) {
				if (titleStage == 1) {
					drawText(g, langStrings[50], centerX, 280 + 25, MODE_CENTER, 2);
				}
				else {
			  if (!extendedMenu) {
			  	menuOffset = 129;
					if (menuIndex == 2)
						drawText(g, langStrings[1], centerX, 50 + menuOffset, MODE_CENTER, 2);
					else
						drawText(g, langStrings[1], centerX, 50 + menuOffset, MODE_CENTER, 1);
					if (menuIndex == 3)
						drawText(g, langStrings[2], centerX, 60 + menuOffset, MODE_CENTER, 2);
					else
						drawText(g, langStrings[2], centerX, 60 + menuOffset, MODE_CENTER, 1);
					if (menuIndex == 4)
						drawText(g, langStrings[3], centerX, 70 + menuOffset, MODE_CENTER, 2);
					else
						drawText(g, langStrings[3], centerX, 70 + menuOffset, MODE_CENTER, 1);
					if (menuIndex == 5)
						drawText(g, langStrings[5], centerX, 80 + menuOffset, MODE_CENTER, 2);
					else
						drawText(g, langStrings[5], centerX, 80 + menuOffset, MODE_CENTER, 1);
				if (warningTimer>0)
						drawText(g, langStrings[22], centerX, 30 + menuOffset, MODE_CENTER, 2);
				} 
				else { 
				  menuOffset = 124;
					if (menuIndex == 1)
						drawText(g, langStrings[0], centerX, 50 + menuOffset, MODE_CENTER, 2);
					else
						drawText(g, langStrings[0], centerX, 50 + menuOffset, MODE_CENTER, 1);
					if (menuIndex == 2)
						drawText(g, langStrings[1], centerX, 60 + menuOffset, MODE_CENTER, 2);
					else
						drawText(g, langStrings[1], centerX, 60 + menuOffset, MODE_CENTER, 1);
					if (menuIndex == 3)
						drawText(g, langStrings[2], centerX, 70 + menuOffset, MODE_CENTER, 2);
					else
						drawText(g, langStrings[2], centerX, 70 + menuOffset, MODE_CENTER, 1);
					if (menuIndex == 4)
						drawText(g, langStrings[3], centerX, 80 + menuOffset, MODE_CENTER, 2);
					else
						drawText(g, langStrings[3], centerX, 80 + menuOffset, MODE_CENTER, 1);
					if (menuIndex == 5)
						drawText(g, langStrings[6], centerX, 90 + menuOffset, MODE_CENTER, 2);
					else
						drawText(g, langStrings[6], centerX, 90 + menuOffset, MODE_CENTER, 1);
					if (warningTimer > 0)
						drawText(g, langStrings[22], centerX, 30 + menuOffset, MODE_CENTER, 2);
			 	} 
			 	drawText(g, langStrings[7], centerX, 280 + 25, MODE_CENTER, 2);
        }
        
			} else if ((screenState == 3) || (screenState == 6)) {} else if (screenState == 4) {
        drawText(g,langStrings[4], centerX, 35 + 10, MODE_CENTER, 2);
				menuOffset = 70;
				// Page p shows helpStrings (p-1)·13 to (p-1)·13 + 12, and pages 8 and 9 also draw
				// the extras' images.
				for (int line = 0; line < 13; line++) {
					drawText(g, helpStrings[line
							+ (pageIndex - 1) * 13], 25 + 10,
							20 + 11 * line + menuOffset, MODE_LEFT, 1);
				} 
				String extrasTitle = "";
				if (languageMode == -1) {
				 extrasTitle = "DIE EXTRAS" ;
        } 
				if (languageMode ==  1) {
				 extrasTitle =  "THE EXTRAS";
        }     	      
				if (pageIndex ==  8) {
  				drawText(g, extrasTitle, centerX, 20 + menuOffset, MODE_CENTER, 1);
  				g.drawImage(extraImages[0], 25 + 10, 41 + menuOffset, 0);
  				g.drawImage(extraImages[1], 25 + 10, 80 + menuOffset, 0);
  				g.drawImage(extraImages[2], 25 + 10, 118 + menuOffset ,0);
        }
				if (pageIndex ==  9) {        
  				drawText(g, extrasTitle, centerX, 20 + menuOffset, MODE_CENTER, 1);
  				g.drawImage(extraImages[3], 25 + 10, 53 + menuOffset, 0);
  				g.drawImage(extraImages[4], 25 + 10, 114 + menuOffset, 0);      
        }
				if (pageIndex > 1) {
					if (pageDirection == 1)
						drawText(g, "<<", 70, 280 + 20, MODE_LEFT, 2);
					else
						drawText(g, "<<", 70, 280 + 20, MODE_LEFT, 1); 
				}
				drawText(g, langStrings[15] + " " + pageIndex,
							centerX, 280 + 20, MODE_CENTER, 1);

				if (pageIndex < 9) {
					if (pageDirection == 2)
						drawText(g, ">>", 170, 280 + 20, MODE_RIGHT, 2);
					else
						drawText(g, ">>", 170, 280 + 20, MODE_RIGHT, 1);
				}
			} else if (screenState == 5) {
        menuOffset = 80;
        drawText(g, langStrings[3], centerX, 140, MODE_CENTER, 2);
				int font = 1;
				if (menuIndex == 1)
					font = 2;
				drawText(g, langStrings[30], 10 + 10,
						90 + menuOffset, MODE_LEFT, font);
				font = 1;
				if (menuIndex == 2)
					font = 2;
				drawText(g, langStrings[31], 10 + 10,
						100 + menuOffset, MODE_LEFT, font);
				font = 1;
				if (menuIndex == 3)
					font = 2;        
				drawText(g, langStrings[28], 10 + 10,
						110 + menuOffset, MODE_LEFT, font);
				font = 1;
				if (menuIndex == 1)
					font = 2;
				if (musicOn)
					drawText(g, langStrings[32], 230 - 10,
							90 + menuOffset, MODE_RIGHT, font);
				else
					drawText(g, langStrings[33], 230 - 10,
							90 + menuOffset, MODE_RIGHT, font); 
				font = 1;
				if (menuIndex == 2)
					font = 2;
				if (backgroundOn)
					drawText(g, langStrings[32], 230 - 10,
							100 + menuOffset, MODE_RIGHT, font); 
				else
					drawText(g, langStrings[33], 230 - 10,
							100 + menuOffset, MODE_RIGHT, font); 
				font = 1;
				if (menuIndex == 3)
					font = 2;
				if (languageMode == -1)
					drawText(g, langStrings[24], 230 - 10,
							110 + menuOffset, MODE_RIGHT, font); 
				else
					drawText(g, langStrings[25], 230 - 10,
							110 + menuOffset, MODE_RIGHT, font);
				font = 1;
				if (menuIndex == 4)
					font = 2;
				drawText(g, langStrings[8], 10 + 10,
						120 + menuOffset, MODE_LEFT, font);
				font = 1;
				if (menuIndex == 5)
					font = 2;
				drawText(g, langStrings[4], 10 + 10,
						130 + menuOffset, MODE_LEFT, font);
				font = 1;
				if (menuIndex == 6)
					font = 2;
				drawText(g, langStrings[14], 10 + 10,
						140 + menuOffset, MODE_LEFT, font);
			} else if (screenState == 8) {
				drawText(g, langStrings[1], centerX, 135 + 5, MODE_CENTER, 2);
				// Icon k uses image k: state 0 draws the plain image and any other state the
				// highlighted one.
				for (k = 0; k < 10; k++) {
					if (menuIconState[k] > -1) {
						if (menuIconState[k] == 0) {
							g.drawImage(iconImages[k], menuIconX[k] - (iconHalf),
									menuIconY[k] - (iconHalf), 0);
						} else {
							g.drawImage(iconHighlightImages[k], menuIconX[k] - (iconHalf),
									menuIconY[k] - (iconHalf), 0);
						}
					}
				}
				if (modeIndex == 1) {
					drawText(g, langStrings[36] + " "
							+ langStrings[37], centerX, 155 + 5, MODE_CENTER, 2);
					drawText(g, langStrings[34], centerX, 175 + 5, MODE_CENTER, 1);
					drawText(g, "6 " + langStrings[35], centerX, 185 + 5, MODE_CENTER, 1);        
				} 
				if (modeIndex == 2) { 
					drawText(g, langStrings[36] + " "
							+ langStrings[38], centerX, 155 + 5, MODE_CENTER, 2);
					drawText(g, langStrings[34], centerX, 175 + 5, MODE_CENTER, 1);
					drawText(g, "7 " + langStrings[35], centerX, 185 + 5, MODE_CENTER, 1);        
				} 
				if (modeIndex == 3) {
					drawText(g, langStrings[36] + " "
							+ langStrings[39], centerX, 155 + 5, MODE_CENTER, 3);
					drawText(g, langStrings[34], centerX, 175 + 5, MODE_CENTER, 1);
					drawText(g, "8 " + langStrings[35], centerX, 185 + 5, MODE_CENTER, 1);
				}
				if (pageDirection == 1) {
					drawText(g, "<<", 70, 280 + 20, MODE_LEFT, 2);
					drawText(g, ">>", 170, 280 + 20, MODE_RIGHT, 1);
				} else {
					drawText(g, "<<", 70, 280 + 20, MODE_LEFT, 1);
					drawText(g, ">>", 170, 280 + 20, MODE_RIGHT, 2);
				}        
        // START blinks: 1 + (frameTick % 4)/2 gives fonts 1, 1, 2, 2 over four frames.
        drawText(g, "START", centerX, 280 + 20, MODE_CENTER, 1 + ((frameTick % 4) / 2));        
			} else if (screenState == 9) {              
				drawText(g, langStrings[14], centerX, 140, MODE_CENTER, 2);
				menuOffset = 120;
				drawText(g, "MONSTERPUZZLE", centerX, 48 + menuOffset, MODE_CENTER, 1);
				drawText(g, "(V1.0)", centerX, 63 + menuOffset, MODE_CENTER, 1);
				drawText(g, "(C) 2005 PIXELWORKS", centerX, 78 + menuOffset, MODE_CENTER, 1);
				drawText(g, langStrings[41], centerX, 98 + menuOffset, MODE_CENTER, 2);
				drawText(g, "SUPPORT@PIXELWORKS.EXAMPLE", centerX, 113 + menuOffset, MODE_CENTER, 1);
				drawText(g, "WWW.PIXELWORKS.EXAMPLE", centerX, 128 + menuOffset, MODE_CENTER, 1);
			} else if (screenState == 11) {
        drawText(g,langStrings[8], centerX, 140, MODE_CENTER, 2);
				drawText(g, langStrings[40], centerX, 160, MODE_CENTER, 1);
				// The difficulty label is langStrings[37 + pageIndex] for pages 0 to 2, the same
				// strings the mode screen uses as entries 37 to 39.
				drawText(g, langStrings[37 + pageIndex], centerX, 172, MODE_CENTER, 1);
				menuOffset = 140; 
				drawText(g, "1. " + highScoreTexts[pageIndex][0], 10 + 10, 60 + menuOffset, MODE_LEFT, 1);
				drawText(g, "" + highScores[pageIndex][0], 230 - 10, 60 + menuOffset, MODE_RIGHT, 1);
				drawText(g, "2. " + highScoreTexts[pageIndex][1], 10 + 10, 80 + menuOffset, MODE_LEFT, 1);
				drawText(g, "" + highScores[pageIndex][1], 230 - 10, 80 + menuOffset, MODE_RIGHT, 1);
				drawText(g, "3. " + highScoreTexts[pageIndex][2], 10 + 10, 100 + menuOffset, MODE_LEFT, 1);
				drawText(g, "" + highScores[pageIndex][2], 230 - 10, 100 + menuOffset, MODE_RIGHT, 1); 
				if (pageDirection == 1)
					drawText(g, "<<", 70, 280 + 20, MODE_LEFT, 2);
				else
					drawText(g, "<<", 70, 280 + 20, MODE_LEFT, 1); 
				if (pageDirection == 2)
					drawText(g, ">>", 170, 280 + 20, MODE_RIGHT, 2);        
				else
					drawText(g, ">>", 170, 280 + 20, MODE_RIGHT, 1);        
			} else if (screenState == 12) {
        drawText(g,langStrings[44], centerX, 140, MODE_CENTER, 1);
				drawText(g, langStrings[40], centerX, 160, MODE_CENTER, 1);
        // Here pageIndex is levelIndex (1 to 3), so langStrings[36 + pageIndex] picks the same
        // difficulty names.
        drawText(g,langStrings[36 + pageIndex], centerX, 175, MODE_CENTER, 2);				
				drawText(g, langStrings[23] + " " + rank, centerX, 190, MODE_CENTER, 1);
				menuOffset = 20;        
				for (k = 0; k < nameLength; k++) {
					// Letters are 12 pixels apart: x = 120 - 43 + 12k runs from 77 to 161. The
					// letter under the cursor uses the second font, and blanks show as '_'.
					x = centerX - 36 + (k * 12) - 7;
					char letter;
					if (highScoreNames[levelIndex - 1][rank - 1][k] == ' ')
						letter = '_';
					else
						letter = highScoreNames[levelIndex - 1][rank - 1][k];
					if (nameCursor == k) {
							drawText(g, "" + letter, x, 210, MODE_CENTER, 2);
					} else {
							drawText(g, "" + letter, x, 210, MODE_CENTER, 1);
					}
				} 
				
			} else if (screenState == 13) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
        drawText(g,langStrings[26], centerX, 145, MODE_CENTER, 1);
        drawText(g,langStrings[27], centerX, 155, MODE_CENTER, 1);				
				int font = 1;        
				if (menuIndex == 1)
					font = 2;
				drawText(g, langStrings[24], centerX, 170, MODE_CENTER, font);        
				font = 1;
				if (menuIndex == 2)
					font = 2;
				drawText(g, langStrings[25], centerX, 180, MODE_CENTER, font);
        
			} else if (screenState == 30) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
        drawText(g,langStrings[46], centerX, 145, MODE_CENTER, 1);
        drawText(g,langStrings[47], centerX, 155, MODE_CENTER, 1);        
				int font = 1;        
				if (menuIndex == 1)
					font = 2;
				drawText(g, langStrings[48], centerX, 170, MODE_CENTER, font);        
				font = 1;
				if (menuIndex == 2)
					font = 2;
				drawText(g, langStrings[49], centerX, 180, MODE_CENTER, font);        
			}
			// processInput sets this again on the next frame.
			needsRedraw = false;
		}
	}
}
