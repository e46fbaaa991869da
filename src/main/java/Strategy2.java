/*
 * Runs a turn-based strategy game on a hex grid as a MIDlet, with menus, record-store saves and a
 * fixed 132x176 drawing area. setState switches top-level screens, built by buildScreen from the
 * packed screenTable; state 12 is the game, whose per-tick work is updateInput (handleGameKey,
 * then updateState) and whose drawing is paintState into a back buffer. enterState moves between
 * in-game phases, running exitStateSetup for the old phase and enterStateSetup for the new one.
 * Maps, units and triggers come from gamedata.dat through loadMapData, while record stores keep
 * options, campaign progress and scenario saves. computePath's A* search fills shared path fields
 * read by selection, AI helpers and painting, so startTurn must allocate its buffers before any
 * search.
 */
import com.siemens.mp.game.Light;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Strategy2 extends MIDlet implements CommandListener {
   /**
    * Top-level screen id; buildScreen matches it against screenTable entries, and -1 means
    * startApp has not yet shown anything.
    */
   public int state;
   private List menuList;
   private Form form;
   /**
    * Image slots filled by loadImages from the packed resource; indexes 27 and 28 are loaded on
    * entering states 1 and 2 and set back to null by releaseScreen.
    */
   private Image[] images = new Image[33];
   /**
    * Marks which image slots loadImages should fill; slots left false are nulled on the next load.
    */
   public boolean[] imageRequested;
   public boolean imagesLoaded;
   /**
    * Triples of (image index, frame width, frame height) read by createSpriteFromTable; entry 0
    * builds the cursor and entry 1 the effect sprites.
    */
   private byte[] spriteTable;
   /**
    * Fixed pool of 64 sprites; the integer ids handed out by createSprite are indexes here, and
    * paintSprites draws them in slot order, so lower slots end up beneath higher ones.
    */
   private Sprite[] sprites;
   /**
    * Number of occupied pool slots; createSprite refuses new sprites at 64 and removeSprite
    * decrements it.
    */
   private int spriteCount;
   /**
    * Command codes parallel to the current List's entries; commandAction looks up the code at the
    * selected index.
    */
   private Vector listIds;
   /**
    * Remembered list selections, each packed as the state id shifted left 8 with the index in the
    * low byte.
    */
   private Vector stateValues;
   /**
    * State ids pushed when a command opens a screen through bit 1024, popped by the BACK command
    * with code 6.
    */
   private Vector stateStack;
   /**
    * screenTable word of the last row that created a Form, List or canvas; its low nibble tells
    * releaseScreen what to tear down and bits 4 to 7 hold the list type.
    */
   private int menuFlags;
   // Packed screen descriptions: each pair is (item data, screen id with flags)
   private int[] screenTable;
   /**
    * Single game canvas reused across visits to state 12; endGame drops it so the next visit
    * builds a fresh one.
    */
   private GameScreen gameScreen;
   /**
    * Off-screen image the game frame is drawn into, then copied to the real Graphics with one
    * drawImage.
    */
   private Image backBuffer;
   public Graphics backGraphics;
   /**
    * Three user settings kept in BooleanStorage1: index 0 gates sound playback, 1 the backlight
    * and 2 vibration, as the calls that read them show.
    */
   public static boolean[] options;
   public static SoundPlayer soundPlayer;
   public int fixedPointOne = 65536;
   public static byte[] stringData;
   public boolean paused;
   /**
    * Result code of the last storage write (0 success, 1 error, 2 not enough space); while
    * nonzero, setState diverts to warning state 16, which clears it.
    */
   public static int warningState;
   public static Font smallFont;
   public static Font font;
   public static Random random;
   /**
    * Phase within game state 12, changed only through enterState; values of 1000 and up are the
    * phases used when gameStartMode is 2.
    */
   public int subState;
   /**
    * 1 loads a campaign map through phase 0, 2 loads a scenario through phase 1000.
    */
   private int gameStartMode;
   /**
    * 1 resumes from a saved record, 2 starts the map at mapIndex from its initial layout.
    */
   private int loadSource;
   /**
    * Idle-tick countdown used to pause between AI units and after a move before the result check.
    */
   private int moveDelay;
   /**
    * Last key code from handleKey; handleGameKey and checkCheatCode consume it and reset it to 0
    * so each press acts once.
    */
   private int keyPressed;
   /**
    * True while a phase change or map load is running; handleKey discards keys meanwhile so a
    * press cannot land in a half-built phase.
    */
   private boolean inTransition;
   private int mapCount;
   /**
    * Byte offsets of each campaign map record inside gamedata.dat, read by loadGameData; the
    * scenario fields below work the same way.
    */
   private int[] mapOffsets;
   /**
    * Text ids of campaign map names, filled by loadMapNames from the second byte of each record.
    */
   private int[] mapNameIds;
   private int scenarioCount;
   private int[] scenarioOffsets;
   private int[] scenarioNameIds;
   /**
    * Row length of terrainTypes and objectTypes, so it bounds the terrain codes a row can index.
    */
   public int typeRowLength;
   public int spriteWidth;
   public int spriteHeight;
   /**
    * Horizontal pixel step between adjacent map columns, which can be smaller than spriteWidth so
    * hex tiles overlap.
    */
   public int tileWidth;
   /**
    * Vertical pixel shift applied to odd columns, giving the staggered hex layout.
    */
   public int rowOffset;
   /**
    * Number of columns and rows painted, computed in loadMapData to cover the 132x176 area plus
    * partial tiles.
    */
   public int viewCols;
   public int viewRows;
   /**
    * Image index of the tile strip for the current map; also picks the background and text
    * colours.
    */
   public int mapTheme;
   /**
    * Sprite over the tile strip; each terrain byte is used directly as its frame number.
    */
   private Sprite tileSprite;
   public boolean overlayOpen = false;
   /**
    * Marquee window over a long unit name in paintSelectedInfo: first visible character, visible
    * length, capacity and time of the last step.
    */
   private int textStart = 0;
   private int textLength = 1;
   private int textMaxChars = 0;
   private long lastScrollTime = 0L;
   /**
    * Two colours for shadowed numbers on the map, set per theme in loadMapData.
    */
   public int textColorLight;
   public int textColorDark;
   public int unitTypeCount;
   /**
    * One row per movement class, indexed by terrain code: bit 128 marks a cell impassable and the
    * low 7 bits are its move cost.
    */
   public byte[][] terrainTypes;
   public int objectTypeCount;
   public byte[][] objectTypes;
   /**
    * Terrain code per cell, indexed [y][x].
    */
   public byte[][] terrainMap;
   public int mapWidth;
   public int mapHeight;
   /**
    * Top-left visible cell; updateView and centerView keep it inside the map.
    */
   public int viewX;
   public int viewY;
   /**
    * Pixel shift of the whole grid on screen, chosen in updateView by whether the cursor touches a
    * map edge.
    */
   public int viewOffsetX;
   public int viewOffsetY;
   private boolean mapLoaded;
   private int mapIndex;
   /**
    * 0 for campaign maps with victory rules and triggers, 1 for two-sided maps decided by which
    * side is wiped out.
    */
   private int mapKind;
   private int startX;
   private int startY;
   /**
    * Victory rule and its parameters from the map record, interpreted by computeTurnResult.
    */
   private int victoryType;
   private int victoryParam;
   /**
    * Inclusive objective rectangle in map cells, tested with inBounds.
    */
   private int rectX1;
   private int rectY1;
   private int rectX2;
   private int rectY2;
   private int requiredCount;
   private int turnLimit;
   private int minUnits;
   /**
    * Highest unlocked campaign map index, stored at byte 2 of storage slot 1; state 22 lists maps
    * up to it.
    */
   private int furthestMission;
   /**
    * Occupant of each cell, indexed [y][x]; unitAt ignores dead occupants.
    */
   public Unit[][] unitGrid;
   /**
    * Number of unit types in unitSpriteTable, which holds a (frame width, frame height) pair per
    * type; a type's image slot is unitSpriteBase plus the type.
    */
   private int unitTableSize;
   private int unitSpriteBase;
   private byte[] unitSpriteTable;
   /**
    * Side 0 bookkeeping: units loaded, removals counted by removeUnit, acted and flagged counts
    * tallied in endPlayerTurn, and playerLosses accumulated from the acted counts.
    */
   public int playerUnitCount;
   public int playerLosses;
   public int playerRemovedCount;
   public int playerActedCount;
   public int playerFlaggedCount;
   public Vector playerUnits;
   /**
    * Side 0 units whose objective value is above 0; victory rules 5 and 8 watch them.
    */
   public Vector playerObjectiveUnits;
   /**
    * Side 1 counterparts of the side 0 counters and lists above.
    */
   public int enemyUnitCount;
   public int enemyLosses;
   public int enemyRemovedCount;
   public int enemyActedCount;
   public int enemyFlaggedCount;
   public Vector enemyUnits;
   public Vector enemyObjectiveUnits;
   /**
    * Sprite pool id of the cursor.
    */
   private int cursorSprite;
   private int cursorX;
   private int cursorY;
   /**
    * Cursor cell at the last refresh; -1 guarantees the first refreshCursor call does the full
    * update.
    */
   private int lastCursorX = -1;
   private int lastCursorY;
   /**
    * Scratch pair converted by toScreen; after updateSelection it holds the cursor's pixel
    * position, which the paint code reads.
    */
   private int[] screenPos = new int[2];
   /**
    * Unit chosen with the select key; refreshCursor plans its path to the cursor.
    */
   public Unit selectedUnit;
   /**
    * Living unit under the cursor, refreshed in refreshCursor.
    */
   public Unit hoverUnit;
   /**
    * True when pathBuffer holds a path for selectedUnit that its move points can pay for.
    */
   private boolean pathReady;
   /**
    * Cursor cells kept per side in two-sided play: phase 1005 parks side 0's cursor in
    * savedX/savedY and side 1's in altX/altY when control swaps; phase 9 also uses savedX/savedY
    * to restore the cursor after the automatic turn.
    */
   private int savedX;
   private int savedY;
   private int altX;
   private int altY;
   /**
    * Positions in playerUnits and enemyUnits where selectNextUnit last stopped.
    */
   private int playerCursorIndex;
   private int enemyCursorIndex;
   /**
    * Mini-map toggle, flipped by the star key.
    */
   private boolean showMiniMap = true;
   /**
    * Set when the moving unit has stopped or the selected unit was removed, letting phase 7 run
    * the result check.
    */
   private boolean moveFinished = false;
   /**
    * Index of the side 1 unit now acting in phase 9; -1 means none has started.
    */
   private int enemyIndex;
   private Unit currentEnemy;
   /**
    * Side whose turn it is, 0 or 1.
    */
   private int currentPlayer;
   /**
    * Turn number, starting at 1 and incremented by endPlayerTurn.
    */
   private int turnCounter;
   /**
    * -1 while undecided, 0 when side 0 wins, 1 when it loses, 2 when both sides are wiped out on a
    * two-sided map.
    */
   private int turnResult;
   /**
    * Set when the last campaign map is won, so phase 10 ends the game instead of loading another
    * map.
    */
   private boolean finalMission;
   /**
    * Sprite of 5x5 frames over images[1] for box borders, created lazily by whichever painter runs
    * first.
    */
   private Sprite borderSprite;
   /**
    * Heights of the bottom info panel, set in the constructor from the small font.
    */
   private int panelRowHeight;
   private int panelInnerHeight;
   /**
    * Screen last shown by setState; commandAction ignores commands from any other displayable.
    */
   private Displayable currentDisplayable;
   /**
    * 16 effect records of 8 ints: sprite id, map x and y, pixel offsets x and y, stage (-1 free),
    * countdown, and countdown step.
    */
   private int[] effects;
   /**
    * Effects in use; several phases wait for it to reach 0 before moving on.
    */
   private int activeEffects;
   /**
    * Wrapped lines of the message being shown, from runTrigger.
    */
   private String[] messageLines;
   /**
    * 117x65 image holding the visible message text; typeNextChar and scrollMessage draw onto it
    * through messageGraphics.
    */
   private Image messageImage;
   private Graphics messageGraphics;
   /**
    * Typing position: next character in the current line and its pixel position on messageImage.
    */
   private int charIndex;
   /**
    * Line being typed or, in scroll mode, the last line shown.
    */
   public int messageLineIndex;
   /**
    * Line typed on the previous call; a change tells typeNextChar to scroll the image up one line.
    */
   private int lastLineIndex;
   private int drawX;
   private int drawY;
   private int lineHeight;
   /**
    * False forces paintGame to redraw map and message box once before drawing the message image
    * over them.
    */
   public boolean messageRendered = false;
   /**
    * Set by key handling to make scrollMessage redraw the four visible lines.
    */
   private boolean needsRedraw = false;
   /**
    * True switches phase 1 from typing to key-driven scrolling.
    */
   private boolean showMessage = false;
   /**
    * First visible message line, which drives the scroll bar.
    */
   private int scrollOffset = 0;
   /**
    * Image slot of the portrait drawn beside the message, set from the trigger action.
    */
   private int portraitIndex;
   private char currentChar;
   private int charWidth;
   /**
    * Rules are 9 bytes: [0] flags, [1] count, [2..5] rectangle, [7] turn, [8] fired mark. Links
    * pair a rule index with a unit id. Actions hold the rule index, text id, portrait at [3] and a
    * used mark at [5]; bytes [2] and [4] are copied from the file.
    */
   public byte[][] triggerRules;
   public byte[][] triggerLinks;
   public byte[][] triggerActions;
   /**
    * Rule found by checkTriggers; the link and action indexes are the next free slots while
    * loadMapData fills those tables, and runTrigger reuses the action index.
    */
   public byte triggeredRule;
   public byte triggerLinkIndex;
   public byte triggerActionIndex;
   /**
    * True while a message is still typing; the first key press then shows it whole instead of
    * advancing.
    */
   public boolean messageActive = true;
   // Neighbour offsets on the hex grid for even and odd columns
   private static final int[][] directionOffsets = {{0, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0},
           {0, -1, 1, -1, 1, 0, 0, 1, -1, 0, -1, -1}};
   /**
    * Goal cell of the running computePath, read by canMoveTo so an opposing unit on the goal can
    * be reached; -1 outside a search.
    */
   private int targetX;
   private int targetY;
   /**
    * 1-based binary min-heap of node ids ordered by fCost.
    */
   private int[] heap;
   /**
    * Per-cell stamp indexed [x][y]: equal to searchStamp means closed, searchStamp - 1 means on
    * the open heap, and any older value means untouched, so the grid needs no clearing between
    * searches.
    */
   private int[][] visitStamp;
   /**
    * Cell of each node id; ids count from 1 in every search.
    */
   private int[] nodeX;
   private int[] nodeY;
   /**
    * Cell each cell was reached from, indexed [x][y].
    */
   private int[][] parentX;
   private int[][] parentY;
   /**
    * Each node id's total estimate g + h, used as the heap key.
    */
   private int[] fCost;
   /**
    * Best known cost to reach each cell, indexed [x][y].
    */
   private int[][] gCost;
   private int[] hCost;
   /**
    * Path found by computePath as x,y pairs, first step first and goal last; the start cell is not
    * included.
    */
   public int[] pathBuffer;
   /**
    * 1 when a path was found, including start equal to goal with length 0; 2 when none exists.
    */
   public int pathResult;
   /**
    * Number of steps in pathBuffer.
    */
   public int pathLength;
   /**
    * Sum of terrainCost over the path's cells, less the goal's cost when an opposing unit stands
    * there.
    */
   public int pathCost;
   /**
    * Stamp base; starts at 10 and rises by 2 per search.
    */
   private int searchStamp = 10;
   /**
    * One bit per matched position of cheatCode; 63 means all six keys came in order.
    */
   byte cheatMask = 0;
   /**
    * Key codes compared in order with keyPressed while phase 8 is showing.
    */
   static final int[] cheatCode = {48, 51, 50, 55, 52, 50};
   byte cheatIndex = 0;
   /**
    * Once set, state 22 lists every campaign map.
    */
   boolean cheatActive = false;

   /**
    * Loads images and text, restores options, and prepares fonts and the back buffer before
    * reading gamedata.dat. loadGameData must run before loadMapNames, which uses its offsets.
    */
   public Strategy2() {
      System.out.println("Compiled on 08/02/05 15:57:20");
      // Every slot is requested, so loadImages reads the whole image pack.
      this.imageRequested = new boolean[33];
      this.imagesLoaded = false;
      // Six bytes make two triples, so only table entries 0 and 1 exist.
      this.spriteTable = new byte[]{0, 18, 21, 4, 15, 17};
      // Each even word's low 4 bits pick the row kind in buildScreen (0 canvas, 1 Form, 2 List, 3
      // command, 5 item, 6 Alert) and its higher bit fields carry text ids, image index, timeout
      // and target code; the odd word's low 10 bits are the screen id and bits 10 to 13 are flags
      // merged into the command code.
      this.screenTable = new int[]{49152032, 1025, 49152064, 1026, 3602, 4, -16612011, 1028, -16677819, 1028, -16662139, 1028,
              -16645931, 1028, -16760459, 4, 21778, 10, -16431851, 1034, -16382955, 1034, -956235517, 1034, 20754, 21,
              16941315, 1045, 20498, 22, 16941315, 1046, 1057, 23, -16776923, 23, -16776971, 23, -972716653, 1047,
              17122355, 1047, 16658, 24, 16941315, 1048, 20498, 25, 16941315, 1049, 1057, 26, -16776923, 26, -16776971,
              26, -972667501, 1050, 17171507, 1050, 17458, 6, -16775899, 6, -16776219, 6, -16775803, 6, 16843011, 1030,
              6162, 7, -16498459, 1031, -16481659, 1031, -16465259, 1031, -16448907, 1031, 16843011, 1031, 225, 17,
              -16776811, 17, 8224755, 17, 16892163, 1041, 641, 18, 8224755, 18, 16892163, 1042, 657, 19, 8224755, 19,
              16892163, 1043, 625, 20, 8224755, 20, 16892163, 1044, 209, 8, -16775819, 8, 8224755, 8, 16843011, 1032, 0,
              4108, 1121, 13, -16776971, 13, -972929645, 13, 16974899, 1037, 0, 4110, 321, 16, -972930813, 16};
      // -1 for both tells startApp to show the first screen and keeps the phase logic idle until a
      // game starts.
      this.state = -1;
      this.subState = -1;
      this.stateStack = new Vector();
      this.stateValues = new Vector();
      this.sprites = new Sprite[64];

      for(int index = 0; index < 33; ++index) {
         this.imageRequested[index] = true;
      }

      this.loadImages();
      // Loads strings from /cs.lng; a missing or short file leaves stringData null and every
      // getText returns an empty string.
      this.loadLanguage("CS".toLowerCase());
      // A missing store yields all three options true.
      options = this.readBooleans(1, 3);
      // Applies the saved backlight choice at start-up.
      if (options[1]) {
         Light.setLightOn();
      } else {
         Light.setLightOff();
      }

      soundPlayer = new SoundPlayer();
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // Two small-font lines rounded down to a multiple of 5, the border tile size; a 13-pixel
      // font gives 26 / 5 * 5 = 25.
      this.panelRowHeight = smallFont.getHeight() * 2 / 5 * 5;
      this.panelInnerHeight = this.panelRowHeight - 5;
      random = new Random();

      try {
         // Fixed 132x176 back buffer matching the drawing coordinates used throughout.
         this.backBuffer = Image.createImage(132, 176);
      } catch (Exception e) {
      }

      this.backGraphics = this.backBuffer.getGraphics();
      this.loadGameData();
      this.loadMapNames();
   }

   protected void startApp() {
      // Only the first start shows state 1; after a pause the current screen stays.
      if (this.state == -1) {
         this.setState(1);
      }

   }

   protected void pauseApp() {
      // Pausing during play sets paused, so the game waits for a key before input resumes.
      if (this.state == 12) {
         this.paused = true;
      }

      // Forces the message view to repaint its background after the pause.
      this.messageRendered = false;
   }

   protected void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }

   public void pushState(int value) {
      this.stateStack.addElement(new Integer(value));
   }

   private int popState() {
      int value = ((Integer)this.stateStack.lastElement()).intValue();
      this.stateStack.removeElement(this.stateStack.lastElement());
      return value;
   }

   public void commandAction(Command command, Displayable displayable) {
      // Commands arriving from a screen that has since been replaced are dropped.
      if (displayable != this.currentDisplayable) {
         return;
      }

      if (command == List.SELECT_COMMAND) {
         // Low 14 bits of the list entry's stored code: bits 0 to 9 are the id and bits 10 to 13
         // the flags.
         this.handleCommand(((Integer)this.listIds.elementAt(this.menuList.getSelectedIndex())).intValue() & 16383, false);
      } else if (command instanceof GameCommand) {
         GameCommand gameCommand = (GameCommand)command;
         // Rebuilds the code from the GameCommand's priority, flags and target id, masked to 14
         // bits, and tells handleCommand whether it is a BACK command.
         this.handleCommand((gameCommand.getPriority() << 13 | gameCommand.flags | gameCommand.targetId) & 16383, command.getCommandType() == Command.BACK);
      }

   }

   private Displayable buildScreen(int screenId) {
      Displayable displayable = null;

      // Walks every row; all rows of the screen are applied in table order, so the row creating
      // the Form, List or canvas must come before its commands and items.
      for(int index = 0; index < this.screenTable.length; index += 2) {
         int entry = this.screenTable[index];
         int info = this.screenTable[index + 1];
         // Low 10 bits of the second word name the screen.
         if (screenId == (info & 1023)) {
            switch(entry & 15) {
            case 0:
               // Canvas row: passes entry bits 14 and up, and a code joining the info flags with
               // entry bits 4 to 13, to the GameScreen constructor.
               displayable = new GameScreen(this, entry >>> 14, info & 15360 | entry >> 4 & 1023);
               displayable.setCommandListener(this);
               this.menuFlags = entry;
               break;
            case 1:
               // Form title is the text id in bits 4 to 13.
               this.form = new Form(getText(entry >> 4 & 1023));
               displayable = this.form;
               displayable.setCommandListener(this);
               this.menuFlags = entry;
               break;
            case 2: {
               int listType;
               // Bits 4 to 7 choose the List type; any other value passes 0.
               switch(entry >> 4 & 15) {
               case 1:
                  listType = List.IMPLICIT;
                  break;
               case 2:
                  listType = List.EXCLUSIVE;
                  break;
               case 3:
                  listType = List.MULTIPLE;
                  break;
               default:
                  listType = 0;
               }

               try {
                  // List title is the text id in bits 8 to 17.
                  this.menuList = new List(getText(entry >> 8 & 1023), listType);
                  this.listIds = new Vector();
                  displayable = this.menuList;
                  displayable.setCommandListener(this);
               } catch (Exception e) {
                  // Shows a construction failure as a persistent Alert listing the inputs that
                  // caused it.
                  Alert errorAlert = new Alert("Error", e.toString() + "list: " + this.menuList + "(" + (entry >> 8 & 1023) + ")" + listType + "(" + stringData + ")", null, AlertType.ERROR);
                  errorAlert.setTimeout(Alert.FOREVER);
                  Display.getDisplay(this).setCurrent(errorAlert);
               }

               this.menuFlags = entry;
               break;
            }
            case 3:
               // Command row: label id in bits 4 to 13, bit 24 makes it BACK, and bits 25 and up,
               // the info flags and the target id in bits 14 to 23 go to GameCommand, from which
               // commandAction later rebuilds the code.
               displayable.addCommand(new GameCommand(getText(entry >> 4 & 1023), (entry >> 24 & 1) == 1 ? Command.BACK : Command.SCREEN, entry >>> 25, info & 15360, entry >> 14 & 1023));
               break;
            case 5: {
               Image image = null;
               // Item row: the top byte is an image index, 255 meaning none.
               if (entry >>> 24 != 255) {
                  image = this.images[entry >>> 24];
               }

               if (this.form != null) {
                  if (image != null) {
                     this.form.append(image);
                  } else if (screenId == 8) {
                     this.form.append(getText(entry >> 4 & 1023) + "\n" + this.getAppProperty("MIDlet-Version"));
                  } else {
                     this.form.append(getText(entry >> 4 & 1023));
                  }
               } else if (this.menuList != null) {
                  this.menuList.append(getText(entry >> 4 & 1023), image);
                  // Stores the entry's command code: target id from bits 14 to 23 plus the info
                  // flags.
                  this.listIds.addElement(new Integer(entry >> 14 & 1023 | info & 15360));
               }
               break;
            }
            case 6: {
               Alert alert = new Alert(getText(entry >> 4 & 1023));
               alert.setString(getText(entry >> 14 & 1023));
               // Timeout is the top byte times 50 ms, 0 meaning until dismissed; a top byte of 40
               // gives 2000 ms.
               int timeout = (entry >>> 24) * 50;
               alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
               displayable = alert;
               break;
            }
            default:
               break;
            }
         }
      }

      return displayable;
   }

   private void showScreen(int screenId) {
      Display.getDisplay(this).setCurrent(this.buildScreen(screenId));
   }

   /**
    * True when ByteStorage plus the slot number opens without being created.
    */
   private boolean storageExists(int slot) {
      RecordStore store;

      try {
         store = RecordStore.openRecordStore("ByteStorage" + slot, false);
      } catch (Exception e) {
         return false;
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

      return true;
   }

   /**
    * Deletes the record and then the whole store; does nothing when it is missing.
    */
   private void deleteStorage(int slot) {
      if (!this.storageExists(slot)) {
         return;
      }

      try {
         RecordStore store = RecordStore.openRecordStore("ByteStorage" + slot, false);
         // The store keeps its data in record 1 only.
         if (store.getNumRecords() == 1) {
            store.deleteRecord(1);
         }

         store.closeRecordStore();
         RecordStore.deleteRecordStore("ByteStorage" + slot);
      } catch (Exception e) {
      }

   }

   /**
    * Returns record 1 of ByteStorage plus the slot number, or a one-byte array holding 0 on any
    * failure; the flag argument is ignored.
    */
   private byte[] readStorage(int slot, boolean unused) {
      RecordStore store = null;

      byte[] record;
      try {
         store = RecordStore.openRecordStore("ByteStorage" + slot, false);
         record = store.getRecord(1);
      } catch (Exception e) {
         record = new byte[1];
         record[0] = 0;
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

      return record;
   }

   /**
    * Writes data as record 1 of ByteStorage plus the slot number, returning 0 on success, 1 on
    * error and 2 when space is short.
    */
   private int writeStorage(byte[] data, int slot) {
      return this.writeStorageRecord(data, slot, -1, false);
   }

   private int writeStorageRecord(byte[] data, int slot, int unusedIndex, boolean unusedFlag) {
      int result = 0;
      RecordStore store = null;
      boolean created = false;

      try {
         store = RecordStore.openRecordStore("ByteStorage" + slot, true);
         // A new store gets a one-byte placeholder so record 1 exists for setRecord.
         if (store.getNumRecords() < 1) {
            store.addRecord(data, 0, 1);
            created = true;
         }

         // Requires free space of twice the data size; with 40 bytes, less than 80 free reports 2
         // and writes nothing.
         if (store.getSizeAvailable() < data.length * 2) {
            result = 2;
         } else {
            store.setRecord(1, data, 0, data.length);
            created = false;
         }
      } catch (Exception e) {
         if ("javax/microeditions/rms/RecordStoreNotFoundException".equals(e.getMessage())) {
            result = 2;
         } else {
            result = 1;
         }
      }

      if (store != null) {
         try {
            store.closeRecordStore();
            // A store created only for this failed write is removed again.
            if (created) {
               this.deleteStorage(slot);
            }
         } catch (Exception e) {
         }
      }

      return result;
   }

   /**
    * Loads count flags from BooleanStorage plus the slot number; a stored byte 0 means true, and
    * any failure, including a record shorter than count, makes every flag true.
    */
   private boolean[] readBooleans(int slot, int count) {
      boolean[] values = new boolean[count];
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("BooleanStorage" + slot, false);
         byte[] record = store.getRecord(1);

         for(int index = 0; index < count; ++index) {
            if (record[index] == 0) {
               values[index] = true;
            }
         }
      } catch (Exception e) {
         for(int index = 0; index < count; ++index) {
            values[index] = true;
         }
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

      return values;
   }

   /**
    * Saves flags inverted (true as 0), matching readBooleans, with the same result codes as
    * writeStorageRecord.
    */
   private int writeBooleans(boolean[] values, int slot) {
      byte[] data = new byte[values.length];

      for(int index = 0; index < values.length; ++index) {
         data[index] = (byte)(values[index] ? 0 : 1);
      }

      int result = 0;
      RecordStore store = null;
      boolean created = false;

      try {
         store = RecordStore.openRecordStore("BooleanStorage" + slot, true);
         if (store.getNumRecords() < 1) {
            store.addRecord(data, 0, 1);
            created = true;
         }

         if (store.getSizeAvailable() < data.length * 2) {
            result = 2;
         } else {
            store.setRecord(1, data, 0, data.length);
            created = false;
         }
      } catch (Exception e) {
         if ("javax/microeditions/rms/RecordStoreNotFoundException".equals(e.getMessage())) {
            result = 2;
         } else {
            result = 1;
         }
      }

      if (store != null) {
         try {
            store.closeRecordStore();
            if (created) {
               this.deleteStorage(slot);
            }
         } catch (Exception e) {
         }
      }

      return result;
   }

   /**
    * Reads a string table whose first two bytes give its total length little-endian, header
    * included; the rest becomes stringData only if it is read in one piece.
    */
   private void loadLanguage(String language) {
      try {
         InputStream stream = this.getClass().getResourceAsStream("/" + language + ".lng");
         byte[] header = new byte[2];
         stream.read(header, 0, 2);
         // (b + 256) % 256 turns a signed byte into 0..255; header bytes 0x10, 0x02 give 0x0210 -
         // 2 = 526 bytes of data.
         int length = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
         byte[] data = new byte[length];
         if (stream.read(data) == length) {
            stringData = data;
         }

         stream.close();
      } catch (Exception e) {
      }

   }

   public static String getText(int id) {
      return getTextInternal(id);
   }

   /**
    * Looks up a string in stringData, whose first byte picks the encoding and whose 16-bit
    * little-endian offsets follow; id 1023 is reserved for a single space.
    */
   public static String getTextInternal(int id) {
      if (stringData == null) {
         return "";
      } else if (id == 1023) {
         return " ";
      } else {
         String text = null;
         // A string's start is at bytes 2id+3 and 2id+4 and its end, which is the next string's
         // start, at bytes 2id+5 and 2id+6; for id 0 the start comes from bytes 3-4 and the end
         // from bytes 5-6.
         int entry = id + 1;
         int offset = entry * 2;
         int end = (stringData[offset + 4] + 256) % 256 << 8 | (stringData[offset + 3] + 256) % 256;
         int start = (stringData[offset + 2] + 256) % 256 << 8 | (stringData[offset + 1] + 256) % 256;
         byte[] bytes = new byte[end - start];
         System.arraycopy(stringData, start, bytes, 0, bytes.length);
         // Encoding 0 uses the platform default charset, 1 reads UTF-16 little-endian pairs and 2
         // reads modified UTF-8; any other value returns null. Each maps '\r' to '\n'.
         switch(stringData[0]) {
         case 0:
            text = (new String(bytes, 0, bytes.length)).replace('\r', '\n');
            break;
         case 1:
            StringBuffer buffer = new StringBuffer(bytes.length / 2);

            // An odd trailing byte is dropped.
            for(int index = 0; index < bytes.length - 1; index += 2) {
               char ch = (char)((bytes[index + 1] + 256) % 256 << 8 | (bytes[index] + 256) % 256);
               buffer.append(ch);
            }

            text = buffer.toString().replace('\r', '\n');
            break;
         case 2:
            byte[] utfBytes = new byte[bytes.length + 2];
            // readUTF needs a big-endian length prefix, so one is built in front of the bytes.
            utfBytes[0] = (byte)(bytes.length >>> 8);
            utfBytes[1] = (byte)bytes.length;
            System.arraycopy(bytes, 0, utfBytes, 2, bytes.length);

            try {
               DataInputStream input = new DataInputStream(new ByteArrayInputStream(utfBytes));
               text = input.readUTF().replace('\r', '\n');
            } catch (Exception e) {
               return null;
            }
         }

         return text;
      }
   }

   /**
    * Finds the stateValues entry whose high bits equal stateId, or -1.
    */
   private int findStateIndex(int stateId) {
      for(int index = 0; index < this.stateValues.size(); ++index) {
         int value = ((Integer)this.stateValues.elementAt(index)).intValue();
         if (value >>> 8 == stateId) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Stores a list index for a state, replacing any earlier one; the index must fit in 8 bits
    * because getStateValue reads back only the low byte.
    */
   private void setStateValue(int stateId, int value) {
      int packed = value | stateId << 8;
      int index = this.findStateIndex(stateId);
      if (index == -1) {
         this.stateValues.addElement(new Integer(packed));
      } else {
         this.stateValues.setElementAt(new Integer(packed), index);
      }

   }

   /**
    * 0 when nothing is remembered for the state.
    */
   private int getStateValue(int stateId) {
      int index = this.findStateIndex(stateId);
      return index == -1 ? 0 : ((Integer)this.stateValues.elementAt(index)).intValue() & 255;
   }

   /**
    * Dispatches a 14-bit command code: bit 1024 pushes the current state and switches to the low
    * 10 bits, bit 2048 shows a screen without changing state, and otherwise the low bits select an
    * action.
    */
   public void handleCommand(int command, boolean isBack) {
      if ((command & 1024) != 0) {
         this.pushState(this.state);
         this.setState(command & 1023);
      } else if ((command & 2048) != 0) {
         this.showScreen(command & 1023);
      } else if (isBack && command == 6) {
         this.setStateValue(this.state, 0);
         // Clearing bits 4 to 7 stops releaseScreen from recording the selection just forgotten.
         this.menuFlags &= ~240;
         this.setState(this.popState());
      } else {
         switch(command & 1023) {
         case 1:
            this.destroyApp(true);
            break;
         case 9:
            this.endGame();
            break;
         case 10:
            // Resumes the campaign from storage slot 1.
            this.gameStartMode = 1;
            this.loadSource = 1;
            this.setState(12);
            break;
         case 11:
            this.setState(22);
            break;
         // New campaign at the selected map; slot 1 is deleted first.
         case 12:
            this.deleteStorage(1);
            this.gameStartMode = 1;
            this.loadSource = 2;
            this.mapIndex = this.menuList.getSelectedIndex();
            this.setState(12);
            break;
         case 13:
            this.setState(23);
            break;
         // Resumes the scenario from storage slot 2.
         case 14:
            this.gameStartMode = 2;
            this.loadSource = 1;
            this.setState(12);
            break;
         case 15:
            this.setState(25);
            break;
         // New scenario at the selected list index.
         case 16:
            this.gameStartMode = 2;
            this.loadSource = 2;
            this.mapIndex = this.menuList.getSelectedIndex();
            this.setState(12);
            break;
         case 17:
            this.setState(26);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Leaves the current screen, builds the new one from screenTable (except game state 12, whose
    * canvas is kept), fills in content the table cannot express, and shows it.
    */
   public void setState(int newState) {
      // Must run while state still holds the old id, since releaseScreen saves per-state data for
      // it.
      this.releaseScreen();
      // A pending storage warning overrides the requested screen.
      if (warningState != 0) {
         newState = 16;
      }

      this.state = newState;
      Displayable displayable = null;
      if (this.state != 12) {
         displayable = this.buildScreen(this.state);
      }

      switch(this.state) {
      case 1:
         try {
            // Splash images are loaded only while their screen is up and nulled again in
            // releaseScreen.
            this.images[27] = Image.createImage("/icon27.png");
         } catch (Exception e) {
         }

         ((GameScreen)displayable).start(true, true);
         break;
      case 2:
         try {
            this.images[28] = Image.createImage("/icon28.png");
         } catch (Exception e) {
         }

         if (options[0]) {
            soundPlayer.play(0);
         }

         ((GameScreen)displayable).start(true, true);
         break;
      case 6:
         // Reflects options into the choice list; releaseScreen reads it back.
         this.menuList.setSelectedFlags(options);
         break;
      case 8: {
         char[] buildDate = "08/02/05 15:57:20".toCharArray();
         // Replaces the form's first item with the credits built from texts 87 and 14 and the
         // MIDlet-Version property.
         StringItem item = new StringItem(null, "(c) 20" + buildDate[6] + buildDate[7] + ",\n" + getText(87) + "\n" + getText(14) + "\n" + this.getAppProperty("MIDlet-Version"));
         this.form.set(0, item);
         break;
      }
      case 12:
         // The canvas is created once and afterwards only resumed.
         if (this.gameScreen == null) {
            this.gameScreen = (GameScreen)this.buildScreen(this.state);
            this.gameScreen.start(true, true);
         } else {
            this.gameScreen.running = true;
         }

         displayable = this.gameScreen;
         // A map not yet loaded starts the loading phase for the chosen mode; the load itself runs
         // on the next game tick.
         if (!this.mapLoaded) {
            if (this.gameStartMode == 1) {
               this.enterState(0);
               break;
            }

            if (this.gameStartMode == 2) {
               this.enterState(1000);
            }
         }
         break;
      case 15:
         ((GameScreen)displayable).start(true, true);
         break;
      case 16: {
         int textId;
         // Text 21 for code 2 (too little space), 22 otherwise.
         switch(warningState) {
         case 2:
            textId = 21;
            break;
         default:
            textId = 22;
         }

         this.form.append(getText(textId));
         warningState = 0;
         break;
      }
      case 18:
         this.form.append(new ImageItem(null, this.images[29], ImageItem.LAYOUT_CENTER, null));
         this.form.append(" \n");
         this.form.append(getText(26));
         this.form.append(new Spacer(132, 18));
         this.form.append(new ImageItem(null, this.images[30], ImageItem.LAYOUT_CENTER, null));
         this.form.append(" \n");
         this.form.append(getText(27));
         this.form.append(new Spacer(132, 18));
         this.form.append(new ImageItem(null, this.images[31], ImageItem.LAYOUT_CENTER, null));
         this.form.append(" \n");
         this.form.append(getText(28));
         this.form.append(new Spacer(132, 18));
         this.form.append(new ImageItem(null, this.images[32], ImageItem.LAYOUT_CENTER, null));
         this.form.append(" \n");
         this.form.append(getText(29));
         break;
      case 19:
         // Shows the second frame of images 12 to 20; an image wider than 100 pixels is taken as a
         // strip of 6 frames.
         for(int imageIndex = 12; imageIndex <= 20; ++imageIndex) {
            if (this.images[imageIndex] != null) {
               int width = this.images[imageIndex].getWidth();
               int height = this.images[imageIndex].getHeight();
               if (width > 100) {
                  width /= 6;
               }

               Image image = Image.createImage(width, height);
               Graphics graphics = image.getGraphics();
               // Image 19 gets a filled background before its frame is painted.
               if (imageIndex == 19) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, width, height);
               }

               Sprite sprite = new Sprite(this.images[imageIndex], width, height);
               sprite.setFrame(1);
               sprite.setPosition(0, 0);
               sprite.paint(graphics);
               // createImage(Image) makes the immutable snapshot that the ImageItem shows.
               Image copy = Image.createImage(image);
               if (image != null) {
                  this.form.append(new ImageItem(null, copy, ImageItem.LAYOUT_CENTER, null));
                  // Caption ids follow the image index, so image 12 uses text 30.
                  this.form.append(getText(18 + imageIndex));
                  if (imageIndex != 20) {
                     this.form.append("\n\n");
                  }
               }
            }

            this.form.append(new Spacer(132, 18));
         }
         break;
      case 20: {
         String help = getText(44) + ", " + getText(51) + ":\n" + getText(75)
                 + "\n\n" + getText(45) + ", " + getText(53) + ":\n" + getText(76)
                 + "\n\n" + getText(46) + ", " + getText(49) + ":\n" + getText(77)
                 + "\n\n" + getText(43) + ", " + getText(55) + ":\n" + getText(72)
                 + "\n\n" + getText(48) + ": " + getText(78) + "\n\n" + getText(50)
                 + ": " + getText(79) + "\n\n" + getText(54) + ": " + getText(74)
                 + "\n\n" + getText(56) + ": " + getText(73) + "\n\n" + getText(42)
                 + ", " + getText(52) + ":\n" + getText(71) + "\n\n" + getText(60)
                 + ", " + getText(47) + ":\n" + getText(19) + "\n\n" + getText(57)
                 + ": " + getText(86) + "\n\n" + getText(58) + ": " + getText(64)
                 + "\n\n" + getText(61) + ": " + getText(70);
         this.form.append(help);
         break;
      }
      case 21: {
         byte[] saved = this.readStorage(1, true);
         byte furthest = 0;
         byte current = 0;
         // Byte 0 is the saved map and byte 2 the furthest one; the one-byte fallback record
         // leaves both 0.
         if (saved != null && saved.length > 2) {
            current = saved[0];
            furthest = saved[2];
         }

         // Resume is offered only when slot 1 exists and its map is not past the furthest one;
         // otherwise only the new-game entry is shown, with code 11.
         if (this.storageExists(1) && current <= furthest) {
            this.menuList.append(getText(17), null);
            this.listIds.addElement(new Integer(10));
         } else {
            this.menuList.append(getText(66), null);
            this.listIds.addElement(new Integer(11));
            break;
         }

         this.menuList.append(getText(66), null);
         this.listIds.addElement(new Integer(13));
         break;
      }
      case 22:
         // Cheat mode lists every map; otherwise maps 0 through the saved furthest, so a furthest
         // of 2 lists three maps.
         if (this.cheatActive) {
            for(int index = 0; index < this.mapCount; ++index) {
               this.menuList.append(getText(this.mapNameIds[index]), null);
               this.listIds.addElement(new Integer(12));
            }
         } else {
            byte[] saved = this.readStorage(1, true);
            byte furthest = 0;
            if (saved != null && saved.length > 2) {
               furthest = saved[2];
               this.furthestMission = furthest;
            }

            for(int index = 0; index <= furthest && index < this.mapCount; ++index) {
               this.menuList.append(getText(this.mapNameIds[index]), null);
               this.listIds.addElement(new Integer(12));
            }
         }
         break;
      case 24:
         // Resume appears only when a scenario save exists.
         if (this.storageExists(2)) {
            this.menuList.append(getText(17), null);
            this.listIds.addElement(new Integer(14));
            this.menuList.append(getText(66), null);
            this.listIds.addElement(new Integer(17));
         } else {
            this.menuList.append(getText(66), null);
            this.listIds.addElement(new Integer(15));
         }
         break;
      case 25:
         // Entering the scenario list drops any scenario save.
         this.deleteStorage(2);

         for(int index = 0; index < this.scenarioCount; ++index) {
            this.menuList.append(getText(this.scenarioNameIds[index]), null);
            this.listIds.addElement(new Integer(16));
         }
         break;
      default:
         break;
      }

      if (displayable != null) {
         // Implicit lists get their remembered selection back, clamped to the last entry; a list
         // of 3 with 5 remembered selects index 2.
         if (displayable instanceof List && (this.menuFlags >> 4 & 15) == 1 && ((List)displayable).size() > 0) {
            int selection = this.getStateValue(this.state);
            if (selection >= ((List)displayable).size()) {
               selection = ((List)displayable).size() - 1;
            }

            try {
               ((List)displayable).setSelectedIndex(selection, true);
            } catch (Exception e) {
            }
         }

         Display.getDisplay(this).setCurrent(displayable);
         this.currentDisplayable = displayable;
      }

   }

   /**
    * Tears down the screen that state and menuFlags describe; setState calls it before changing
    * either.
    */
   private void releaseScreen() {
      switch(this.state) {
      case 1:
         this.images[27] = null;
         break;
      case 2:
         this.images[28] = null;
         break;
      case 6:
         // Reads the choices back, applies sound and backlight at once, and saves them; a write
         // failure becomes a pending warning.
         this.menuList.getSelectedFlags(options);
         if (!options[0]) {
            soundPlayer.stop();
         }

         if (options[1]) {
            Light.setLightOn();
         } else {
            Light.setLightOff();
         }

         warningState = this.writeBooleans(options, 1);
         break;
      default:
         break;
      }

      switch(this.menuFlags & 15) {
      case 1:
         this.form = null;
         break;
      case 2:
         // Only implicit lists remember their selection.
         if ((this.menuFlags >> 4 & 15) == 1) {
            this.setStateValue(this.state, this.menuList.getSelectedIndex());
         }

         this.menuList = null;
         this.listIds = null;
         break;
      default:
         break;
      }

   }

   /**
    * One game tick's input and logic step.
    */
   public void updateInput() {
      if (this.paused) {
         // While paused, any key only lifts the pause.
         if (this.keyPressed != 0) {
            this.paused = false;
            this.keyPressed = 0;
         }
      } else if (this.state == 12) {
         this.handleGameKey();
         this.updateState();
      }
   }

   /**
    * Records key presses; the back key (-4) also leaves the game for state 13, except in phases
    * where it has its own use or the map is being set up.
    */
   public void handleKey(int keyCode) {
      if (this.paused) {
         if (keyCode == -4) {
            this.keyPressed = 0;
            this.setState(13);
         } else {
            this.keyPressed = keyCode;
         }

      } else {
         switch(this.state) {
         case 12:
            // Phases 8 and 1005 use -4 to return to play; phases 0, 3 and 1000 set up the map.
            if (keyCode == -4 && this.subState != 8 && this.subState != 1005 && this.subState != 0 && this.subState != 3 && this.subState != 1000) {
               this.gameScreen.running = false;
               this.setState(13);
            } else if (this.inTransition) {
               // Keys during a phase change are dropped.
               this.keyPressed = 0;
            } else {
               this.keyPressed = keyCode;
            }
         default:
         }
      }
   }

   public void onKeyReleased(int keyCode) {
   }

   /**
    * Moves the cursor one cell for the pressed key, staying inside the map, or acts on the
    * end-turn, next-unit and mini-map keys.
    */
   private void moveCursor() {
      switch(this.keyPressed) {
      case -62:
      case Canvas.KEY_NUM6:
         if (this.cursorX < this.mapWidth - 1) {
            ++this.cursorX;
         }
         break;
      case -61:
      case Canvas.KEY_NUM4:
         if (this.cursorX > 0) {
            --this.cursorX;
         }
         break;
      case -60:
      case Canvas.KEY_NUM8:
         if (this.cursorY < this.mapHeight - 1) {
            ++this.cursorY;
         }
         break;
      case -59:
      case Canvas.KEY_NUM2:
         if (this.cursorY > 0) {
            --this.cursorY;
         }
         break;
      case -1:
      case Canvas.KEY_NUM0:
         // Campaign maps open end-turn prompt 8, two-sided maps prompt 1005.
         if (this.mapKind == 0) {
            this.enterState(8);
         } else {
            this.enterState(1005);
         }
         break;
      case Canvas.KEY_POUND:
         // Clears the selected look of the cursor before jumping to the next unit.
         this.sprite(this.cursorSprite).setFrame(0);
         this.selectNextUnit();
         break;
      case Canvas.KEY_STAR:
         this.showMiniMap = !this.showMiniMap;
         break;
      case Canvas.KEY_NUM1:
         // Diagonals depend on column parity, matching directionOffsets: from odd column (3,5) key
         // 1 goes to (2,4), from even column (2,5) it goes to (1,5).
         if ((this.cursorX & 1) == 1) {
            if (this.cursorY > 0 && this.cursorX > 0) {
               --this.cursorX;
               --this.cursorY;
            }
         } else if (this.cursorX > 0) {
            --this.cursorX;
         }
         break;
      case Canvas.KEY_NUM3:
         if ((this.cursorX & 1) == 1) {
            if (this.cursorY > 0 && this.cursorX < this.mapWidth - 1) {
               ++this.cursorX;
               --this.cursorY;
            }
         } else if (this.cursorX < this.mapWidth - 1) {
            ++this.cursorX;
         }
         break;
      case Canvas.KEY_NUM7:
         if ((this.cursorX & 1) == 0) {
            if (this.cursorY < this.mapHeight - 1 && this.cursorX > 0) {
               --this.cursorX;
               ++this.cursorY;
            }
         } else if (this.cursorX > 0) {
            --this.cursorX;
         }
         break;
      case Canvas.KEY_NUM9:
         if ((this.cursorX & 1) == 0) {
            if (this.cursorY < this.mapHeight - 1 && this.cursorX < this.mapWidth - 1) {
               ++this.cursorX;
               ++this.cursorY;
            }
         } else if (this.cursorX < this.mapWidth - 1) {
            ++this.cursorX;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Applies keyPressed to the current phase; the key is cleared at the end so it acts once.
    */
   private void handleGameKey() {
      switch(this.subState) {
      case 1:
         // Phase 1 shows trigger messages: down scrolls forward, up scrolls back, and any other
         // key finishes typing or advances.
         if (this.keyPressed != Canvas.KEY_NUM8 && this.keyPressed != -60) {
            if (this.keyPressed != Canvas.KEY_NUM2 && this.keyPressed != -59) {
               if (this.keyPressed != 0) {
                  // The first press shows the rest of the typing message at once.
                  if (this.messageActive) {
                     this.showMessage = true;
                     this.needsRedraw = true;
                     this.messageActive = false;
                  } else if (this.runTrigger()) {
                     this.showMessage = false;
                  } else if (!this.checkTriggers()) {
                     if (this.turnResult == -1) {
                        this.enterState(6);
                     } else {
                        this.enterState(10);
                     }
                  } else {
                     this.showMessage = false;
                  }
               }
            } else {
               // After typing, messageLineIndex can equal the line count, so a second step keeps
               // the view inside the text.
               --this.messageLineIndex;
               --this.scrollOffset;
               if (this.messageLineIndex >= this.messageLines.length - 1) {
                  --this.messageLineIndex;
                  --this.scrollOffset;
               }

               // The scroll position never goes above the first line.
               if (this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }

               this.showMessage = true;
               this.needsRedraw = true;
            }
         } else {
            ++this.messageLineIndex;
            // Clamped to the last line; scrolling starts after the fourth line and stops when the
            // last line is at the bottom, so 6 lines allow scrollOffset up to 2.
            if (this.messageLineIndex >= this.messageLines.length - 1) {
               this.messageLineIndex = this.messageLines.length - 1;
            }

            if (this.messageLineIndex >= 3 && this.scrollOffset < this.messageLines.length - 3 - 1) {
               ++this.scrollOffset;
            }

            this.showMessage = true;
            this.needsRedraw = true;
         }
         break;
      case 5:
         if (this.keyPressed != 0) {
            this.enterState(1);
         }
         break;
      case 6:
         this.moveCursor();
         switch(this.keyPressed) {
         case -26:
         case Canvas.KEY_NUM5:
            // Select key: with a ready path the unit is sent along it and phase 7 waits for it;
            // otherwise an own unit under the cursor is selected, or the selected one is
            // deselected.
            if (this.pathReady) {
               this.sprite(this.cursorSprite).setVisible(false);
               this.selectedUnit.followPath(this.pathBuffer, this.pathLength);
               this.pathReady = false;
               this.sprite(this.cursorSprite).setFrame(1);
               // Restarts the unit-name marquee.
               this.textStart = 0;
               this.textLength = 1;
               this.enterState(7);
            } else if (this.hoverUnit != null) {
               if (this.hoverUnit == this.selectedUnit) {
                  this.selectedUnit = null;
                  this.sprite(this.cursorSprite).setFrame(0);
               } else if (this.hoverUnit.side == this.currentPlayer) {
                  this.selectedUnit = this.hoverUnit;
                  this.sprite(this.cursorSprite).setFrame(1);
                  this.updateSelection();
               }
            }
            break;
         default:
            break;
         }
         break;
      case 7:
         // While units move, any key other than star or back toggles overlayOpen.
         if (this.keyPressed == Canvas.KEY_STAR) {
            this.showMiniMap = !this.showMiniMap;
         } else if (this.keyPressed != 0 && this.keyPressed != -4) {
            this.overlayOpen = !this.overlayOpen;
         }
         break;
      case 8:
         switch(this.keyPressed) {
         case -4:
            this.enterState(6);
            break;
         case -1:
            // Ends the turn: control passes to side 1 and phase 9 runs its units.
            this.currentPlayer ^= 1;
            this.enterState(9);
            break;
         default:
            break;
         }

         // Also feeds this key to the cheat sequence.
         this.checkCheatCode();
         break;
      case 9:
         if (this.keyPressed == Canvas.KEY_STAR) {
            this.showMiniMap = !this.showMiniMap;
         } else if (this.keyPressed != 0 && this.keyPressed != -4) {
            this.overlayOpen = !this.overlayOpen;
         }
         break;
      case 1002:
         if (this.keyPressed != 0) {
            this.enterState(1003);
         }
         break;
      case 1003:
         this.moveCursor();
         switch(this.keyPressed) {
         case -26:
         case Canvas.KEY_NUM5:
            // Same as phase 6, without hiding the cursor or resetting the marquee.
            if (this.pathReady) {
               this.selectedUnit.followPath(this.pathBuffer, this.pathLength);
               this.pathReady = false;
               this.sprite(this.cursorSprite).setFrame(1);
               this.enterState(1004);
            } else if (this.hoverUnit != null) {
               if (this.hoverUnit == this.selectedUnit) {
                  this.selectedUnit = null;
                  this.sprite(this.cursorSprite).setFrame(0);
               } else if (this.hoverUnit.side == this.currentPlayer) {
                  this.selectedUnit = this.hoverUnit;
                  this.sprite(this.cursorSprite).setFrame(1);
                  this.updateSelection();
               }
            }
            break;
         default:
            break;
         }
         break;
      case 1004:
         if (this.keyPressed == Canvas.KEY_STAR) {
            this.showMiniMap = !this.showMiniMap;
         } else if (this.keyPressed != 0 && this.keyPressed != -4) {
            this.overlayOpen = !this.overlayOpen;
         }
         break;
      case 1005:
         // Hands control to the other side, parking the current cursor and restoring that side's:
         // side 0's cursor goes to savedX/savedY, side 1's to altX/altY.
         if (this.keyPressed == -1) {
            if (this.currentPlayer == 0) {
               this.savedX = this.cursorX;
               this.savedY = this.cursorY;
               this.cursorX = this.altX;
               this.cursorY = this.altY;
            } else {
               this.altX = this.cursorX;
               this.altY = this.cursorY;
               this.cursorX = this.savedX;
               this.cursorY = this.savedY;
            }

            this.selectedUnit = null;
            this.centerView(this.cursorX, this.cursorY);
            this.refreshCursor(false);
            this.pathReady = false;
            this.currentPlayer ^= 1;
            this.enterState(1006);
         } else if (this.keyPressed == -4) {
            this.enterState(1003);
         }
         break;
      case 1007:
         // Any key other than navigation and select leaves the result screen.
         if (this.keyPressed != 0 && this.keyPressed != -61 && this.keyPressed != -62 && this.keyPressed != -59 && this.keyPressed != -60 && this.keyPressed != -26) {
            this.endGame();
         }
         break;
      default:
         break;
      }

      this.keyPressed = 0;
   }

   /**
    * Switches phase: exit work for the old one, then entry work for the new. Entry work may call
    * enterState again, so the phase reached can differ from newSubState, with the nested change
    * finishing inside this call.
    */
   public void enterState(int newSubState) {
      this.inTransition = true;
      this.exitStateSetup();
      this.subState = newSubState;
      this.enterStateSetup();
      this.inTransition = false;
   }

   private void enterStateSetup() {
      switch(this.subState) {
      case 1:
         // Message phase: if no trigger fires it is skipped at once, to 6 while undecided or 10
         // once decided; otherwise the trigger's first message starts.
         this.pathReady = false;
         this.sprite(this.cursorSprite).setVisible(false);
         if (!this.checkTriggers()) {
            if (this.turnResult == -1) {
               this.enterState(6);
            } else {
               this.enterState(10);
            }
         } else {
            this.runTrigger();
         }
         break;
      case 2:
         // Reached after side 1's automatic turn: tallies the turn, gives control back to side 0
         // and saves the full game to slot 1; a failed save opens the warning screen.
         this.endPlayerTurn();
         this.currentPlayer ^= 1;
         warningState = this.saveGame(1, false);
         if (warningState != 0) {
            this.setState(16);
         }
         break;
      case 5:
      case 1002:
         this.sprite(this.cursorSprite).setVisible(false);
         break;
      case 6:
      case 1003:
         // Forced refresh so view, hover unit and path are recomputed for the new phase.
         this.refreshCursor(true);
         this.pathReady = false;
         break;
      case 7:
         this.overlayOpen = false;
         this.moveFinished = false;
         break;
      case 9:
         this.overlayOpen = false;
         // Remembers the cursor so exitStateSetup can restore it after the automatic turn.
         this.savedX = this.cursorX;
         this.savedY = this.cursorY;
         this.pathReady = false;
         this.enemyIndex = -1;
         this.currentEnemy = null;
         this.sprite(this.cursorSprite).setVisible(false);
         break;
      case 10:
         // Mission end. A win moves mapIndex on, capped at the last map (with 5 maps, winning map
         // 4 keeps 4), and raises furthestMission; both branches save progress only.
         this.computeTurnResult();
         if (this.turnResult == 0) {
            ++this.mapIndex;
            if (this.mapIndex >= this.mapCount) {
               this.mapIndex = this.mapCount - 1;
            }

            if (this.furthestMission < this.mapIndex) {
               this.furthestMission = this.mapIndex;
            }

            warningState = this.saveGame(1, true);
         } else {
            if (this.furthestMission <= this.mapIndex && this.mapIndex < this.mapCount) {
               this.furthestMission = this.mapIndex;
            }

            warningState = this.saveGame(1, true);
         }

         if (warningState != 0) {
            this.setState(16);
         }

         // A win that is not the final mission loads the next map through phase 0; otherwise,
         // unless the mission was lost or was the final one, play returns to phase 6; the rest end
         // the game.
         if (this.turnResult == 0 && !this.finalMission) {
            this.loadSource = 2;
            this.enterState(0);
         } else if (!this.finalMission && this.turnResult != 1) {
            this.enterState(6);
         } else {
            this.endGame();
         }
         break;
      case 1004:
         this.overlayOpen = false;
         this.sprite(this.cursorSprite).setVisible(false);
         // Allows two idle ticks after the move before the result check.
         this.moveDelay = 2;
         break;
      case 1006:
         this.endPlayerTurn();
         // currentPlayer was flipped in phase 1005, so 0 here means side 1 just finished; the
         // scenario is saved to slot 2 once per full round.
         if (this.currentPlayer == 0) {
            warningState = this.saveGame(2, false);
         }

         if (warningState != 0) {
            this.setState(16);
         }
         break;
      case 1007:
         // A finished scenario cannot be resumed.
         this.deleteStorage(2);
         if (options[2]) {
            Display.getDisplay(this).vibrate(250);
         }
         break;
      default:
         break;
      }

   }

   private void exitStateSetup() {
      switch(this.subState) {
      case 1:
         this.pathReady = false;
         if (this.sprite(this.cursorSprite) != null) {
            this.sprite(this.cursorSprite).setVisible(true);
         }

         // Leaving messages frees the message image and lines.
         this.clearMessage();
         break;
      case 5:
      case 1002:
         this.sprite(this.cursorSprite).setVisible(true);
         this.sprite(this.cursorSprite).setFrame(0);
         break;
      case 7:
      case 1004:
         this.pathReady = false;
         this.sprite(this.cursorSprite).setVisible(true);
         this.overlayOpen = false;
         break;
      case 9:
         // Puts the cursor back where side 0 left it before the automatic turn.
         this.cursorX = this.savedX;
         this.cursorY = this.savedY;
         this.selectedUnit = null;
         this.centerView(this.cursorX, this.cursorY);
         if (this.sprite(this.cursorSprite) != null) {
            this.sprite(this.cursorSprite).setVisible(true);
         }

         this.refreshCursor(false);
         this.pathReady = false;
         this.overlayOpen = false;
         break;
      case 10:
         // The map and turn resources are released before the next map loads.
         this.finalMission = false;
         this.unloadMap();
         this.resetTurn();
         break;
      default:
         break;
      }

   }

   /**
    * Per-tick logic of the current phase; several phases only animate units and effects until a
    * condition moves them on.
    */
   private void updateState() {
      switch(this.subState) {
      case 0:
         this.inTransition = true;
         // Campaign load: resuming takes the map index from slot 1 and rebuilds the game with
         // loadGame; a fresh start loads the map's initial layout, keeps the furthest map reached
         // and saves the full game to slot 1.
         if (this.loadSource == 1) {
            this.loadSaveSlot(1);
         }

         if (this.loadSource == 2) {
            this.loadMapIndex(this.mapIndex);
            byte[] saved = this.readStorage(1, true);
            if (saved.length >= 2) {
               this.furthestMission = saved[2];
            }

            if (this.furthestMission < this.mapIndex && this.mapIndex < this.mapCount) {
               this.furthestMission = this.mapIndex;
            }

            warningState = this.saveGame(1, false);
         } else {
            this.loadGame(1);
         }

         // The cursor sprite must exist before phase 3 moves it.
         this.cursorSprite = this.createSpriteFromTable(0);
         this.sprite(this.cursorSprite).setVisible(false);
         this.enterState(3);
         this.inTransition = false;
         break;
      case 1:
         // One character per tick while typing, or a redraw of the visible lines in scroll mode.
         if (this.messageImage != null) {
            if (this.showMessage) {
               this.scrollMessage();
            } else {
               this.typeNextChar();
            }
         }
         break;
      case 2:
         if (!this.inTransition) {
            this.enterState(5);
         }
         break;
      case 3:
         this.inTransition = true;
         // Turn start: effects, path buffers and cursor are set up and the view placed, then the
         // turn banner phase 5 follows.
         this.startTurn();
         this.refreshCursor(true);
         this.updateUnits();
         this.updateView();
         this.enterState(5);
         this.inTransition = false;
         break;
      case 6:
         this.refreshCursor(false);
         this.updateUnits();
         this.updateEffects();
         break;
      case 7:
         this.updateUnits();
         this.updateEffects();
         // With no selected unit, only an empty side 0 finishes the move here; otherwise the move
         // ends when the selected unit stops. Either way the result check waits until effects end.
         if (this.selectedUnit == null) {
            if (this.playerUnitCount - this.playerRemovedCount == 0) {
               this.moveFinished = true;
            }
         } else if (!this.moveFinished) {
            if (!this.selectedUnit.moving) {
               this.moveFinished = true;
            }
            break;
         }

         if (this.moveFinished && this.activeEffects == 0) {
            this.computeTurnResult();
            // Winning the last map marks the final mission before the message phase runs.
            if (this.turnResult == 0 && this.mapIndex >= this.mapCount - 1) {
               this.finalMission = true;
            }

            this.moveFinished = false;
            this.enterState(1);
         }
         break;
      case 9:
         if (this.enemyUnitCount > 0) {
            this.currentEnemy = null;
            // The first tick starts side 1's unit 0 if it is alive.
            if (this.enemyIndex == -1) {
               ++this.enemyIndex;
               this.currentEnemy = (Unit)this.enemyUnits.elementAt(this.enemyIndex);
               if (this.currentEnemy.alive) {
                  this.currentEnemy.startAction();
                  this.moveDelay = 2;
               }
            } else {
               this.currentEnemy = (Unit)this.enemyUnits.elementAt(this.enemyIndex);
               // Waits until effects are gone and the current unit has stopped moving and
               // attacking, or is dead; moveDelay then holds two more idle ticks (2 to 1, 1 to 0,
               // then advance) before the next unit starts.
               if (this.activeEffects == 0 && !this.currentEnemy.moving && !this.currentEnemy.attacking || !this.currentEnemy.alive) {
                  if (this.moveDelay <= 0) {
                     if (this.enemyIndex < this.enemyUnitCount - 1) {
                        ++this.enemyIndex;
                        this.currentEnemy = (Unit)this.enemyUnits.elementAt(this.enemyIndex);
                        if (this.currentEnemy != null && this.currentEnemy.alive) {
                           this.overlayOpen = false;
                           this.currentEnemy.startAction();
                           this.moveDelay = 2;
                        }
                     } else if (this.activeEffects == 0) {
                        this.computeTurnResult();
                        // After the last unit: undecided goes to phase 2, which returns control to
                        // side 0; a decided result goes to the message phase.
                        if (this.turnResult == -1) {
                           this.enterState(2);
                        } else {
                           if (this.turnResult == 0 && this.mapIndex >= this.mapCount - 1) {
                              this.finalMission = true;
                           }

                           this.enterState(1);
                        }
                     }
                  }

                  --this.moveDelay;
               }
            }

            this.refreshCursor(false);
            this.updateUnits();
            this.updateEffects();
         }
         break;
      case 1000:
         this.inTransition = true;
         // Scenario load: a fresh scenario or saved slot 2, then turn start as in phase 3, ending
         // at banner phase 1002.
         if (this.loadSource == 2) {
            this.loadScenario(this.mapIndex);
         } else {
            this.loadGame(2);
         }

         this.cursorSprite = this.createSpriteFromTable(0);
         this.startTurn();
         this.refreshCursor(true);
         this.updateUnits();
         this.updateView();
         this.enterState(1002);
         this.inTransition = false;
         break;
      case 1002:
         this.updateUnits();
         this.updateView();
         this.updateEffects();
         break;
      case 1003:
         this.refreshCursor(false);
         this.updateUnits();
         this.updateEffects();
         break;
      case 1004: {
         this.updateUnits();
         this.updateEffects();
         boolean idle;
         if (this.selectedUnit == null) {
            idle = true;
         } else {
            idle = !this.selectedUnit.moving;
         }

         // Once the unit is idle, effects are gone and two ticks have passed, the result decides
         // between more moves (1003) and the result screen (1007).
         if (idle) {
            if (this.activeEffects == 0 && this.moveDelay <= 0) {
               this.computeTurnResult();
               if (this.turnResult == -1) {
                  this.enterState(1003);
               } else {
                  this.enterState(1007);
               }
            }

            --this.moveDelay;
         }
         break;
      }
      case 1006:
         // One tick to show the new side's cursor, then its banner.
         this.refreshCursor(false);
         this.updateUnits();
         this.updateView();
         if (!this.inTransition) {
            this.enterState(1002);
         }
         break;
      case 2000:
         // Reloads through phase 0 without waiting for a key.
         this.enterState(0);
         break;
      default:
         break;
      }

   }

   /**
    * Prepares a loaded map for play; the cursor starts on side 0's first unit.
    */
   private void startTurn() {
      if (this.sprite(this.cursorSprite) == null) {
         this.cursorSprite = this.createSpriteFromTable(0);
      }

      this.initEffects();
      // Path buffers are sized from the loaded map, so this must follow loadMapData.
      this.allocatePathBuffers();
      Unit firstUnit = (Unit)this.playerUnits.firstElement();
      if (firstUnit != null) {
         this.cursorX = firstUnit.mapX;
         this.cursorY = firstUnit.mapY;
      }

      // A fresh turn is undecided.
      this.turnResult = -1;
   }

   /**
    * Drops sprites, effects and path buffers; the border sprite is rebuilt lazily.
    */
   private void resetTurn() {
      this.borderSprite = null;
      this.releaseEffects();
      this.clearSprites();
      this.releaseGrid();
      this.releasePathBuffers();
   }

   /**
    * Leaves the game: phase -1 runs the exit work of the current phase, the map is unloaded, the
    * canvas discarded, and state 4 shown.
    */
   private void endGame() {
      this.inTransition = false;
      this.paused = false;
      this.enterState(-1);
      this.unloadMap();
      this.resetTurn();
      if (this.gameScreen != null) {
         this.gameScreen.running = false;
         this.gameScreen.active = false;
         this.gameScreen = null;
      }

      this.setState(4);
   }

   /**
    * Decides whether a search may step into (x, y).
    */
   boolean canMoveTo(Unit unit, int x, int y) {
      Unit occupant = this.unitAtPosition(x, y);
      if (occupant != null) {
         // An occupied cell is allowed only as the search goal when its occupant is not on
         // currentPlayer's side, or, for a unit whose collides value is 0, as a pass-through cell
         // that is not the goal.
         return occupant.side != this.currentPlayer && x == this.targetX && y == this.targetY || unit.collides == 0 && (x != this.targetX || y != this.targetY);
      } else {
         // Empty cells are blocked by bit 128 of the terrain entry for the unit's moveClass.
         return (this.terrainTypes[unit.moveClass][this.terrainMap[y][x]] & 128) == 0;
      }
   }

   /**
    * Low 7 bits of the terrain entry; an entry of 0x83 is impassable with cost 3.
    */
   public int terrainCost(Unit unit, int x, int y) {
      return this.terrainTypes[unit.moveClass][this.terrainMap[y][x]] & 127;
   }

   /**
    * Places the cursor sprite 11 pixels right of and 12 above the cursor cell's pixel origin,
    * leaving that origin in screenPos.
    */
   public void updateSelection() {
      this.screenPos[0] = this.cursorX;
      this.screenPos[1] = this.cursorY;
      this.toScreen(this.screenPos);
      this.sprite(this.cursorSprite).setPosition(this.screenPos[0] + 11, this.screenPos[1] - 12);
   }

   /**
    * Scrolls by one cell when the cursor reaches the outer ring of the view, clamps the view to
    * the map, then chooses the pixel offsets.
    */
   public void updateView() {
      if (this.cursorX < this.viewX + 1) {
         --this.viewX;
      } else if (this.cursorX >= this.viewX + this.viewCols - 1) {
         ++this.viewX;
      }

      if (this.cursorY < this.viewY + 1) {
         --this.viewY;
      } else if (this.cursorY >= this.viewY + this.viewRows - 1) {
         ++this.viewY;
      }

      if (this.viewX < 0) {
         this.viewX = 0;
      } else if (this.viewX > this.mapWidth - this.viewCols) {
         this.viewX = this.mapWidth - this.viewCols;
      }

      if (this.viewY < 0) {
         this.viewY = 0;
      } else if (this.viewY > this.mapHeight - this.viewRows) {
         this.viewY = this.mapHeight - this.viewRows;
      }

      // At the left edge the grid starts at x 0; at the right edge it is aligned to the 132-pixel
      // width; elsewhere it is shifted left by a quarter sprite.
      if (this.cursorX == 0) {
         this.viewOffsetX = 0;
      } else if (this.cursorX == this.mapWidth - 1) {
         this.viewOffsetX = 132 - (this.viewCols * this.tileWidth + this.spriteWidth / 4);
      } else {
         this.viewOffsetX = -this.spriteWidth / 4;
      }

      if (this.cursorY == 0) {
         this.viewOffsetY = this.rowOffset;
      } else if (this.cursorY == this.mapHeight - 1) {
         this.viewOffsetY = 176 - (this.viewRows * this.spriteHeight + 3);
      } else {
         // Away from the top and bottom the grid is raised 3 pixels, plus any overhang beyond one
         // sprite height; with 7 rows of 28 pixels the overhang is 20, so the offset stays -3.
         this.viewOffsetY = -3;
         int overflow = this.viewRows * this.spriteHeight - 176;
         if (overflow > this.spriteHeight) {
            this.viewOffsetY -= overflow - this.spriteHeight;
         }
      }

   }

   /**
    * Recomputes view, hover unit and planned path when the cursor moved or force is set.
    */
   private void refreshCursor(boolean force) {
      if (this.cursorX == this.lastCursorX && this.cursorY == this.lastCursorY && !force) {
         return;
      }

      this.lastCursorX = this.cursorX;
      this.lastCursorY = this.cursorY;
      this.updateView();
      this.updateSelection();
      this.hoverUnit = this.unitAtPosition(this.cursorX, this.cursorY);
      if (this.selectedUnit != null) {
         this.pathReady = false;
         if (this.selectedUnit.movePoints > 0) {
            int[] areaStart = new int[2];
            int[] areaEnd = new int[2];
            // Searches only when the cursor lies inside the box that getMoveArea reports for the
            // unit's move points.
            this.selectedUnit.getMoveArea(areaStart, areaEnd, this.selectedUnit.movePoints);
            if (this.inBounds(this.cursorX, this.cursorY, areaStart[0], areaStart[1], areaEnd[0], areaEnd[1])) {
               this.computePath(this.selectedUnit, this.cursorX, this.cursorY);
               // Accepts only a found, non-empty path whose cost the unit can pay.
               if (this.pathResult == 1 && this.pathLength > 0 && this.selectedUnit.movePoints >= this.pathCost && this.selectedUnit.movePoints > 0) {
                  this.pathReady = true;
               }
            }
         }
      }

   }

   /**
    * Puts (x, y) near the middle of the view, clamped so the view stays inside the map, and moves
    * the cursor there.
    */
   public void centerView(int x, int y) {
      this.viewX = x - this.viewCols / 2;
      if (this.viewX < 0) {
         this.viewX = 0;
      } else if (this.viewX + this.viewCols >= this.mapWidth) {
         this.viewX = this.mapWidth - this.viewCols;
      }

      this.viewY = y - this.viewRows / 2;
      if (this.viewY < 0) {
         this.viewY = 0;
      } else if (this.viewY + this.viewRows >= this.mapHeight) {
         this.viewY = this.mapHeight - this.viewRows;
      }

      this.cursorX = x;
      this.cursorY = y;
   }

   /**
    * Jumps the cursor to the current side's next living unit that still has move points, starting
    * after the selected or hovered unit, and clears any selection.
    */
   private void selectNextUnit() {
      if (this.currentPlayer == 0) {
         if (this.playerUnitCount > 0) {
            if (this.selectedUnit != null) {
               this.playerCursorIndex = this.playerUnits.indexOf(this.selectedUnit);
            } else if (this.hoverUnit != null && this.hoverUnit.side == 0) {
               this.playerCursorIndex = this.playerUnits.indexOf(this.hoverUnit);
            }

            // Tries at most one full cycle, leaving the cursor alone when no unit qualifies; with
            // 4 units, starting at index 1 and unit 2 dead, unit 3 is chosen.
            int remaining = this.playerUnitCount;
            Unit unit;
            do {
               if (--remaining < 0) {
                  return;
               }

               ++this.playerCursorIndex;
               if (this.playerCursorIndex >= this.playerUnitCount) {
                  this.playerCursorIndex = 0;
               }

               unit = (Unit)this.playerUnits.elementAt(this.playerCursorIndex);
            } while(!unit.alive || unit.movePoints == 0);

            this.selectedUnit = null;
            this.pathReady = false;
            this.centerView(unit.mapX, unit.mapY);
         }
      } else if (this.enemyUnitCount > 0) {
         if (this.selectedUnit != null) {
            this.enemyCursorIndex = this.enemyUnits.indexOf(this.selectedUnit);
         } else if (this.hoverUnit != null && this.hoverUnit.side == 1) {
            this.enemyCursorIndex = this.enemyUnits.indexOf(this.hoverUnit);
         }

         int remaining = this.enemyUnitCount;
         Unit unit;
         do {
            if (--remaining < 0) {
               return;
            }

            ++this.enemyCursorIndex;
            if (this.enemyCursorIndex >= this.enemyUnitCount) {
               this.enemyCursorIndex = 0;
            }

            unit = (Unit)this.enemyUnits.elementAt(this.enemyCursorIndex);
         } while(!unit.alive || unit.movePoints == 0);

         this.selectedUnit = null;
         this.pathReady = false;
         this.centerView(unit.mapX, unit.mapY);
      }

   }

   /**
    * Closes a turn for both sides: counts acted and flagged units, calls newTurn on every unit,
    * and increments turnCounter.
    */
   private void endPlayerTurn() {
      this.playerActedCount = 0;
      this.playerFlaggedCount = 0;
      this.enemyActedCount = 0;
      this.enemyFlaggedCount = 0;
      int index = this.playerUnitCount;

      while(--index >= 0) {
         Unit unit = (Unit)this.playerUnits.elementAt(index);
         if (unit.acted) {
            ++this.playerActedCount;
         }

         if (unit.flagged) {
            ++this.playerFlaggedCount;
         }

         unit.newTurn();
      }

      // Losses accumulate the acted counts, capped at the side's unit count.
      this.playerLosses += this.playerActedCount;
      if (this.playerLosses > this.playerUnitCount) {
         this.playerLosses = this.playerUnitCount;
      }

      index = this.enemyUnitCount;

      while(--index >= 0) {
         Unit unit = (Unit)this.enemyUnits.elementAt(index);
         if (unit.acted) {
            ++this.enemyActedCount;
         }

         if (unit.flagged) {
            ++this.enemyFlaggedCount;
         }

         unit.newTurn();
      }

      this.enemyLosses += this.enemyActedCount;
      if (this.enemyLosses > this.enemyUnitCount) {
         this.enemyLosses = this.enemyUnitCount;
      }

      ++this.turnCounter;
   }

   /**
    * Sets turnResult from the map's rule: campaign maps use victoryType, two-sided maps compare
    * surviving units.
    */
   private void computeTurnResult() {
      this.turnResult = -1;
      int playersLeft = this.playerUnitCount - this.playerRemovedCount;
      int enemiesLeft = this.enemyUnitCount - this.enemyRemovedCount;
      if (this.mapKind != 1) {
         victory:
         switch(this.victoryType) {
         // Rule 0 wins when every side 1 unit has been removed.
         case 0:
            if (enemiesLeft == 0) {
               this.turnResult = 0;
            }
            break;
         // Rule 1 wins after victoryParam removals on side 1.
         case 1:
            if (this.enemyRemovedCount >= this.victoryParam) {
               this.turnResult = 0;
            }
            break;
         case 2: {
            // Rule 2 wins unless a side 1 objective unit still lives; no objective units means an
            // immediate win.
            this.turnResult = 0;
            int index = this.enemyObjectiveUnits.size();

            do {
               if (--index < 0) {
                  break victory;
               }
            } while(!((Unit)this.enemyObjectiveUnits.elementAt(index)).alive);

            this.turnResult = -1;
            break;
         }
         case 3: {
            // Rule 3 loses on any removal and wins only when every side 0 unit stands in the
            // rectangle.
            if (this.playerRemovedCount > 0) {
               this.turnResult = 1;
               break;
            }

            this.turnResult = 0;
            int index = this.playerUnitCount;

            Unit unit;
            do {
               if (--index < 0) {
                  break victory;
               }

               unit = (Unit)this.playerUnits.elementAt(index);
            } while(this.inBounds(unit.mapX, unit.mapY, this.rectX1, this.rectY1, this.rectX2, this.rectY2));

            this.turnResult = -1;
            break;
         }
         case 4: {
            // Rule 4 loses when fewer than requiredCount remain and wins when at least
            // requiredCount units stand in the rectangle.
            if (playersLeft < this.requiredCount) {
               this.turnResult = 1;
               break;
            }

            int inside = 0;
            int index = this.playerUnitCount;

            while(--index >= 0) {
               Unit unit = (Unit)this.playerUnits.elementAt(index);
               if (this.inBounds(unit.mapX, unit.mapY, this.rectX1, this.rectY1, this.rectX2, this.rectY2)) {
                  ++inside;
               }
            }

            if (inside >= this.requiredCount) {
               this.turnResult = 0;
            }
            break;
         }
         case 5: {
            // Rule 5 loses when an objective unit dies and wins when all objective units stand in
            // the rectangle, which an empty list satisfies.
            int index = this.playerObjectiveUnits.size();
            int inside = 0;

            while(--index >= 0) {
               Unit unit = (Unit)this.playerObjectiveUnits.elementAt(index);
               if (!unit.alive) {
                  this.turnResult = 1;
                  break;
               }

               if (this.inBounds(unit.mapX, unit.mapY, this.rectX1, this.rectY1, this.rectX2, this.rectY2)) {
                  ++inside;
               }
            }

            if (inside == this.playerObjectiveUnits.size()) {
               this.turnResult = 0;
            }
            break;
         }
         case 6:
            // Rule 6 loses on any removal and wins once the turn limit is reached during side 1's
            // turn.
            if (this.playerRemovedCount > 0) {
               this.turnResult = 1;
            } else if (this.turnCounter >= this.turnLimit && this.currentPlayer == 1) {
               this.turnResult = 0;
            }
            break;
         case 7:
            // Rule 7 loses below minUnits survivors, otherwise wins at the turn limit as in rule
            // 6.
            if (this.playerUnitCount - this.playerRemovedCount < this.minUnits) {
               this.turnResult = 1;
            } else if (this.turnCounter >= this.turnLimit && this.currentPlayer == 1) {
               this.turnResult = 0;
            }
            break;
         case 8: {
            // Rule 8 loses when an objective unit dies, otherwise wins at the turn limit.
            int index = this.playerObjectiveUnits.size();

            while(--index >= 0) {
               if (!((Unit)this.playerObjectiveUnits.elementAt(index)).alive) {
                  this.turnResult = 1;
                  break;
               }
            }

            if (this.turnResult == -1 && this.turnCounter >= this.turnLimit && this.currentPlayer == 1) {
               this.turnResult = 0;
            }
            break;
         }
         default:
            break;
         }

         // Losing the commander (rank 0) loses the mission
         int index = -1;

         while(true) {
            ++index;
            if (index >= this.playerUnitCount) {
               break;
            }

            Unit unit = (Unit)this.playerUnits.elementAt(index);
            if (unit.rank != 0) {
               continue;
            }

            if (!unit.alive) {
               this.turnResult = 1;
            }
            break;
         }

         // No survivors means a loss when the rule left the result open.
         if (this.turnResult == -1 && playersLeft == 0) {
            this.turnResult = 1;
         }

      } else {
         // Two-sided maps: 2 when both are wiped out, otherwise the side still holding units wins.
         if (playersLeft == 0 && enemiesLeft == 0) {
            this.turnResult = 2;
         } else if (playersLeft == 0) {
            this.turnResult = 1;
         } else if (enemiesLeft == 0) {
            this.turnResult = 0;
         }

      }
   }

   /**
    * Draws the current top-level state; the game is composed on the back buffer and copied in one
    * step.
    */
   public void paintState(Graphics graphics) {
      switch(this.state) {
      case 1:
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 132, 176);
         if (this.images[27] != null) {
            // Splash centred on the 132x176 area.
            graphics.drawImage(this.images[27], 66, 88, Graphics.HCENTER | Graphics.VCENTER);
         }
         break;
      case 2:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 132, 176);
         if (this.images[28] != null) {
            graphics.drawImage(this.images[28], 66, 88, Graphics.HCENTER | Graphics.VCENTER);
         }
         break;
      case 12:
         this.paintGame(this.backGraphics);
         graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         break;
      case 14:
      case 15:
         // Loading text.
         this.paintBackground(graphics, 11075328, 468480);
         break;
      default:
         break;
      }

   }

   /**
    * Draws one frame of the game for the current phase onto graphics, the back buffer when called
    * from paintState.
    */
   public void paintGame(Graphics graphics) {
      // Paused: only texts 103 and 108 are shown, centred.
      if (this.paused) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 132, 176);
         graphics.setColor(11075328);
         graphics.drawString(getText(103), 66, (176 - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString(getText(108), 66, (176 - graphics.getFont().getHeight()) / 2 + graphics.getFont().getHeight() + 3, Graphics.TOP | Graphics.HCENTER);
         return;
      }

      switch(this.state) {
      case 12:
         switch(this.subState) {
         case 0:
         case 3:
         case 1000:
         case 2000:
            this.paintBackground(graphics, 11075328, 468480);
            break;
         case 1:
            // Map and message box are drawn once per message; later frames only redraw the message
            // image, scroll bar and portrait.
            if (!this.messageRendered) {
               this.paintTerrain(graphics);
               this.paintSprites(graphics);
               this.paintMessageBox(graphics);
               this.messageRendered = true;
            }

            if (this.messageImage != null) {
               graphics.drawImage(this.messageImage, 6, 101, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(4216884);
            graphics.fillRect(123, 101, 3, 65);
            if (this.messageLines.length > 3) {
               graphics.setColor(11075328);
               int barY;
               if (this.scrollOffset >= this.messageLines.length - 3 - 1) {
                  barY = 164;
               } else {
                  // Scroll thumb in 16.16 fixed point across the 65-pixel track: 4259840 is 65 <<
                  // 16, so 8 lines at scrollOffset 2 place it 65 * 2 / 5 = 26 pixels down. At the
                  // end it is pinned at 164.
                  barY = 101 + (4259840 / (this.messageLines.length - 3) * this.scrollOffset >> 16);
               }

               graphics.fillRect(123, barY, 3, 2);
            }

            if (this.images[this.portraitIndex] != null) {
               graphics.drawImage(this.images[this.portraitIndex], 125, 97, Graphics.BOTTOM | Graphics.RIGHT);
            }
            break;
         case 5:
            this.paintTerrain(graphics);
            this.paintSprites(graphics);
            this.paintMiniMap(graphics);
            // Turn banner: text 104 for side 0, 92 for side 1.
            this.paintButton(graphics, font, getText(this.currentPlayer == 0 ? 104 : 92), 66, (176 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, 2, 2676992, 0, 468480);
            break;
         case 6:
         case 1003:
            this.paintGameScreen(graphics);
            break;
         case 7:
         case 1004:
            this.paintTerrain(graphics);
            this.paintSprites(graphics);
            // The bottom info panel is drawn only while the cursor's pixel y stays above the last
            // two sprite heights.
            if (this.selectedUnit != null && this.screenPos[1] < 176 - 2 * this.spriteHeight) {
               this.paintSelectedInfo(graphics, this.selectedUnit);
            }

            if (this.hoverUnit != null && this.hoverUnit != this.selectedUnit && this.activeEffects == 0) {
               this.paintUnitInfo(graphics, this.hoverUnit);
            }

            this.paintMiniMap(graphics);
            break;
         case 8:
         case 1005: {
            // Box height as paintButton computes it, used to place the buttons centred and on the
            // bottom edge.
            int boxHeight = ((font.getHeight() + 2) / 5 + 1) * 5;
            this.paintTerrain(graphics);
            this.paintSprites(graphics);
            // End-turn prompt: text 95 centred, 96 at bottom left and 94 at bottom right, coloured
            // by side.
            this.paintButton(graphics, font, getText(95), 66, (176 - boxHeight) / 2, Graphics.TOP | Graphics.HCENTER, 1, this.currentPlayer == 0 ? 2676992 : 16596226, 0, 468480);
            this.paintButton(graphics, font, getText(96), 0, 176 - boxHeight, Graphics.TOP | Graphics.LEFT, 2, this.currentPlayer == 0 ? 2676992 : 16596226, 0, 468480);
            this.paintButton(graphics, font, getText(94), 137, 176 - boxHeight, Graphics.TOP | Graphics.RIGHT, 2, this.currentPlayer == 0 ? 2676992 : 16596226, 0, 468480);
            break;
         }
         case 9:
            this.paintTerrain(graphics);
            // While the side 1 unit moves or effects run, images[2] marks the cursor cell.
            if (this.images[2] != null && (this.currentEnemy.moving || this.activeEffects > 0)) {
               graphics.drawImage(this.images[2], this.screenPos[0], this.screenPos[1], Graphics.TOP | Graphics.LEFT);
            }

            this.paintSprites(graphics);
            // Shows the acting unit's living target once effects finish.
            if (this.currentEnemy != null && this.currentEnemy.alive && (this.currentEnemy.moving || this.activeEffects > 0) && this.currentEnemy.target != null && this.currentEnemy.target.alive && this.activeEffects == 0) {
               this.paintUnitInfo(graphics, this.currentEnemy.target);
            }

            if (this.images[3] != null) {
               graphics.drawImage(this.images[3], 116, 0, Graphics.TOP | Graphics.LEFT);
            }

            this.paintMiniMap(graphics);
            break;
         case 1002:
            this.paintTerrain(graphics);
            this.paintSprites(graphics);
            this.paintButton(graphics, font, getText(this.currentPlayer == 0 ? 105 : 106), 66, (176 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, 2, this.currentPlayer == 0 ? 2676992 : 16596226, 0, 468480);
            this.paintMiniMap(graphics);
            break;
         case 1007:
            graphics.setFont(font);
            this.paintResult(graphics);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Fills the screen and centres text 69 outside the game or 107 inside it.
    */
   private void paintBackground(Graphics graphics, int textColor, int backgroundColor) {
      graphics.setColor(backgroundColor);
      graphics.fillRect(0, 0, 132, 176);
      graphics.setFont(font);
      String text;
      if (this.state != 12) {
         text = getText(69);
      } else {
         text = getText(107);
      }

      graphics.setColor(textColor);
      if (text != null) {
         graphics.drawString(text, 66, (176 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Draws the visible cells row by row with the tile sprite, using the terrain byte as frame; odd
    * columns are raised by rowOffset.
    */
   private void paintTerrain(Graphics graphics) {
      if (this.tileSprite == null) {
         return;
      }

      switch(this.mapTheme) {
      case 9:
         graphics.setColor(0);
         break;
      case 10:
         graphics.setColor(13745769);
         break;
      case 11:
         graphics.setColor(16514815);
         break;
      default:
         graphics.setColor(0);
         break;
      }

      // Clears to a theme-dependent colour before tiles are drawn.
      graphics.fillRect(0, 0, 132, 176);
      int firstColumn = this.viewX;
      int row = this.viewY;
      int firstX = this.viewOffsetX;
      int rowY = this.viewOffsetY;
      // Limits drawing to cells that exist near the right and bottom map edges.
      int columns = Math.min(this.viewCols, this.mapWidth - firstColumn);
      int rows = Math.min(this.viewRows, this.mapHeight - row);

      while(rows > 0) {
         int remaining = columns;
         int column = firstColumn;
         int x = firstX;

         while(remaining > 0) {
            byte tile = this.terrainMap[row][column];
            int y = (column & 1) > 0 ? rowY - this.rowOffset : rowY;
            this.tileSprite.setFrame(tile);
            this.tileSprite.setPosition(x, y);
            this.tileSprite.paint(graphics);
            // Cells on the map border also draw frame 0 in the neighbouring position outside the
            // map, so the area past the edge is filled.
            if (column == 0) {
               this.tileSprite.setFrame(0);
               this.tileSprite.setPosition(x - this.tileWidth, y - this.rowOffset);
               this.tileSprite.paint(graphics);
            }

            if (column == this.mapWidth - 1) {
               this.tileSprite.setFrame(0);
               this.tileSprite.setPosition(x + this.tileWidth, y + this.rowOffset);
               this.tileSprite.paint(graphics);
            }

            if (row == 0) {
               this.tileSprite.setFrame(0);
               this.tileSprite.setPosition(x, y - this.spriteHeight);
               this.tileSprite.paint(graphics);
            }

            if (row == this.mapHeight - 1) {
               this.tileSprite.setFrame(0);
               this.tileSprite.setPosition(x, y + this.spriteHeight);
               this.tileSprite.paint(graphics);
            }

            if (column == 0 && row == this.mapHeight - 1) {
               this.tileSprite.setFrame(0);
               this.tileSprite.setPosition(x - this.tileWidth, y + this.rowOffset);
               this.tileSprite.paint(graphics);
            }

            if (column == this.mapWidth - 1 && row == 0) {
               this.tileSprite.setFrame(0);
               this.tileSprite.setPosition(x + this.tileWidth, y - this.rowOffset);
               this.tileSprite.paint(graphics);
            }

            if (column == this.mapWidth - 1 && row == this.mapHeight - 1) {
               this.tileSprite.setFrame(0);
               this.tileSprite.setPosition(x + this.tileWidth, y - this.rowOffset);
               this.tileSprite.paint(graphics);
            }

            --remaining;
            ++column;
            x += this.tileWidth;
         }

         --rows;
         ++row;
         rowY += this.spriteHeight;
      }

   }

   /**
    * Draws a 2-pixel-per-cell overview at (1,1): side 0 units, side 1 units, the cursor, then a
    * frame.
    */
   private void paintMiniMap(Graphics graphics) {
      if (this.showMiniMap) {
         graphics.setColor(0);
         graphics.fillRect(1, 1, this.mapWidth * 2 + 1 + 1, this.mapHeight * 2 + 1 + 1);
         int index = this.playerUnitCount;
         graphics.setColor(2676992);

         while(--index >= 0) {
            Unit unit = (Unit)this.playerUnits.elementAt(index);
            if (unit.alive && unit != null) {
               graphics.fillRect(1 + unit.mapX * 2, 1 + unit.mapY * 2, 2, 2);
            }
         }

         index = this.enemyUnitCount;
         graphics.setColor(16596226);

         while(--index >= 0) {
            Unit unit = (Unit)this.enemyUnits.elementAt(index);
            if (unit.alive && unit != null) {
               graphics.fillRect(1 + unit.mapX * 2, 1 + unit.mapY * 2, 2, 2);
            }
         }

         graphics.setColor(16776960);
         graphics.fillRect(1 + this.cursorX * 2, 1 + this.cursorY * 2, 2, 2);
         graphics.setColor(16777215);
         graphics.drawRect(0, 0, this.mapWidth * 2 + 1 + 1, this.mapHeight * 2 + 1 + 1);
      }
   }

   /**
    * Draws a 32x35 info card beside the unit, placed to its left near the right of the view and
    * lowered near the top.
    */
   private void paintUnitInfo(Graphics graphics, Unit unit) {
      int x;
      if (this.cursorX - this.viewX - this.viewCols + 3 > 0) {
         x = unit.screenX - this.spriteWidth;
      } else {
         x = unit.screenX + this.spriteWidth;
      }

      int y;
      if (this.cursorY - this.viewY < 2) {
         y = unit.screenY + this.spriteHeight + this.spriteHeight / 2;
      } else {
         y = unit.screenY;
      }

      graphics.setColor(18194);
      graphics.drawRect(x - 1, y - 26 - 1, 33, 36);
      graphics.setColor(6007153);
      graphics.fillRect(x, y - 26, 32, 35);
      int barWidth = 0;
      if (unit.maxHealth > 0) {
         // Health bar in 16.16 fixed point over 29 pixels: health 5 of 10 gives (5 << 16) / 10 *
         // 29 >> 16 = 14.
         barWidth = (unit.health << 16) / unit.maxHealth * 29 >> 16;
      }

      graphics.setColor(16776960);
      graphics.fillRect(x + 1, y - 1, barWidth, 3);

      for(int star = 0; star < unit.stars; ++star) {
         graphics.drawImage(this.images[7], x + 6 * star, y + 4, Graphics.TOP | Graphics.LEFT);
      }

      graphics.drawImage(this.images[8], x, y - 2, Graphics.TOP | Graphics.LEFT);
      // Rank picks the image counting from slot 21.
      graphics.drawImage(this.images[21 + unit.rank], x + 7, y - 26, Graphics.TOP | Graphics.LEFT);
      // Move points appear for the side to move, except for side 1 on campaign maps.
      if (unit.side == this.currentPlayer && !(this.mapKind == 0 && this.currentPlayer == 1)) {
         String points = String.valueOf(unit.movePoints);
         graphics.setFont(smallFont);
         graphics.setColor(this.textColorDark);
         graphics.drawString(points, x + 6, y - 24, Graphics.TOP | Graphics.RIGHT);
         graphics.setColor(this.textColorLight);
         graphics.drawString(points, x + 1 + 6, y - 1 - 24, Graphics.TOP | Graphics.RIGHT);
      }

   }

   /**
    * Draws the selected unit's panel at the bottom, its name being text 109 plus its type.
    */
   private void paintSelectedInfo(Graphics graphics, Unit unit) {
      this.paintInfoPanel(graphics);
      int barWidth = 0;
      if (unit.maxHealth > 0) {
         barWidth = (unit.health << 16) / unit.maxHealth * 29 >> 16;
      }

      graphics.setColor(16776960);
      graphics.fillRect(11, 166, barWidth, 3);

      for(int star = 0; star < unit.stars; ++star) {
         graphics.drawImage(this.images[7], 43 + 6 * star, 166, Graphics.TOP | Graphics.LEFT);
      }

      graphics.drawImage(this.images[8], 10, 165, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.images[21 + unit.rank], 10, 176 - this.panelRowHeight, Graphics.BOTTOM | Graphics.LEFT);
      graphics.setFont(smallFont);
      graphics.setColor(5701775);
      String name = getText(109 + unit.type);
      if (name != null) {
         // Capacity is 52 pixels divided by the name's average character width.
         this.textMaxChars = 52 / (smallFont.stringWidth(name) / name.length());
      }

      if (name.length() > this.textMaxChars) {
         // Long names scroll: every 500 ms the window grows by one character up to capacity, then
         // slides right, and restarts at the first character once it passes the end. A
         // 12-character name with capacity 8 grows to 8, then slides from start 1 to 4.
         if (this.textStart + this.textLength <= name.length()) {
            // Each text is drawn twice, offset by one pixel, for a shadow.
            graphics.drawChars(name.toCharArray(), this.textStart, this.textLength, 119, 175, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(11026921);
            graphics.drawChars(name.toCharArray(), this.textStart, this.textLength, 120, 174, Graphics.BOTTOM | Graphics.RIGHT);
         }

         if (System.currentTimeMillis() - this.lastScrollTime > 500) {
            if (this.textLength >= this.textMaxChars) {
               ++this.textStart;
            }

            ++this.textLength;
            if (this.textLength > this.textMaxChars) {
               this.textLength = this.textMaxChars;
            }

            if (this.textStart > name.length() - this.textMaxChars) {
               this.textLength = 1;
               this.textStart = 0;
            }

            this.lastScrollTime = System.currentTimeMillis();
         }
      } else {
         graphics.drawString(name, 119, 175, Graphics.BOTTOM | Graphics.RIGHT);
         graphics.setColor(11026921);
         graphics.drawString(name, 120, 174, Graphics.BOTTOM | Graphics.RIGHT);
      }

   }

   /**
    * Draws a five-pixel-thick X inside the cell when any part of it is on screen.
    */
   private void paintCursor(Graphics graphics, int mapX, int mapY, int color) {
      int[] position = new int[]{mapX, mapY};
      this.toScreen(position);
      int x = position[0];
      int y = position[1];
      if (position[0] < 132 && position[1] < 176 && position[0] + this.spriteWidth >= 0 && position[1] + this.spriteHeight >= 0) {
         graphics.setColor(color);
         int left = x + 3;
         int right = left + 23;
         int top = y + 9;
         int bottom = top + 15;

         for(int offset = 0; offset < 5; ++offset) {
            graphics.setColor(color);
            graphics.drawLine(left + offset, top, right - offset, bottom);
            graphics.drawLine(right - offset, top, left + offset, bottom);
         }

      }
   }

   /**
    * Draws text inside a box framed by 5-pixel border tiles; sizes are rounded up to the next
    * multiple of 5, so a 21-pixel text height gives 25 and an exact 20 also gives 25.
    */
   private void paintButton(Graphics graphics, Font textFont, String text, int x, int y, int anchor, int padding, int textColor, int shadowColor, int fillColor) {
      graphics.setFont(textFont);
      int textHeight = textFont.getHeight() + 4;
      int textWidth = textFont.stringWidth(text) + padding + 20;
      int boxHeight = (textHeight / 5 + 1) * 5;
      int boxWidth = (textWidth / 5 + 1) * 5;
      // Anchors shift the box by the text width, not the rounded box width.
      if ((anchor & Graphics.RIGHT) > 0) {
         x -= textWidth;
      } else if ((anchor & Graphics.HCENTER) > 0) {
         x -= textWidth / 2;
      }

      if ((anchor & Graphics.BOTTOM) > 0) {
         y -= textHeight - 5;
      } else if ((anchor & Graphics.VCENTER) > 0) {
         y -= textHeight / 2;
      }

      int left = x - 5;
      int top = y - 5;
      graphics.setColor(fillColor);
      graphics.fillRect(x, y, boxWidth - 5, boxHeight);
      if (this.borderSprite == null) {
         this.borderSprite = new Sprite(this.images[1], 5, 5);
      }

      int column;
      // Top and bottom edges: frames 0 and 1 for the top corners, 3 and 2 for the bottom ones, 4
      // and 5 in between.
      for(column = left; column <= left + boxWidth; column += 5) {
         if (column == left) {
            this.borderSprite.setFrame(0);
         } else if (column == left + boxWidth) {
            this.borderSprite.setFrame(1);
         } else {
            this.borderSprite.setFrame(4);
         }

         this.borderSprite.setPosition(column, top);
         this.borderSprite.paint(graphics);
         if (column == left) {
            this.borderSprite.setFrame(3);
         } else if (column == left + boxWidth) {
            this.borderSprite.setFrame(2);
         } else {
            this.borderSprite.setFrame(5);
         }

         this.borderSprite.setPosition(column, top + boxHeight);
         this.borderSprite.paint(graphics);
      }

      for(int row = y; row < y + boxHeight - 5; row += 5) {
         this.borderSprite.setFrame(6);
         this.borderSprite.setPosition(left, row);
         this.borderSprite.paint(graphics);
         this.borderSprite.setFrame(7);
         // After the loop column is one tile past the right corner, so column - 5 is the right
         // edge.
         this.borderSprite.setPosition(column - 5, row);
         this.borderSprite.paint(graphics);
      }

      graphics.setColor(shadowColor);
      // Shadow first, then the text one pixel up and right.
      graphics.drawString(text, x + 10, y + 2, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(textColor);
      graphics.drawString(text, x + 1 + 10, y - 1 + 2, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Move-phase frame: map, selection highlight, sprites, selected panel, path cost or target
    * mark, hover card and mini-map.
    */
   private void paintGameScreen(Graphics graphics) {
      this.paintTerrain(graphics);
      if (this.selectedUnit != null && this.activeEffects == 0) {
         graphics.drawImage(this.images[5], this.selectedUnit.screenX + 1, this.selectedUnit.screenY + 1, Graphics.TOP | Graphics.LEFT);
      }

      this.paintSprites(graphics);
      if (this.selectedUnit != null && this.screenPos[1] < 176 - 2 * this.spriteHeight) {
         this.paintSelectedInfo(graphics, this.selectedUnit);
      }

      if (this.pathReady) {
         graphics.setColor(0);
         graphics.setFont(smallFont);
         // Shows path cost over remaining move points, such as 3/5, at the cursor.
         String cost = this.pathCost + "/" + this.selectedUnit.movePoints;
         graphics.setColor(this.textColorDark);
         graphics.drawString(cost, this.screenPos[0] + this.spriteWidth / 2 + 2 - 1, this.screenPos[1] + (this.spriteHeight - 1) / 2 + 1, Graphics.TOP | Graphics.HCENTER);
         graphics.setColor(this.textColorLight);
         graphics.drawString(cost, this.screenPos[0] + this.spriteWidth / 2 + 2, this.screenPos[1] + (this.spriteHeight - 1) / 2, Graphics.TOP | Graphics.HCENTER);
      } else if (this.selectedUnit != null && this.selectedUnit != this.hoverUnit) {
         // Without a payable path the cursor cell gets an X.
         this.paintCursor(graphics, this.cursorX, this.cursorY, 16723968);
      }

      if (this.hoverUnit != null && this.hoverUnit != this.selectedUnit && this.activeEffects == 0) {
         this.paintUnitInfo(graphics, this.hoverUnit);
      }

      this.paintMiniMap(graphics);
   }

   /**
    * Result screen: title text 118, then 105 for a win, 106 for a loss and 93 otherwise.
    */
   private void paintResult(Graphics graphics) {
      int lineHeight = graphics.getFont().getHeight();
      graphics.setColor(16777215);
      int top = (176 - lineHeight * 2) / 2;
      this.paintButton(graphics, font, getText(118), 66, top, Graphics.TOP | Graphics.HCENTER, 2, this.turnResult == 0 ? 2676992 : 16596226, 0, 468480);
      int textId = 93;
      if (this.turnResult == 0) {
         textId = 105;
      } else if (this.turnResult == 1) {
         textId = 106;
      }

      this.paintButton(graphics, font, getText(textId), 66, top + lineHeight + font.getHeight(), Graphics.TOP | Graphics.HCENTER, 2, this.turnResult == 0 ? 2676992 : 16596226, 0, 468480);
   }

   /**
    * Draws the bordered box the message image sits in, 120x65 at (6,101).
    */
   public void paintMessageBox(Graphics graphics) {
      graphics.setColor(468480);
      graphics.fillRect(6, 101, 120, 65);
      if (this.borderSprite == null) {
         this.borderSprite = new Sprite(this.images[1], 5, 5);
      }

      int x;
      // x ends at 131, so the right side column is drawn at 126.
      for(x = 1; x < 130; x += 5) {
         this.borderSprite.setPosition(1, 96);
         if (x == 1) {
            this.borderSprite.setFrame(0);
         } else if (x >= 125) {
            this.borderSprite.setFrame(1);
         } else {
            this.borderSprite.setFrame(4);
         }

         this.borderSprite.setPosition(x, 96);
         this.borderSprite.paint(graphics);
         if (x == 1) {
            this.borderSprite.setFrame(3);
         } else if (x >= 125) {
            this.borderSprite.setFrame(2);
         } else {
            this.borderSprite.setFrame(5);
         }

         this.borderSprite.setPosition(x, 166);
         this.borderSprite.paint(graphics);
      }

      for(int y = 101; y < 166; y += 5) {
         this.borderSprite.setFrame(6);
         this.borderSprite.setPosition(1, y);
         this.borderSprite.paint(graphics);
         this.borderSprite.setFrame(7);
         this.borderSprite.setPosition(x - 5, y);
         this.borderSprite.paint(graphics);
      }

   }

   /**
    * Draws the bottom panel: a filled area panelInnerHeight tall, a top border row at
    * panelRowHeight, and side columns down to the bottom edge.
    */
   public void paintInfoPanel(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(2, 176 - this.panelInnerHeight, 125, this.panelInnerHeight);
      if (this.borderSprite == null) {
         this.borderSprite = new Sprite(this.images[1], 5, 5);
      }

      int x;
      for(x = 2; x < 127; x += 5) {
         this.borderSprite.setPosition(2, 176 - this.panelRowHeight);
         if (x == 2) {
            this.borderSprite.setFrame(0);
         } else if (x < 122) {
            this.borderSprite.setFrame(4);
         } else {
            this.borderSprite.setFrame(1);
         }

         this.borderSprite.setPosition(x, 176 - this.panelRowHeight);
         this.borderSprite.paint(graphics);
      }

      for(int y = 176 - this.panelInnerHeight; y <= 176; y += 5) {
         this.borderSprite.setFrame(6);
         this.borderSprite.setPosition(2, y);
         this.borderSprite.paint(graphics);
         this.borderSprite.setFrame(7);
         this.borderSprite.setPosition(x - 5, y);
         this.borderSprite.paint(graphics);
      }

   }

   /**
    * Pool order gives draw order; side markers go on top.
    */
   public void paintSprites(Graphics graphics) {
      for(int index = 0; index < 64; ++index) {
         if (this.sprites[index] != null) {
            this.sprites[index].paint(graphics);
         }
      }

      this.paintSideMarkers(graphics);
   }

   /**
    * Overlays images 25 and 26 on living units of sides 0 and 1.
    */
   public void paintSideMarkers(Graphics graphics) {
      int index = this.playerUnitCount;

      while(--index >= 0) {
         Unit unit = (Unit)this.playerUnits.elementAt(index);
         if (unit.alive && this.images[25] != null && unit != null) {
            graphics.drawImage(this.images[25], unit.screenX, unit.screenY, Graphics.TOP | Graphics.LEFT);
         }
      }

      index = this.enemyUnitCount;

      while(--index >= 0) {
         Unit unit = (Unit)this.enemyUnits.elementAt(index);
         if (unit.alive && this.images[26] != null && unit != null) {
            graphics.drawImage(this.images[26], unit.screenX, unit.screenY, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * Reads a unit from the stream, then gives it a sprite from its type's image and frame size.
    */
   private Unit loadUnit(InputStream stream) {
      Unit unit = new Unit(this);
      unit.load(stream);
      unit.spriteId = this.createSprite(this.unitSpriteBase + unit.type, this.unitSpriteTable[unit.type * 2], this.unitSpriteTable[unit.type * 2 + 1]);
      this.sprite(unit.spriteId).setFrame(unit.frame);
      unit.updatePosition();
      return unit;
   }

   private void updateUnits() {
      int index = this.playerUnitCount;

      while(--index >= 0) {
         Unit unit = (Unit)this.playerUnits.elementAt(index);
         if (unit.alive) {
            unit.update();
         }
      }

      index = this.enemyUnitCount;

      while(--index >= 0) {
         Unit unit = (Unit)this.enemyUnits.elementAt(index);
         if (unit.alive) {
            unit.update();
         }
      }
   }

   /**
    * Hides a unit's sprite, clears selection and hover references to it, and counts it as removed
    * for its side; removing the selected unit also ends the move wait in phase 7.
    */
   public void removeUnit(Unit unit) {
      this.sprite(unit.spriteId).setVisible(false);
      if (this.selectedUnit == unit) {
         this.selectedUnit = null;
         this.sprite(this.cursorSprite).setFrame(0);
         this.moveFinished = true;
      }

      if (this.hoverUnit == unit) {
         this.hoverUnit = null;
      }

      if (unit.side == 0) {
         ++this.playerRemovedCount;
      } else {
         ++this.enemyRemovedCount;
      }

   }

   /**
    * Living unit with the id, side 0 searched first; null when none.
    */
   public Unit findUnitById(int id) {
      int index = this.playerUnitCount;

      while(--index >= 0) {
         Unit unit = (Unit)this.playerUnits.elementAt(index);
         if (unit.id == id && unit.alive) {
            return unit;
         }
      }

      index = this.enemyUnitCount;

      while(--index >= 0) {
         Unit unit = (Unit)this.enemyUnits.elementAt(index);
         if (unit.id == id && unit.alive) {
            return unit;
         }
      }

      return null;
   }

   /**
    * A side of -1 accepts either side.
    */
   public Unit unitAt(int x, int y, int side) {
      Unit unit = this.unitGrid[y][x];
      return unit != null && unit.alive && (unit.side == side || side == -1) ? unit : null;
   }

   Unit unitAtPosition(int x, int y) {
      return this.unitAt(x, y, -1);
   }

   /**
    * Cheapest reachable living candidate by path cost; null when none is reachable. Each candidate
    * runs a full computePath, which overwrites pathBuffer and the other path fields.
    */
   public Unit findNearestUnit(Unit unit, Vector candidates) {
      int index = candidates.size();
      Unit best = null;
      int bestCost = 100000;

      while(--index >= 0) {
         Unit candidate = (Unit)candidates.elementAt(index);
         if (candidate.alive) {
            // The goal is the candidate's own cell, which canMoveTo lets the search enter when an
            // opposing unit holds it.
            this.computePath(unit, candidate.mapX, candidate.mapY);
            if (this.pathResult == 1 && (this.pathCost < bestCost || best == null)) {
               best = candidate;
               bestCost = this.pathCost;
            }
         }
      }

      return best;
   }

   /**
    * Candidates are the other side's units.
    */
   public Unit findNearestEnemy(Unit unit) {
      return this.findNearestUnit(unit, unit.side == 1 ? this.playerUnits : this.enemyUnits);
   }

   /**
    * Candidates are the other side's living units inside the given rectangle.
    */
   public Unit findNearestTarget(Unit unit, int[] areaStart, int[] areaEnd) {
      Vector candidates = new Vector();
      this.collectUnitsOfSide(unit, candidates, areaStart[0], areaStart[1], areaEnd[0], areaEnd[1]);
      return this.findNearestUnit(unit, candidates);
   }

   /**
    * Lowest health wins whether or not it is reachable; ties go to a candidate with a found and
    * cheaper path.
    */
   public Unit findLowestHealthUnit(Unit unit, Vector candidates) {
      int index = candidates.size();
      Unit best = null;
      int bestCost = 100000;
      int bestHealth = 100000;

      while(--index >= 0) {
         Unit candidate = (Unit)candidates.elementAt(index);
         if (candidate.alive) {
            this.computePath(unit, candidate.mapX, candidate.mapY);
            if (candidate.health < bestHealth) {
               best = candidate;
               bestCost = this.pathCost;
               bestHealth = candidate.health;
               continue;
            }

            if (candidate.health == bestHealth && this.pathResult == 1 && this.pathCost < bestCost) {
               best = candidate;
               bestCost = this.pathCost;
               bestHealth = candidate.health;
            }
         }
      }

      return best;
   }

   public Unit findLowestHealthEnemy(Unit unit) {
      return this.findLowestHealthUnit(unit, unit.side == 1 ? this.playerUnits : this.enemyUnits);
   }

   public Unit findLowestHealthTarget(Unit unit, int[] areaStart, int[] areaEnd) {
      Vector candidates = new Vector();
      this.collectUnitsOfSide(unit, candidates, areaStart[0], areaStart[1], areaEnd[0], areaEnd[1]);
      return this.findLowestHealthUnit(unit, candidates);
   }

   /**
    * Mirror of findLowestHealthUnit that prefers the highest health.
    */
   public Unit findMaxHealthUnit(Unit unit, Vector candidates) {
      int index = candidates.size();
      Unit best = null;
      int bestCost = 100000;
      int bestHealth = 0;

      while(--index >= 0) {
         Unit candidate = (Unit)candidates.elementAt(index);
         if (candidate.alive) {
            this.computePath(unit, candidate.mapX, candidate.mapY);
            if (candidate.health > bestHealth) {
               best = candidate;
               bestCost = this.pathCost;
               bestHealth = candidate.health;
               continue;
            }

            if (candidate.health == bestHealth && this.pathResult == 1 && this.pathCost < bestCost) {
               best = candidate;
               bestCost = this.pathCost;
               bestHealth = candidate.health;
            }
         }
      }

      return best;
   }

   public Unit findMaxHealthEnemy(Unit unit) {
      return this.findMaxHealthUnit(unit, unit.side == 1 ? this.playerUnits : this.enemyUnits);
   }

   public Unit findMaxHealthTarget(Unit unit, int[] areaStart, int[] areaEnd) {
      Vector candidates = new Vector();
      this.collectUnitsOfSide(unit, candidates, areaStart[0], areaStart[1], areaEnd[0], areaEnd[1]);
      return this.findMaxHealthUnit(unit, candidates);
   }

   /**
    * Appends living units of source inside the inclusive rectangle; true when result is non-empty,
    * counting anything already in it.
    */
   public boolean collectUnits(Vector source, Vector result, int x1, int y1, int x2, int y2) {
      int index = source.size();

      while(--index >= 0) {
         Unit unit = (Unit)source.elementAt(index);
         if (unit.alive && this.inBounds(unit.mapX, unit.mapY, x1, y1, x2, y2)) {
            result.addElement(unit);
         }
      }

      return result.size() > 0;
   }

   public boolean collectUnitsOfSide(Unit unit, Vector result, int x1, int y1, int x2, int y2) {
      return this.collectUnits(unit.side == 1 ? this.playerUnits : this.enemyUnits, result, x1, y1, x2, y2);
   }

   /**
    * Cheapest reachable cell in a rectangle: corners may come in any order and are normalized,
    * best receives the cell, and the cost is returned; -1 when a corner is off the map or nothing
    * is reachable. Each cell runs its own search, so a 3x3 box costs nine.
    */
   public int findPathCost(Unit unit, int x1, int y1, int x2, int y2, int[] best) {
      if (x1 >= 0 && x1 < this.mapWidth && x2 >= 0 && x2 < this.mapWidth && y1 >= 0 && y1 < this.mapHeight && y2 >= 0 && y2 < this.mapHeight) {
         if (x1 > x2) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
         }

         if (y1 > y2) {
            int swap = y1;
            y1 = y2;
            y2 = swap;
         }

         best[0] = -1;
         best[1] = -1;
         int bestCost = -1;

         for(int y = y1; y <= y2; ++y) {
            for(int x = x1; x <= x2; ++x) {
               this.computePath(unit, x, y);
               if (this.pathResult == 1 && (this.pathCost < bestCost || bestCost == -1)) {
                  best[0] = x;
                  best[1] = y;
                  bestCost = this.pathCost;
               }
            }
         }

         return best[0] != -1 && best[1] != -1 ? bestCost : -1;
      } else {
         return -1;
      }
   }

   /**
    * Counts how many steps of the last computed path fit within budget; terrain costs 2, 3 and 4
    * with budget 5 allow 2 steps.
    */
   public int countReachable(Unit unit, int budget) {
      int steps = 0;
      int cost = 0;

      for(int index = 0; index < this.pathLength * 2; index += 2) {
         cost += this.terrainCost(unit, this.pathBuffer[index], this.pathBuffer[index + 1]);
         if (cost > budget) {
            break;
         }

         ++steps;
      }

      return steps;
   }

   /**
    * Creates the 16 effect sprites hidden, with every record marked free.
    */
   private void initEffects() {
      this.effects = new int[128];
      this.activeEffects = 0;
      int offset = 0;

      for(int remaining = 16; remaining > 0; --remaining) {
         this.effects[offset + 0] = this.createSpriteFromTable(1);
         this.effects[offset + 5] = -1;
         this.sprite(this.effects[offset + 0]).setVisible(false);
         offset += 8;
      }

   }

   private void releaseEffects() {
      if (this.effects != null) {
         for(int offset = this.effects.length - 8; offset >= 0; offset -= 8) {
            this.removeSprite(this.effects[offset]);
         }

         this.effects = null;
      }

   }

   /**
    * Starts up to amount effects around a map cell, limited by free records; each gets a random
    * pixel offset within the spread, an initial delay of 5 to 15 and a step of 1 to 4.
    */
   public void spawnEffect(int mapX, int mapY, int spreadX, int spreadY, int amount) {
      int count = Math.min(16 - this.activeEffects, amount);
      this.activeEffects += count;
      if (options[2]) {
         // Vibration lasts 50 ms plus 200 ms scaled by count / 8 in 16.16 fixed point, so 4
         // effects give 150 ms.
         Display.getDisplay(this).vibrate(50 + ((count << 16) / 8 * 200 >> 16));
      }

      int offset = 0;

      // Relies on activeEffects matching the busy records, so count free records exist.
      while(count > 0) {
         if (this.effects[offset + 5] == -1) {
            this.effects[offset + 5] = 0;
            this.effects[offset + 1] = mapX;
            this.effects[offset + 2] = mapY;
            this.effects[offset + 3] = randomRange(0, spreadX);
            this.effects[offset + 4] = randomRange(0, spreadY);
            this.effects[offset + 6] = randomRange(5, 15);
            this.effects[offset + 7] = randomRange(1, 4);
            this.sprite(this.effects[offset]).setVisible(false);
            --count;
         }

         offset += 8;
      }

   }

   public void showDamage(Unit unit, int amount) {
      this.spawnEffect(unit.mapX, unit.mapY, 10, 10, amount);
   }

   /**
    * Advances each busy effect: the countdown falls by its step, and when it runs out the sprite
    * shows frame = stage and the stage advances, so frames 0, 1 and 2 appear in turn. At stage 3
    * it hides for a final countdown of 7, after which the record is freed.
    */
   private void updateEffects() {
      int offset = 0;

      for(int remaining = 16; remaining > 0; --remaining) {
         if (this.effects[offset + 5] != -1) {
            if (this.effects[offset + 6] <= 0) {
               Sprite sprite = this.sprite(this.effects[offset]);
               if (this.effects[offset + 5] == 3) {
                  this.effects[offset + 6] = 7;
                  ++this.effects[offset + 5];
                  sprite.setVisible(false);
               } else if (this.effects[offset + 5] > 3) {
                  this.effects[offset + 5] = -1;
                  --this.activeEffects;
               } else {
                  // Position follows the current view, converted from the map cell each time a
                  // frame starts.
                  int[] position = new int[]{this.effects[offset + 1], this.effects[offset + 2]};
                  this.toScreen(position);
                  sprite.setPosition(position[0] + this.effects[offset + 3], position[1] + this.effects[offset + 4]);
                  sprite.setFrame(this.effects[offset + 5]);
                  sprite.setVisible(true);
                  this.effects[offset + 6] = this.effects[offset + 7];
                  ++this.effects[offset + 5];
               }
            } else {
               this.effects[offset + 6] -= this.effects[offset + 7];
            }
         }

         offset += 8;
      }

   }

   /**
    * Finds the first unfired rule whose conditions hold and marks it fired, so each rule runs at
    * most once. Flag bit 1 tests side 1, bit 2 side 0 positions in the rule's rectangle and bit 4
    * turn-based conditions; bits 16, 32 and 64 choose the test within each.
    */
   private boolean checkTriggers() {
      boolean triggered = false;
      this.triggeredRule = -1;

      for(byte rule = 0; rule < this.triggerRules.length; ++rule) {
         if (this.triggerRules[rule][8] == 0) {
            if ((this.triggerRules[rule][0] & 1) == 1) {
               // All side 1 units removed.
               if ((this.triggerRules[rule][0] & 16) == 16 && this.enemyUnitCount - this.enemyRemovedCount == 0) {
                  this.triggeredRule = rule;
                  break;
               }

               if ((this.triggerRules[rule][0] & 32) == 32) {
                  // Count test: a lost mission fires only rules whose count is 100; otherwise side
                  // 1 removals must reach the count.
                  if (this.turnResult == 1) {
                     if (this.triggerRules[rule][1] == 100) {
                        this.triggeredRule = rule;
                        break;
                     }
                  } else if (this.enemyRemovedCount >= this.triggerRules[rule][1]) {
                     this.triggeredRule = rule;
                     break;
                  }
               }

               if ((this.triggerRules[rule][0] & 64) == 64) {
                  // Linked-unit test: every link of this rule must name a side 1 unit found dead;
                  // the first link that fails stops the scan.
                  int remaining = this.enemyUnits.size();
                  boolean matched = false;

                  for(int link = 0; link < this.triggerLinks.length; ++link) {
                     if (this.triggerLinks[link][0] == rule) {
                        while(--remaining >= 0) {
                           Unit unit = (Unit)this.enemyUnits.elementAt(remaining);
                           if (unit.id == this.triggerLinks[link][1]) {
                              if (unit.alive) {
                                 matched = false;
                                 continue;
                              }

                              matched = true;
                              break;
                           }
                        }
                     }

                     if (!matched) {
                        break;
                     }

                     remaining = this.enemyUnits.size();
                  }

                  if (matched) {
                     this.triggeredRule = rule;
                     break;
                  }
               }
            }

            if ((this.triggerRules[rule][0] & 2) == 2) {
               // All side 0 units inside the rectangle; this and the count test below do not stop
               // the rule loop, so a later matching rule replaces the choice.
               if ((this.triggerRules[rule][0] & 16) == 16) {
                  int remaining = this.playerUnitCount;
                  boolean allInside = true;

                  while(--remaining >= 0) {
                     Unit unit = (Unit)this.playerUnits.elementAt(remaining);
                     if (!this.inBounds(unit.mapX, unit.mapY, this.triggerRules[rule][2], this.triggerRules[rule][3], this.triggerRules[rule][4], this.triggerRules[rule][5])) {
                        allInside = false;
                        break;
                     }
                  }

                  if (allInside) {
                     this.triggeredRule = rule;
                  }
               }

               if ((this.triggerRules[rule][0] & 32) == 32) {
                  int remaining = this.playerUnitCount;
                  int inside = 0;

                  while(--remaining >= 0) {
                     Unit unit = (Unit)this.playerUnits.elementAt(remaining);
                     if (this.inBounds(unit.mapX, unit.mapY, this.triggerRules[rule][2], this.triggerRules[rule][3], this.triggerRules[rule][4], this.triggerRules[rule][5])) {
                        ++inside;
                     }
                  }

                  // At least count side 0 units inside the rectangle.
                  if (inside >= this.triggerRules[rule][1]) {
                     this.triggeredRule = rule;
                  }
               }

               // Every linked side 0 unit found inside the rectangle.
               if ((this.triggerRules[rule][0] & 64) == 64) {
                  int remaining = this.playerUnitCount;
                  boolean matched = false;

                  for(int link = 0; link < this.triggerLinks.length; ++link) {
                     if (this.triggerLinks[link][0] == rule) {
                        while(--remaining >= 0) {
                           Unit unit = (Unit)this.playerUnits.elementAt(remaining);
                           if (unit.id == this.triggerLinks[link][1]) {
                              if (this.inBounds(unit.mapX, unit.mapY, this.triggerRules[rule][2], this.triggerRules[rule][3], this.triggerRules[rule][4], this.triggerRules[rule][5])) {
                                 matched = true;
                                 continue;
                              }

                              matched = false;
                              break;
                           }
                        }
                     }

                     if (!matched) {
                        break;
                     }

                     remaining = this.playerUnits.size();
                  }

                  if (matched) {
                     this.triggeredRule = rule;
                     break;
                  }
               }
            }

            if ((this.triggerRules[rule][0] & 4) == 4) {
               // No losses so far and the rule's turn reached.
               if ((this.triggerRules[rule][0] & 16) == 16 && this.playerLosses == 0 && this.turnCounter >= this.triggerRules[rule][7]) {
                  this.triggeredRule = rule;
                  break;
               }

               // At least count survivors and the turn reached.
               if ((this.triggerRules[rule][0] & 32) == 32 && this.playerUnitCount - this.playerRemovedCount >= this.triggerRules[rule][1] && this.turnCounter >= this.triggerRules[rule][7]) {
                  this.triggeredRule = rule;
                  break;
               }

               // Every linked side 0 unit alive and the turn reached.
               if ((this.triggerRules[rule][0] & 64) == 64 && this.turnCounter >= this.triggerRules[rule][7]) {
                  int remaining = this.playerUnits.size();
                  boolean matched = false;

                  for(int link = 0; link < this.triggerLinks.length; ++link) {
                     if (this.triggerLinks[link][0] == rule) {
                        while(--remaining >= 0) {
                           Unit unit = (Unit)this.playerUnits.elementAt(remaining);
                           if (unit.id == this.triggerLinks[link][1]) {
                              if (unit.alive) {
                                 matched = true;
                                 continue;
                              }

                              matched = false;
                              break;
                           }
                        }
                     }

                     if (!matched) {
                        break;
                     }

                     remaining = this.playerUnits.size();
                  }

                  if (matched) {
                     this.triggeredRule = rule;
                     break;
                  }
               }
            }
         }
      }

      if (this.triggeredRule > -1 && this.triggeredRule < this.triggerRules.length) {
         triggered = true;
         // messageActive makes the first key press complete the typing rather than skip the
         // message.
         this.messageActive = true;
         this.triggerRules[this.triggeredRule][8] = 1;
      }

      return triggered;
   }

   /**
    * Starts the next unused action of the fired rule as a typed message and marks it used; false
    * when the rule has no action left.
    */
   private boolean runTrigger() {
      if (this.triggeredRule >= 0 && this.triggeredRule < this.triggerRules.length) {
         this.triggerActionIndex = -1;

         for(byte action = 0; action < this.triggerActions.length; ++action) {
            if (this.triggerActions[action][5] == 0 && this.triggerActions[action][0] == this.triggeredRule) {
               this.triggerActions[action][5] = 1;
               this.triggerActionIndex = action;
               break;
            }
         }

         if (this.triggerActionIndex < 0) {
            return false;
         } else {
            // Portrait image slots count from 8.
            this.portraitIndex = this.triggerActions[this.triggerActionIndex][3] + 8;
            // Text id read unsigned, 0 to 255.
            int textId = (this.triggerActions[this.triggerActionIndex][1] + 256) % 256;
            StringBuffer buffer = new StringBuffer();
            buffer.append(getText(textId));
            // Lines are wrapped to 112 pixels, leaving a margin inside the 117-pixel message
            // image.
            this.messageLines = wrapText(buffer.toString(), smallFont, 112);
            this.messageLineIndex = 0;
            this.scrollOffset = 0;
            this.lastLineIndex = 0;
            this.messageRendered = false;
            if (this.messageImage == null) {
               this.messageImage = Image.createImage(117, 65);
               this.messageGraphics = this.messageImage.getGraphics();
            }

            this.messageGraphics.setColor(16777215);
            this.messageGraphics.fillRect(0, 0, 117, 65);
            this.messageGraphics.setColor(468480);
            this.messageGraphics.fillRect(0, 0, 117, 65);
            this.messageGraphics.setFont(smallFont);
            this.charIndex = 0;
            this.messageLineIndex = 0;
            this.scrollOffset = 0;
            this.lastLineIndex = 0;
            // Typing happens on the bottom line, at y 48 with 16-pixel lines; earlier lines scroll
            // up.
            this.drawX = 2;
            this.lineHeight = 16;
            this.drawY = 48;
            this.messageActive = true;
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Draws the next character of the message; returns false once all lines are typed.
    */
   private boolean typeNextChar() {
      if (this.messageLineIndex >= this.messageLines.length) {
         this.messageActive = false;
         return false;
      } else {
         if (this.messageLines[this.messageLineIndex].length() != 0) {
            this.currentChar = this.messageLines[this.messageLineIndex].charAt(this.charIndex);
         } else {
            // Empty lines still take one step, drawn as a space.
            this.currentChar = ' ';
         }

         this.charWidth = smallFont.charWidth(this.currentChar);
         if (this.messageLineIndex != this.lastLineIndex) {
            // On a new line the image is drawn onto itself 16 pixels higher and the bottom line
            // cleared, scrolling the text up.
            this.messageGraphics.drawImage(this.messageImage, 0, -this.lineHeight, Graphics.TOP | Graphics.LEFT);
            this.messageGraphics.setColor(468480);
            this.messageGraphics.fillRect(0, this.drawY, 117, this.lineHeight);
            this.drawX = 2;
            this.lastLineIndex = this.messageLineIndex;
         }

         this.messageGraphics.setColor(11075328);
         this.messageGraphics.drawChar(this.currentChar, this.drawX, this.drawY + 4, Graphics.TOP | Graphics.LEFT);
         this.drawX += this.charWidth;
         ++this.charIndex;
         if (this.charIndex >= this.messageLines[this.messageLineIndex].length()) {
            ++this.messageLineIndex;
            // After the fourth line each new line moves scrollOffset on.
            if (this.messageLineIndex > 3) {
               ++this.scrollOffset;
            }

            this.charIndex = 0;
         }

         return true;
      }
   }

   public boolean scrollMessage() {
      if (this.needsRedraw) {
         this.messageGraphics.setColor(468480);
         this.messageGraphics.fillRect(0, 0, 117, 65);
         // Keeps scrollOffset inside the text for the scroll bar.
         if (this.scrollOffset >= this.messageLines.length - 3) {
            this.scrollOffset = this.messageLines.length - 3 - 1;
         }

         if (this.messageLineIndex < 3) {
            this.messageLineIndex = 3;
         }

         if (this.messageLineIndex >= this.messageLines.length) {
            this.messageLineIndex = this.messageLines.length - 1;
         }

         this.messageGraphics.setColor(11075328);
         int row = 0;

         for(int line = this.messageLineIndex >= 3 ? this.messageLineIndex - 3 : 0; line <= this.messageLineIndex; ++line) {
            if (this.messageLines[line].length() == 0) {
               this.messageGraphics.drawString(" ", 2, row * this.lineHeight + 4, Graphics.TOP | Graphics.LEFT);
            } else {
               this.messageGraphics.drawString(this.messageLines[line], 2, row * this.lineHeight + 4, Graphics.TOP | Graphics.LEFT);
            }

            ++row;
         }

         this.needsRedraw = false;
         return true;
      } else {
         this.messageActive = false;
         return false;
      }
   }

   private void clearMessage() {
      this.messageLines = null;
      this.showMessage = false;
      this.needsRedraw = false;
      this.messageRendered = false;
      this.messageImage = null;
      this.messageGraphics = null;
   }

   /**
    * Pixel width as the sum of character widths; 0 for null.
    */
   public static int stringWidth(String text, Font textFont) {
      int width = 0;
      if (text == null) {
         return 0;
      } else {
         for(int index = 0; index < text.length(); ++index) {
            width += textFont.charWidth(text.charAt(index));
         }

         return width;
      }
   }

   /**
    * Widest single character; 0 for null.
    */
   public static int maxCharWidth(String text, Font textFont) {
      int width = 0;
      if (text == null) {
         return 0;
      } else {
         for(int index = 0; index < text.length(); ++index) {
            if (width < textFont.charWidth(text.charAt(index))) {
               width = textFont.charWidth(text.charAt(index));
            }
         }

         return width;
      }
   }

   /**
    * Breaks text into lines no wider than maxWidth pixels, preferring to break after one of
    * breakChars and cutting a word only when no break fits. Lines are gathered in one '\n'-joined
    * string, then split into an array of lineCount entries.
    */
   public static String[] wrapText(String text, Font textFont, int maxWidth) {
      int totalWidth = stringWidth(text, textFont);
      // Empty text, or text with a character wider than maxWidth, yields a single space line.
      if (maxWidth >= maxCharWidth(text, textFont) && totalWidth != 0) {
         char[] breakChars = new char[]{'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
         String result = "";
         int lineWidth = 0;
         int breakPos = -1;
         int lineStart = 0;
         int lineCount = 0;
         int widthSinceBreak = 0;
         int overflowPos = -1;
         int lastFitPos = 0;

         for(int pos = 0; pos < text.length(); ++pos) {
            char ch = text.charAt(pos);
            // An explicit newline closes the line; a space right after it is skipped.
            if (ch == '\n' && pos != text.length() - 1 && lineWidth <= maxWidth) {
               String line = result + text.substring(lineStart, pos);
               result = line + "\n";
               ++lineCount;
               lineStart = pos + 1;
               if (text.charAt(pos + 1) == ' ' && pos + 1 != text.length() - 1) {
                  pos += 2;
                  lineStart = pos;
               }

               breakPos = -1;
               lineWidth = textFont.charWidth(text.charAt(pos));
               if (lineWidth <= maxWidth && overflowPos == -1) {
                  lastFitPos = pos;
               }
            } else {
               lineWidth += textFont.charWidth(ch);
               if (overflowPos == -1) {
                  widthSinceBreak += textFont.charWidth(ch);
               }

               if (lineWidth <= maxWidth && overflowPos == -1) {
                  lastFitPos = pos;
               }

               if (lineWidth > maxWidth && pos == text.length() - 1) {
                  overflowPos = pos;
               }

               // Overflow: with a break position, the line ends after it if the part since it
               // fits, otherwise at lastFitPos, the last position that still fitted; with none,
               // the line is cut before the current character.
               if (lineWidth > maxWidth * 2 || lineWidth > maxWidth && breakPos == -1 || overflowPos != -1) {
                  String line;
                  if (breakPos != -1) {
                     if (lineStart == breakPos) {
                        ++lastFitPos;
                        line = result + text.substring(lineStart, lastFitPos);
                        lineStart = lastFitPos;
                        pos = lastFitPos;
                     } else if (breakPos < lineStart) {
                        line = result + text.substring(breakPos, lineStart);
                        ++breakPos;
                     } else {
                        if (overflowPos != -1 && text.charAt(overflowPos) == ' ' && widthSinceBreak - textFont.charWidth(' ') <= maxWidth) {
                           widthSinceBreak -= textFont.charWidth(' ');
                        }

                        if (widthSinceBreak <= maxWidth) {
                           ++breakPos;
                           line = result + text.substring(lineStart, breakPos);
                           lineStart = breakPos;
                           pos = breakPos;
                        } else {
                           ++lastFitPos;
                           line = result + text.substring(lineStart, lastFitPos);
                           lineStart = lastFitPos;
                           pos = lastFitPos;
                        }
                     }

                     breakPos = -1;
                     overflowPos = -1;
                     lastFitPos = 0;
                     widthSinceBreak = 0;
                  } else {
                     line = result + text.substring(lineStart, pos);
                     lineStart = pos;
                  }

                  // A space at the cut is not carried to the next line.
                  if (text.charAt(pos) == ' ' && pos != text.length() - 1) {
                     ++pos;
                     lineStart = pos;
                  }

                  lineWidth = textFont.charWidth(text.charAt(pos));
                  if (lineWidth <= maxWidth && overflowPos == -1) {
                     lastFitPos = pos;
                  }

                  result = line + "\n";
                  ++lineCount;
               }
            }

            if (pos != text.length() - 1) {
               // Records the latest break character while the line still fits; for '\n' the break
               // falls after it.
               for(int breakIndex = 0; breakIndex < breakChars.length; ++breakIndex) {
                  if (text.charAt(pos) == breakChars[breakIndex]) {
                     if (lineWidth <= maxWidth) {
                        if (text.charAt(pos) == '\n') {
                           breakPos = pos + 1;
                        } else {
                           breakPos = pos;
                        }

                        widthSinceBreak = 0;
                        overflowPos = -1;
                     } else if (breakPos != -1) {
                        overflowPos = pos;
                     }
                  }
               }
            }

            // The last character flushes the remaining text as the final line.
            if (pos == text.length() - 1) {
               String line = result + text.substring(lineStart, pos + 1);
               ++lineCount;
               result = line + "\n";
            }
         }

         String[] lines = new String[lineCount];
         int lineIndex = 0;
         int start = 0;

         // Splits the joined string back into lines.
         for(int pos = 0; pos < result.length(); ++pos) {
            if (result.charAt(pos) == '\n' && lineIndex < lines.length) {
               lines[lineIndex] = result.substring(start, pos);
               start = pos + 1;
               ++lineIndex;
            }
         }

         return lines;
      } else {
         return new String[]{" "};
      }
   }

   /**
    * Reads the index of gamedata.dat: a 4-byte tag, map and scenario counts each followed by
    * 4-byte little-endian offsets, then the unit sprite table. Returns false when the file or tag
    * is missing.
    */
   private boolean loadGameData() {
      InputStream stream = this.getClass().getResourceAsStream("/gamedata.dat");
      if (stream == null) {
         return false;
      } else {
         try {
            byte[] buffer = new byte[4];
            stream.read(buffer);
            if ((new String(buffer, 0, 4)).compareTo("STY0") != 0) {
               stream.close();
               return false;
            }

            this.mapCount = stream.read();
            if (this.mapCount > 0) {
               this.mapOffsets = new int[this.mapCount];

               for(int index = 0; index < this.mapCount; ++index) {
                  stream.read(buffer);
                  // Little-endian offset: bytes 0x10, 0x27, 0, 0 give 10000.
                  this.mapOffsets[index] = (buffer[3] + 256) % 256 << 24 | (buffer[2] + 256) % 256 << 16 | (buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256;
               }

               this.mapNameIds = new int[this.mapCount];
            }

            this.scenarioCount = stream.read();
            if (this.scenarioCount > 0) {
               this.scenarioOffsets = new int[this.scenarioCount];

               for(int index = 0; index < this.scenarioCount; ++index) {
                  stream.read(buffer);
                  this.scenarioOffsets[index] = (buffer[3] + 256) % 256 << 24 | (buffer[2] + 256) % 256 << 16 | (buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256;
               }

               this.scenarioNameIds = new int[this.scenarioCount];
            }

            this.unitTableSize = stream.read();
            // Unit images start at this slot, one per type.
            this.unitSpriteBase = stream.read();
            this.unitSpriteTable = new byte[this.unitTableSize * 2];
            stream.read(this.unitSpriteTable);
            stream.close();
         } catch (Exception e) {
         }

         return true;
      }
   }

   /**
    * Reads the byte just after offset, the second byte of a map record, which loadMapData skips.
    * loadMapNames keeps it as the text id of the map's menu name. Returns -1 on failure.
    */
   private int readGameDataByte(int offset) {
      int value;
      try {
         InputStream stream = this.getClass().getResourceAsStream("/gamedata.dat");
         stream.skip(offset + 1);
         value = stream.read();
         stream.close();
      } catch (Exception e) {
         value = -1;
      }

      return value;
   }

   /**
    * Needs the offsets from loadGameData; each name id reopens the file once.
    */
   private void loadMapNames() {
      int index = this.mapCount;

      while(--index >= 0) {
         this.mapNameIds[index] = this.readGameDataByte(this.mapOffsets[index]);
      }

      index = this.scenarioCount;

      while(--index >= 0) {
         this.scenarioNameIds[index] = this.readGameDataByte(this.scenarioOffsets[index]);
      }
   }

   /**
    * Loads the map record at offset: header fields, terrain rows, view geometry, theme, type
    * tables, both sides' units and, for campaign maps, triggers. Ends with side 0 to move on turn
    * 1 and the view centred on the start cell.
    */
   private boolean loadMapData(int offset) {
      try {
         InputStream stream = this.getClass().getResourceAsStream("/gamedata.dat");
         stream.skip(offset);
         this.mapKind = stream.read();
         // Skips the name id that loadMapNames reads.
         stream.read();
         this.startX = stream.read();
         this.startY = stream.read();
         this.victoryType = stream.read();
         this.victoryParam = stream.read();
         this.rectX1 = stream.read();
         this.rectY1 = stream.read();
         this.rectX2 = stream.read();
         this.rectY2 = stream.read();
         this.requiredCount = stream.read();
         this.turnLimit = stream.read();
         this.minUnits = stream.read();
         this.mapWidth = stream.read();
         this.mapHeight = stream.read();
         this.viewOffsetX = -8;
         this.viewOffsetY = 0;
         this.terrainMap = new byte[this.mapHeight][this.mapWidth];

         for(int row = 0; row < this.mapHeight; ++row) {
            stream.read(this.terrainMap[row]);
         }

         this.typeRowLength = stream.read();
         this.spriteWidth = stream.read();
         this.spriteHeight = stream.read();
         this.tileWidth = stream.read();
         this.rowOffset = stream.read();
         // Enough columns to cover 132 pixels, plus one when the last column overhangs by less
         // than a quarter tile: tileWidth 34 gives 4, and the 4-pixel overhang adds a fifth.
         this.viewCols = 132 / this.tileWidth + 1;
         if (this.viewCols * this.tileWidth - 132 < this.tileWidth / 4) {
            ++this.viewCols;
         }

         // Rows likewise, adding one when the overhang is below rowOffset: spriteHeight 30 and
         // rowOffset 15 give 6, then 7.
         this.viewRows = 176 / this.spriteHeight + 1;
         if (this.viewRows * this.spriteHeight - 176 < this.rowOffset) {
            ++this.viewRows;
         }

         this.mapTheme = stream.read();
         // Themes 9, 10 and 11 set their own text colours; others keep the previous ones.
         switch(this.mapTheme) {
         case 9:
            this.textColorLight = 6541824;
            this.textColorDark = 2180608;
            break;
         case 10:
            this.textColorLight = 11026921;
            this.textColorDark = 0;
            break;
         case 11:
            this.textColorLight = 16718459;
            this.textColorDark = 4718660;
            break;
         default:
            break;
         }

         this.unitTypeCount = stream.read();
         // One row per movement class; canMoveTo and terrainCost index it by moveClass and terrain
         // code.
         this.terrainTypes = new byte[this.unitTypeCount][this.typeRowLength];

         for(int index = 0; index < this.unitTypeCount; ++index) {
            stream.read(this.terrainTypes[index]);
         }

         this.objectTypeCount = stream.read();
         this.objectTypes = new byte[this.objectTypeCount][this.typeRowLength];

         for(int index = 0; index < this.objectTypeCount; ++index) {
            stream.read(this.objectTypes[index]);
         }

         // The grid is allocated before any unit is read.
         this.unitGrid = new Unit[this.mapHeight][this.mapWidth];
         this.playerUnitCount = stream.read();
         this.enemyUnitCount = stream.read();
         this.playerUnits = new Vector(this.playerUnitCount);
         this.playerObjectiveUnits = new Vector();

         for(int index = 0; index < this.playerUnitCount; ++index) {
            Unit unit = this.loadUnit(stream);
            this.playerUnits.addElement(unit);
            // Units with an objective value above 0 are also listed for the victory rules.
            if (unit.objective > 0) {
               this.playerObjectiveUnits.addElement(unit);
            }
         }

         this.playerLosses = 0;
         this.playerRemovedCount = 0;
         this.playerActedCount = 0;
         this.playerFlaggedCount = 0;
         this.enemyUnits = new Vector(this.enemyUnitCount);
         this.enemyObjectiveUnits = new Vector();

         for(int index = 0; index < this.enemyUnitCount; ++index) {
            Unit unit = this.loadUnit(stream);
            this.enemyUnits.addElement(unit);
            if (unit.objective > 0) {
               this.enemyObjectiveUnits.addElement(unit);
            }
         }

         this.enemyLosses = 0;
         this.enemyRemovedCount = 0;
         this.enemyActedCount = 0;
         this.enemyFlaggedCount = 0;
         this.playerCursorIndex = 0;
         this.enemyCursorIndex = 0;
         this.tileSprite = new Sprite(this.images[this.mapTheme], this.spriteWidth, this.spriteHeight);
         // Only campaign maps have triggers: counts of rules, actions and links come first, then
         // each rule's optional fields in the order rectangle, turn, count and links, followed by
         // its actions.
         if (this.mapKind == 0) {
            byte ruleCount = (byte)stream.read();
            if (ruleCount > 0) {
               this.triggerRules = new byte[ruleCount][9];
               this.triggeredRule = 0;
               this.triggerActions = new byte[(byte)stream.read()][6];
               this.triggerActionIndex = 0;
               this.triggerLinks = new byte[(byte)stream.read()][2];
               this.triggerLinkIndex = 0;

               for(byte rule = 0; rule < ruleCount; ++rule) {
                  byte flags = (byte)stream.read();
                  this.triggerRules[rule][0] = flags;
                  this.triggerRules[rule][8] = 0;
                  if ((flags & 2) == 2) {
                     byte x1 = (byte)stream.read();
                     byte y1 = (byte)stream.read();
                     byte x2 = (byte)stream.read();
                     byte y2 = (byte)stream.read();
                     this.triggerRules[rule][2] = x1;
                     this.triggerRules[rule][3] = y1;
                     this.triggerRules[rule][4] = x2;
                     this.triggerRules[rule][5] = y2;
                  }

                  if ((flags & 4) == 4) {
                     byte turn = (byte)stream.read();
                     this.triggerRules[rule][7] = turn;
                  }

                  if ((flags & 32) == 32) {
                     byte count = (byte)stream.read();
                     this.triggerRules[rule][1] = count;
                  }

                  if ((flags & 64) == 64) {
                     byte linkCount = (byte)stream.read();

                     for(byte link = 0; link < linkCount; ++link) {
                        byte unitId = (byte)stream.read();
                        this.triggerLinks[this.triggerLinkIndex][0] = rule;
                        this.triggerLinks[this.triggerLinkIndex][1] = unitId;
                        ++this.triggerLinkIndex;
                     }
                  }

                  byte actionCount = (byte)stream.read();

                  for(byte action = 0; action < actionCount; ++action) {
                     byte textId = (byte)stream.read();
                     byte param2 = (byte)stream.read();
                     byte portrait = (byte)stream.read();
                     byte param4 = (byte)stream.read();
                     this.triggerActions[this.triggerActionIndex][0] = rule;
                     this.triggerActions[this.triggerActionIndex][1] = textId;
                     this.triggerActions[this.triggerActionIndex][2] = param2;
                     this.triggerActions[this.triggerActionIndex][3] = portrait;
                     this.triggerActions[this.triggerActionIndex][4] = param4;
                     this.triggerActions[this.triggerActionIndex][5] = 0;
                     ++this.triggerActionIndex;
                  }
               }
            } else {
               // An empty rule table keeps checkTriggers and saveGame working.
               this.triggerRules = new byte[0][9];
            }
         }

         stream.close();
         this.mapLoaded = true;
      } catch (Exception e) {
         return false;
      }

      this.savedX = this.cursorX;
      this.savedY = this.cursorY;
      // On two-sided maps side 1's stored cursor starts on its first unit.
      if (this.mapKind == 1 && this.enemyUnitCount > 0) {
         Unit firstEnemy = (Unit)this.enemyUnits.elementAt(0);
         this.altX = firstEnemy.mapX;
         this.altY = firstEnemy.mapY;
      } else {
         this.altX = this.cursorX;
         this.altY = this.cursorY;
      }

      this.currentPlayer = 0;
      this.turnCounter = 1;
      this.lastCursorX = -1;
      this.hoverUnit = null;
      this.pathReady = false;
      this.showMiniMap = true;
      this.centerView(this.startX, this.startY);
      return true;
   }

   /**
    * Loads the campaign map at index through its stored offset.
    */
   private boolean loadMapIndex(int index) {
      return index >= 0 && index <= this.mapCount ? this.loadMapData(this.mapOffsets[index]) : false;
   }

   /**
    * Loads the scenario at index through its stored offset.
    */
   private boolean loadScenario(int index) {
      return index >= 0 && index <= this.scenarioCount ? this.loadMapData(this.scenarioOffsets[index]) : false;
   }

   /**
    * Frees map data and unit sprites; the removal loops leave both unit counts at -1, and
    * mapLoaded false lets state 12 start a new load.
    */
   private void unloadMap() {
      if (this.mapLoaded) {
         this.terrainMap = null;
         this.tileSprite = null;

         while(--this.playerUnitCount >= 0) {
            this.removeSprite(((Unit)this.playerUnits.elementAt(this.playerUnitCount)).spriteId);
         }

         while(--this.enemyUnitCount >= 0) {
            this.removeSprite(((Unit)this.enemyUnits.elementAt(this.enemyUnitCount)).spriteId);
         }

         this.unitGrid = null;
         this.playerUnits.removeAllElements();
         this.playerUnits = null;
         this.playerObjectiveUnits.removeAllElements();
         this.playerObjectiveUnits = null;
         this.enemyUnits.removeAllElements();
         this.enemyUnits = null;
         this.enemyObjectiveUnits.removeAllElements();
         this.enemyObjectiveUnits = null;
         this.selectedUnit = null;
         this.hoverUnit = null;
         this.mapLoaded = false;
      }
   }

   /**
    * Writes 7 bytes per unit of a side (x, y, frame, health, acted, flagged, alive) from offset
    * and returns the offset after them.
    */
   private int writeUnits(byte[] data, int offset, int side) {
      Vector units = side == 0 ? this.playerUnits : this.enemyUnits;

      for(int index = 0; index < units.size(); ++index) {
         Unit unit = (Unit)units.elementAt(index);
         data[offset + 0] = (byte)unit.mapX;
         data[offset + 1] = (byte)unit.mapY;
         data[offset + 2] = (byte)unit.frame;
         data[offset + 3] = (byte)unit.health;
         data[offset + 4] = (byte)(unit.acted ? 1 : 0);
         data[offset + 5] = (byte)(unit.flagged ? 1 : 0);
         data[offset + 6] = (byte)(unit.alive ? 1 : 0);
         offset += 7;
      }

      return offset;
   }

   /**
    * Saves to ByteStorage plus the slot number: bytes 0 to 2 are map index, progress-only flag and
    * furthestMission; a full save adds cursor state, the turn counter little-endian at 11 to 14,
    * result and counters up to 23, 7 bytes per unit, then one fired mark per rule. With 3 + 4
    * units and 2 rules that is 24 + 49 + 2 = 75 bytes.
    */
   private int saveGame(int slot, boolean progressOnly) {
      int triggerCount = 0;
      int size;
      if (progressOnly) {
         size = 3;
      } else {
         if (this.triggerRules != null) {
            triggerCount = this.triggerRules.length;
         }

         size = 24 + 7 * (this.playerUnitCount + this.enemyUnitCount) + triggerCount;
      }

      byte[] data = new byte[size];
      data[0] = (byte)this.mapIndex;
      data[1] = (byte)(progressOnly ? 1 : 0);
      data[2] = (byte)this.furthestMission;
      if (!progressOnly) {
         data[3] = (byte)this.cursorX;
         data[4] = (byte)this.cursorY;
         data[5] = (byte)this.savedX;
         data[6] = (byte)this.savedY;
         data[7] = (byte)this.altX;
         data[8] = (byte)this.altY;
         data[9] = (byte)this.playerCursorIndex;
         data[10] = (byte)this.enemyCursorIndex;
         data[11] = (byte)(this.turnCounter & 255);
         data[12] = (byte)(this.turnCounter >>> 8 & 255);
         data[13] = (byte)(this.turnCounter >>> 16 & 255);
         data[14] = (byte)(this.turnCounter >>> 24 & 255);
         data[15] = (byte)this.turnResult;
         data[16] = (byte)this.playerLosses;
         data[17] = (byte)this.playerRemovedCount;
         data[18] = (byte)this.playerActedCount;
         data[19] = (byte)this.playerFlaggedCount;
         data[20] = (byte)this.enemyLosses;
         data[21] = (byte)this.enemyRemovedCount;
         data[22] = (byte)this.enemyActedCount;
         data[23] = (byte)this.enemyFlaggedCount;
         int offset = this.writeUnits(data, this.writeUnits(data, 24, 0), 1);

         for(int index = 0; index < triggerCount; ++index) {
            data[offset + index] = this.triggerRules[index][8];
         }
      }

      return this.writeStorage(data, slot);
   }

   /**
    * Restores a side's units from 7-byte records in saveGame order, moving each in unitGrid; dead
    * units are hidden and not placed.
    */
   private int loadUnits(byte[] data, int offset, int side) {
      Vector units = side == 0 ? this.playerUnits : this.enemyUnits;

      for(int index = 0; index < units.size(); ++index) {
         Unit unit = (Unit)units.elementAt(index);
         if (this.unitGrid[unit.mapY][unit.mapX] == unit) {
            this.unitGrid[unit.mapY][unit.mapX] = null;
         }

         unit.mapX = data[offset + 0];
         unit.mapY = data[offset + 1];
         unit.frame = data[offset + 2];
         unit.health = data[offset + 3];
         unit.acted = data[offset + 4] == 1;
         unit.flagged = data[offset + 5] == 1;
         unit.alive = data[offset + 6] == 1;
         if (!unit.alive) {
            this.sprite(unit.spriteId).setVisible(false);
         } else {
            this.unitGrid[unit.mapY][unit.mapX] = unit;
            this.sprite(unit.spriteId).setFrame(unit.frame);
         }

         unit.updatePosition();
         offset += 7;
      }

      return offset;
   }

   /**
    * Rebuilds a save: reloads the map or scenario from gamedata.dat, then, unless the save is
    * progress-only, overlays cursor, counters, units and trigger marks.
    */
   private boolean loadGame(int slot) {
      byte[] data = this.readStorage(slot, true);
      this.mapIndex = data[0];
      this.furthestMission = data[2];
      boolean loaded;
      if (slot == 1) {
         loaded = this.loadMapIndex(this.mapIndex);
      } else {
         loaded = this.loadScenario(this.mapIndex);
      }

      if (!loaded) {
         return false;
      } else {
         if (data[1] != 1) {
            this.cursorX = data[3];
            this.cursorY = data[4];
            this.savedX = data[5];
            this.savedY = data[6];
            this.altX = data[7];
            this.altY = data[8];
            this.playerCursorIndex = data[9];
            this.enemyCursorIndex = data[10];
            // Reassembles the turn counter written little-endian at bytes 11 to 14.
            this.turnCounter = (data[14] + 256) % 256 << 24 | (data[13] + 256) % 256 << 16 | (data[12] + 256) % 256 << 8 | (data[11] + 256) % 256;
            this.turnResult = data[15];
            this.playerLosses = data[16];
            this.playerRemovedCount = data[17];
            this.playerActedCount = data[18];
            this.playerFlaggedCount = data[19];
            this.enemyLosses = data[20];
            this.enemyRemovedCount = data[21];
            this.enemyActedCount = data[22];
            this.enemyFlaggedCount = data[23];
            int offset = this.loadUnits(data, this.loadUnits(data, 24, 0), 1);
            int triggerCount = 0;
            if (this.triggerRules != null) {
               triggerCount = this.triggerRules.length;
            }

            // Trigger marks are restored only as far as the record holds them.
            for(int index = 0; index < triggerCount && data.length > offset + index; ++index) {
               this.triggerRules[index][8] = data[offset + index];
            }
         }

         return true;
      }
   }

   /**
    * Takes only the map index from the saved record.
    */
   private void loadSaveSlot(int slot) {
      this.mapIndex = this.readStorage(slot, true)[0];
   }

   /**
    * True when the cells are equal or neighbours, with the parity rule of directionOffsets: beside
    * an even column the neighbours lie at dy 0 or +1, beside an odd one at dy 0 or -1, plus the
    * cells straight above and below.
    */
   public boolean isAdjacent(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
         if ((x1 & 1) == 0) {
            if (dx == 1 && dy == 1 || dx == -1 && dy == 1) {
               return false;
            }
         } else if (dx == 1 && dy == -1 || dx == -1 && dy == -1) {
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   public void releaseGrid() {
   }

   /**
    * Puts a new sprite in the first free pool slot and returns its id, or -1 when all 64 are used.
    */
   public int createSprite(int imageIndex, int width, int height) {
      if (this.spriteCount >= 64) {
         return -1;
      }

      int slot;
      for(slot = 0; slot < 64 && this.sprites[slot] != null; ++slot) {
      }

      this.sprites[slot] = new Sprite(this.images[imageIndex], width, height);
      ++this.spriteCount;
      return slot;
   }

   /**
    * Entry n reads spriteTable[3n..3n+2] as image index, width and height. Values outside 0..3 give
    * -1.
    */
   public int createSpriteFromTable(int entry) {
      if (entry >= 0 && entry < 4) {
         int offset = entry * 3;
         return this.createSprite(this.spriteTable[offset], this.spriteTable[offset + 1], this.spriteTable[offset + 2]);
      } else {
         return -1;
      }
   }

   public void removeSprite(int slot) {
      this.sprites[slot] = null;
      --this.spriteCount;
   }

   public void clearSprites() {
      for(int slot = 63; slot >= 0; --slot) {
         this.sprites[slot] = null;
      }

      this.spriteCount = 0;
   }

   public Sprite sprite(int slot) {
      return this.sprites[slot];
   }

   /**
    * Converts a map cell in place to the pixel origin of its tile. y is converted first because
    * the parity test still needs the map column; with viewX 2, tileWidth 20 and viewOffsetX -5,
    * column 5 lands at x 55.
    */
   public void toScreen(int[] position) {
      position[1] = (position[1] - this.viewY) * this.spriteHeight + this.viewOffsetY;
      if ((position[0] & 1) > 0) {
         // Odd columns sit rowOffset pixels higher.
         position[1] -= this.rowOffset;
      }

      position[0] = (position[0] - this.viewX) * this.tileWidth + this.viewOffsetX;
   }

   public void clampToMap(int[] position) {
      if (position[0] < 0) {
         position[0] = 0;
      } else if (position[0] >= this.mapWidth) {
         position[0] = this.mapWidth - 1;
      }

      if (position[1] < 0) {
         position[1] = 0;
      } else if (position[1] >= this.mapHeight) {
         position[1] = this.mapHeight - 1;
      }

   }

   /**
    * Random integer from min to max inclusive; reversed bounds are swapped.
    */
   public static int randomRange(int min, int max) {
      if (max < min) {
         int swap = min;
         min = max;
         max = swap;
      }

      int range = Math.abs(max - min + 1);
      return range == 0 ? 0 : min + Math.abs(random.nextInt()) % range;
   }

   /**
    * Floor square root built one bit at a time from the top: for 10 it keeps 2 (4 fits) and then 3
    * (9 fits), so the result is 3.
    */
   public static int integerSqrt(int value) {
      int root = 0;

      for(int bit = 32768; bit != 0; bit >>= 1) {
         root ^= bit;
         if (root * root > value) {
            root ^= bit;
         }
      }

      return root;
   }

   /**
    * Inclusive rectangle test; callers pass x1 <= x2 and y1 <= y2.
    */
   public boolean inBounds(int x, int y, int x1, int y1, int x2, int y2) {
      if (x >= x1 && x <= x2 && y >= y1 && y <= y2) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads a big-endian 16-bit count followed by that many big-endian 16-bit values.
    */
   public short[] readShortArray(InputStream stream) throws Exception {
      byte[] buffer = new byte[2];
      stream.read(buffer, 0, 2);
      short count = (short)(buffer[0] << 8 & 0xff00 | buffer[1] & 255);
      short[] values = new short[count];

      for(int index = 0; index < count; ++index) {
         stream.read(buffer, 0, 2);
         values[index] = (short)(buffer[0] << 8 & 0xff00 | buffer[1] & 255);
      }

      return values;
   }

   /**
    * Loads requested images from the packed resource "i": a size table, then each image's bytes in
    * order. Unrequested or already loaded images are skipped, reading stops after the last one
    * needed, and a size of 0 leaves the slot null.
    */
   public void loadImages() {
      if (!this.imagesLoaded) {
         InputStream stream = null;
         int lastNeeded = -1;

         for(int index = 0; index < 33; ++index) {
            if (!this.imageRequested[index]) {
               this.images[index] = null;
            } else if (this.images[index] == null) {
               lastNeeded = index;
            }
         }

         try {
            if (lastNeeded >= 0) {
               stream = this.getClass().getResourceAsStream("i");
               if (stream != null) {
                  short[] sizes = this.readShortArray(stream);

                  for(int index = 0; index <= lastNeeded && index < sizes.length; ++index) {
                     if (this.imageRequested[index] && this.images[index] == null) {
                        short size = sizes[index];
                        if (size > 0) {
                           byte[] data = new byte[size];
                           stream.read(data, 0, size);
                           this.images[index] = Image.createImage(data, 0, size);
                        }
                     } else {
                        stream.skip(sizes[index]);
                     }
                  }
               }
            }
         } catch (Exception e) {
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (Exception e) {
               }
            }

         }

         // Marks the pack as loaded even when reading failed, so it is not read again.
         this.imagesLoaded = true;
      }
   }

   /**
    * Node arrays hold one entry per cell plus two because heap positions and node ids start at 1;
    * cell arrays are indexed [x][y] with a spare row and column, and pathBuffer has two ints per
    * cell.
    */
   private final void allocatePathBuffers() {
      this.heap = new int[this.mapWidth * this.mapHeight + 2];
      this.visitStamp = new int[this.mapWidth + 1][this.mapHeight + 1];
      this.nodeX = new int[this.mapWidth * this.mapHeight + 2];
      this.nodeY = new int[this.mapWidth * this.mapHeight + 2];
      this.parentX = new int[this.mapWidth + 1][this.mapHeight + 1];
      this.parentY = new int[this.mapWidth + 1][this.mapHeight + 1];
      this.fCost = new int[this.mapWidth * this.mapHeight + 2];
      this.gCost = new int[this.mapWidth + 1][this.mapHeight + 1];
      this.hCost = new int[this.mapWidth * this.mapHeight + 2];
      this.pathBuffer = new int[this.mapWidth * this.mapHeight * 2];
   }

   private final void releasePathBuffers() {
      this.heap = null;
      this.visitStamp = null;
      this.nodeX = null;
      this.nodeY = null;
      this.parentX = null;
      this.parentY = null;
      this.fCost = null;
      this.gCost = null;
      this.hCost = null;
      this.pathBuffer = null;
   }

   // A* search over the hex grid using a binary heap as the open list
   public final void computePath(Unit unit, int toX, int toY) {
      int fromX = unit.mapX;
      int fromY = unit.mapY;
      this.targetX = toX;
      this.targetY = toY;
      this.pathResult = 0;
      int nodeCount = 0;
      this.pathLength = 0;
      this.pathCost = 0;
      // A unit already on the goal has a found, empty path.
      if (fromX == toX && fromY == toY) {
         this.pathResult = 1;
         return;
      }

      // Before stamps grow too large every cell is reset to 0, which no live stamp equals since
      // stamps start above 10.
      if (this.searchStamp > 1000000) {
         for(int x = 0; x < this.mapWidth; ++x) {
            for(int y = 0; y < this.mapHeight; ++y) {
               this.visitStamp[x][y] = 0;
            }
         }

         this.searchStamp = 10;
      }

      // Two new stamps per search: searchStamp for closed cells, searchStamp - 1 for open ones.
      this.searchStamp += 2;
      int openStamp = this.searchStamp - 1;
      this.gCost[fromX][fromY] = 0;
      int openCount = 1;
      this.heap[1] = 1;
      this.nodeX[1] = fromX;
      this.nodeY[1] = fromY;

      while(true) {
         if (openCount == 0) {
            this.pathResult = 2;
            break;
         }

         // Pops the cheapest node, closes its cell, moves the last heap entry to the root and
         // sifts it down.
         int x = this.nodeX[this.heap[1]];
         int y = this.nodeY[this.heap[1]];
         this.visitStamp[x][y] = this.searchStamp;
         --openCount;
         this.heap[1] = this.heap[openCount + 1];
         int smallest = 1;

         while(true) {
            int parent = smallest;
            // Picks the smaller child; on ties the entry still moves down.
            if (2 * parent + 1 <= openCount) {
               if (this.fCost[this.heap[parent]] >= this.fCost[this.heap[2 * parent]]) {
                  smallest = 2 * parent;
               }

               if (this.fCost[this.heap[smallest]] >= this.fCost[this.heap[2 * parent + 1]]) {
                  smallest = 2 * parent + 1;
               }
            } else if (2 * parent <= openCount && this.fCost[this.heap[parent]] >= this.fCost[this.heap[2 * parent]]) {
               smallest = 2 * parent;
            }

            if (parent == smallest) {
               break;
            }

            int swap = this.heap[parent];
            this.heap[parent] = this.heap[smallest];
            this.heap[smallest] = swap;
         }

         // Visits the six neighbours for this column's parity, skipping cells that are off the
         // map, closed or not enterable.
         for(int direction = 0; direction < 12; direction += 2) {
            int nextX = x + directionOffsets[x & 1][direction];
            int nextY = y + directionOffsets[x & 1][direction + 1];
            if (nextX != -1 && nextY != -1 && nextX != this.mapWidth && nextY != this.mapHeight && this.visitStamp[nextX][nextY] != this.searchStamp && this.canMoveTo(unit, nextX, nextY)) {
               if (this.visitStamp[nextX][nextY] != openStamp) {
                  ++nodeCount;
                  int slot = openCount + 1;
                  this.heap[slot] = nodeCount;
                  this.nodeX[nodeCount] = nextX;
                  this.nodeY[nodeCount] = nextY;
                  int stepCost;
                  // A step changing both x and y costs 10 and any other 14, and terrain cost is
                  // weighted by 100 so it dominates; entering a cost-2 cell straight up or down
                  // adds 14 + 200 = 214.
                  if (Math.abs(nextX - x) == 1 && Math.abs(nextY - y) == 1) {
                     stepCost = 10;
                  } else {
                     stepCost = 14;
                  }

                  int moveCost = stepCost + this.terrainCost(unit, nextX, nextY) * 100;
                  this.gCost[nextX][nextY] = this.gCost[x][y] + moveCost;
                  // Heuristic: 10 per cell of x plus y distance to the goal.
                  this.hCost[this.heap[slot]] = 10 * (Math.abs(nextX - toX) + Math.abs(nextY - toY));
                  this.fCost[this.heap[slot]] = this.gCost[nextX][nextY] + this.hCost[this.heap[slot]];
                  this.parentX[nextX][nextY] = x;
                  this.parentY[nextX][nextY] = y;

                  // Sifts the new node up toward the root.
                  for(; slot != 1 && this.fCost[this.heap[slot]] <= this.fCost[this.heap[slot / 2]]; slot /= 2) {
                     int swap = this.heap[slot / 2];
                     this.heap[slot / 2] = this.heap[slot];
                     this.heap[slot] = swap;
                  }

                  ++openCount;
                  this.visitStamp[nextX][nextY] = openStamp;
               } else {
                  int stepCost;
                  if (Math.abs(nextX - x) == 1 && Math.abs(nextY - y) == 1) {
                     stepCost = 10;
                  } else {
                     stepCost = 14;
                  }

                  int moveCost = stepCost + this.terrainCost(unit, nextX, nextY) * 100;
                  int newCost = this.gCost[x][y] + moveCost;
                  // A cheaper route to an open cell updates its parent and cost, then finds its
                  // heap entry by linear scan and sifts it up.
                  if (newCost < this.gCost[nextX][nextY]) {
                     this.parentX[nextX][nextY] = x;
                     this.parentY[nextX][nextY] = y;
                     this.gCost[nextX][nextY] = newCost;

                     for(int entry = 1; entry <= openCount; ++entry) {
                        if (this.nodeX[this.heap[entry]] == nextX && this.nodeY[this.heap[entry]] == nextY) {
                           this.fCost[this.heap[entry]] = this.gCost[nextX][nextY] + this.hCost[this.heap[entry]];

                           for(int child = entry; child != 1 && this.fCost[this.heap[child]] < this.fCost[this.heap[child / 2]]; child /= 2) {
                              int swap = this.heap[child / 2];
                              this.heap[child / 2] = this.heap[child];
                              this.heap[child] = swap;
                           }
                           break;
                        }
                     }
                  }
               }
            }
         }

         // The search stops as soon as the goal is put on the open heap, not when it is closed.
         if (this.visitStamp[toX][toY] == openStamp) {
            this.pathResult = 1;
            break;
         }
      }

      if (this.pathResult == 1) {
         int x = toX;
         int y = toY;

         // The first pass counts steps back to the start; the second writes them from the end of
         // the buffer so the first step lands at index 0.
         do {
            int previousX = this.parentX[x][y];
            y = this.parentY[x][y];
            x = previousX;
            ++this.pathLength;
         } while(x != fromX || y != fromY);

         x = toX;
         y = toY;
         int offset = this.pathLength * 2;

         do {
            offset -= 2;
            this.pathBuffer[offset] = x;
            this.pathBuffer[offset + 1] = y;
            // pathCost sums the terrain cost of every cell entered.
            this.pathCost += this.terrainCost(unit, x, y);
            int previousX = this.parentX[x][y];
            y = this.parentY[x][y];
            x = previousX;
         } while(x != fromX || y != fromY);

         // An opposing unit on the goal is not stepped onto, so that cell's cost is taken back
         // off.
         if (this.unitAt(toX, toY, unit.side ^ 1) != null) {
            this.pathCost -= this.terrainCost(unit, toX, toY);
         }
      }

      // Clears the goal so canMoveTo treats no cell as a goal outside a search.
      this.targetX = -1;
      this.targetY = -1;
   }

   /**
    * Matches successive keys against cheatCode; a wrong key restarts the sequence.
    */
   public void checkCheatCode() {
      if (this.keyPressed == cheatCode[this.cheatIndex]) {
         this.cheatMask |= 1 << this.cheatIndex;
         ++this.cheatIndex;
      } else if (this.keyPressed != 0) {
         this.cheatMask = 0;
         this.cheatIndex = 0;
      }

      // With all six bits set, unlocks the full map list, vibrates if allowed, raises
      // furthestMission to 8 and saves progress to slot 1.
      if (this.cheatMask == 63) {
         this.cheatActive = true;
         if (options[2]) {
            Display.getDisplay(this).vibrate(50);
         }

         this.cheatMask = 0;
         this.cheatIndex = 0;
         this.furthestMission = 8;
         warningState = this.saveGame(1, true);
      }

      // Clears the key so handleGameKey does not act on it again.
      this.keyPressed = 0;
   }
}
