/*
 * Plays the MIDlet end to end in the headless emulator: each test starts it with wiped storage,
 * opens a campaign or two-player map from the menus, and drives it with key presses through the
 * Emulator helpers. Where a check needs units in a given spot, place rewrites their cells and
 * health directly, and private fields are read by reflection to see cursor, turn and message
 * state. Saved games are checked by reading the record stores. After each test, tearDown leaves a
 * running game so its frame thread does not outlive the test.
 */
import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The game jobs, from the MIDlet's own start in the headless emulator, played with the phone's
 * keys. Where a job needs units in a given spot, the test puts them there first.
 */
public class GameTest {
   /**
    * The same MIDlet as Emulator.game, which the static helpers use instead.
    */
   Strategy2 game;

   @After
   public void tearDown() {
      // Emulator.stop sends command 9 only while the game is in state 12; on menus it does
      // nothing.
      Emulator.stop();
   }

   /**
    * Looks through playerUnits first, then enemyUnits, and gives null when neither vector holds a
    * unit with this id.
    */
   static Unit unit(int id) {
      Strategy2 game = Emulator.game;
      Vector[] sides = {game.playerUnits, game.enemyUnits};
      for(int side = 0; side < 2; ++side) {
         for(int index = 0; index < sides[side].size(); ++index) {
            Unit unit = (Unit)sides[side].elementAt(index);
            if (unit.id == id) {
               return unit;
            }
         }
      }

      return null;
   }

   static void place(Unit unit, int x, int y, int health) {
      Strategy2 game = Emulator.game;
      // The old cell is cleared first, or unitGrid would hold the unit at both cells. Only health
      // is set; maxHealth keeps its loaded value.
      game.unitGrid[unit.mapY][unit.mapX] = null;
      unit.mapX = x;
      unit.mapY = y;
      unit.health = health;
      game.unitGrid[y][x] = unit;
   }

   /**
    * axis is "X" or "Y", which picks the private field cursorX or cursorY.
    */
   static int cursor(String axis) throws Exception {
      return ((Integer)Emulator.get("cursor" + axis)).intValue();
   }

   /**
    * Moves the cursor with the arrows, then presses select, and waits for play to come back.
    */
   static void moveTo(int x, int y, int subState) throws Exception {
      // X is matched before Y. Each press waits until the game has read the key, so the cursor
      // field is current when the loop checks it again.
      while(cursor("X") != x) {
         Emulator.press(cursor("X") < x ? "RIGHT" : "LEFT");
      }

      while(cursor("Y") != y) {
         Emulator.press(cursor("Y") < y ? "DOWN" : "UP");
      }

      Emulator.press("SELECT");
      // The sub-state to expect after the select: 6 in campaign play, 1003 in two-player play, 1
      // when a message opens, and 1007 for a two-player result.
      Emulator.waitFor(12, subState);
   }

   /**
    * From the your-turn banner: each key first shows the whole message, then the next one.
    */
   static void readMessages() throws Exception {
      // The first 5 leaves the banner. While the sub-state is 1 a message is open, and each
      // further 5 either shows the rest of it or moves on to the next one.
      Emulator.press("5");
      Emulator.waitFor(12, -1);
      while(Emulator.game.subState == 1) {
         Thread.sleep(200L);
         Emulator.press("5");
      }
   }

   static byte[] record(String name) throws Exception {
      // false means the store must already exist, so a missing save fails the test here. Only
      // record 1 is read.
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      return record;
   }

   static void endTurn() throws Exception {
      // 0 opens the end-turn prompt (sub-state 8) and SOFT1 confirms it. SOFT2 at the prompt goes
      // back to sub-state 6.
      Emulator.press("0");
      Emulator.press("SOFT1");
   }

   @Test
   public void newCampaignLoadsMissionAndTypesItsMessages() throws Exception {
      game = Emulator.start(false);
      Emulator.newGame(true, 0);
      assertEquals(10, game.mapWidth);
      assertEquals(10, game.mapTheme);
      Emulator.press("5");
      Emulator.waitFor(12, 1);
      String[] lines = (String[])Emulator.get("messageLines");
      assertTrue(lines[0].startsWith("Veliteli"));
      assertTrue(game.messageActive);
      // Typed one character per frame; a key shows the rest at once, then 8 and 2 scroll.
      Thread.sleep(500L);
      // At 50 ms a frame, 500 ms is enough time to type more than three characters, so the message
      // is still typing and not shown at once.
      assertTrue(((Integer)Emulator.get("charIndex")).intValue() > 3);
      Emulator.press("5");
      assertFalse(game.messageActive);
      int line = game.messageLineIndex;
      Emulator.press("8");
      assertEquals(line + 1, game.messageLineIndex);
      Emulator.press("2");
      assertEquals(line, game.messageLineIndex);
      Emulator.press("5");
      Emulator.press("5");
      assertTrue(((String[])Emulator.get("messageLines"))[0].startsWith("Znič"));
      Emulator.press("5");
      Emulator.press("5");
      Emulator.waitFor(12, 6);
   }

   @Test
   public void unitsMoveAndAttackInATurn() throws Exception {
      game = Emulator.start(false);
      Emulator.newGame(true, 0);
      readMessages();
      // POUND puts the cursor on (2, 8), the cell where the infantry, unit 2, stands, so the 5
      // below selects it.
      Emulator.press("POUND");
      assertEquals(2, cursor("X"));
      assertEquals(8, cursor("Y"));
      Emulator.press("ASTERISK");
      assertFalse(((Boolean)Emulator.get("showMiniMap")).booleanValue());
      Emulator.press("5");
      Unit infantry = unit(2);
      assertSame(infantry, game.selectedUnit);
      // Two steps up, to (2, 6), cost 2. movePoints then falls by that cost, which leaves 1.
      Emulator.press(new String[]{"UP", "UP"});
      assertTrue(((Boolean)Emulator.get("pathReady")).booleanValue());
      assertEquals(2, game.pathCost);
      Emulator.press("SELECT");
      Emulator.waitFor(12, 6);
      assertEquals(6, infantry.mapY);
      assertSame(infantry, game.unitGrid[6][2]);
      assertNull(game.unitGrid[8][2]);
      assertEquals(1, infantry.movePoints);
      // An enemy beside it on the hills, with one health left.
      Unit enemy = unit(11);
      // The enemy is put at (2, 5), beside the infantry at (2, 6). With 1 health, any hit kills
      // it, since damage is at least 1. The walk is cut to no steps, so the infantry stays on row
      // 6. Its stars go from 0 to 1, and its movePoints drop to 0.
      place(enemy, 2, 5, 1);
      moveTo(2, 5, 6);
      assertFalse(enemy.alive);
      assertNull(game.unitGrid[5][2]);
      assertEquals(1, game.enemyRemovedCount);
      assertEquals(1, infantry.stars);
      assertEquals(0, infantry.movePoints);
      assertEquals(6, infantry.mapY);
      // The tank hits a healthy enemy on the plain: 6 attack - 3 defence, give or take one.
      Unit tank = unit(3);
      Unit other = unit(12);
      place(other, 1, 6, 12);
      moveTo(1, 7, 6);
      moveTo(1, 6, 6);
      assertTrue(other.alive);
      // 12 health less a damage of 3 ± 1 leaves 8 to 10.
      assertTrue(other.health >= 8 && other.health <= 10);
      assertEquals(0, tank.movePoints);
   }

   @Test
   public void endOfTurnLetsTheEnemyActAndSaves() throws Exception {
      game = Emulator.start(false);
      Emulator.newGame(true, 0);
      readMessages();
      // Opening the end-turn prompt and backing out with SOFT2 must not end the turn.
      Emulator.press("0");
      Emulator.waitFor(12, 8);
      Emulator.press("SOFT2");
      Emulator.waitFor(12, 6);
      Unit hunter = unit(10);
      endTurn();
      Emulator.waitFor(12, 5);
      assertEquals(0, ((Integer)Emulator.get("currentPlayer")).intValue());
      assertEquals(2, ((Integer)Emulator.get("turnCounter")).intValue());
      // Passes only if unit 10 is left of column 8 or below row 2 after the enemy's turn.
      assertTrue(hunter.mapX < 8 || hunter.mapY > 2);
      byte[] saved = record("ByteStorage1");
      // A 24-byte header, then seven 7-byte unit records, then 3 bytes. Byte 1 and byte 11 are
      // checked against the player 0 and turn 2 read above, and the fifth unit record's first byte
      // against the hunter's x.
      assertEquals(24 + 7 * 7 + 3, saved.length);
      assertEquals(0, saved[1]);
      assertEquals(2, saved[11]);
      assertEquals(hunter.mapX, saved[24 + 7 * 4]);
   }

   @Test
   public void wonMissionLoadsTheNextAndTheLastEndsTheGame() throws Exception {
      game = Emulator.start(false);
      Emulator.newGame(true, 0);
      readMessages();
      // Each enemy is left with 1 health beside a player unit, so each move-and-attack below kills
      // one. The last kill opens the victory message in sub-state 1.
      place(unit(10), 1, 10, 1);
      place(unit(11), 1, 6, 1);
      place(unit(12), 3, 8, 1);
      moveTo(1, 9, 6);
      moveTo(1, 10, 6);
      moveTo(1, 7, 6);
      moveTo(1, 6, 6);
      moveTo(2, 8, 6);
      moveTo(3, 8, 1);
      assertTrue(((String[])Emulator.get("messageLines"))[0].startsWith("Průsmyk je náš"));
      readMessages();
      Emulator.waitFor(12, 5);
      assertEquals(1, ((Integer)Emulator.get("mapIndex")).intValue());
      assertEquals(11, game.mapTheme);
      byte[] saved = record("ByteStorage1");
      // Once the second mission has loaded, bytes 0 and 2 of the campaign save both hold 1.
      assertEquals(1, saved[0]);
      assertEquals(1, saved[2]);
      readMessages();
      // The fortress's tank is the last mission's objective.
      place(unit(10), 1, 9, 1);
      moveTo(1, 10, 6);
      moveTo(1, 9, 1);
      assertTrue(((String[])Emulator.get("messageLines"))[0].startsWith("Velitelský tank hoří"));
      readMessages();
      // State 4 is the one Emulator.start waits for after launch, so the game has left play.
      Emulator.waitFor(4, -1);
   }

   @Test
   public void lostCommanderEndsTheGame() throws Exception {
      game = Emulator.start(false);
      Emulator.newGame(true, 0);
      readMessages();
      Unit commander = unit(1);
      // With 1 health, one hit from unit 10 during the enemy's turn kills the commander and fails
      // the mission.
      commander.health = 1;
      place(unit(10), 1, 10, 10);
      endTurn();
      Emulator.waitFor(12, 1);
      assertFalse(commander.alive);
      assertTrue(((String[])Emulator.get("messageLines"))[0].startsWith("Mise selhala"));
      readMessages();
      Emulator.waitFor(4, -1);
   }

   @Test
   public void continueRestoresTheSavedTurn() throws Exception {
      game = Emulator.start(false);
      Emulator.newGame(true, 0);
      readMessages();
      Emulator.press("5");
      moveTo(1, 8, 6);
      endTurn();
      Emulator.waitFor(12, 5);
      // SOFT2 in play opens the game menu (state 13), and SOFT2 there leaves to state 4.
      Emulator.press("SOFT2");
      Emulator.waitFor(13, -1);
      Emulator.press("SOFT2");
      Emulator.waitFor(4, -1);
      Emulator.choose("Hrát");
      Emulator.choose("Kampaň");
      // With a save present, the campaign list offers Pokračovat before Nová hra.
      assertEquals("[Pokračovat, Nová hra]", Emulator.rows((List)Emulator.current()).toString());
      Emulator.choose("Pokračovat");
      Emulator.waitFor(12, 5);
      assertEquals(8, unit(1).mapY);
      // The restore has to rebuild unitGrid as well as the unit's own coordinates.
      assertSame(unit(1), game.unitGrid[8][1]);
      assertEquals(2, ((Integer)Emulator.get("turnCounter")).intValue());
      byte[][] rules = game.triggerRules;
      assertEquals(1, rules[0][8]);
      // A new game asks first.
      Emulator.press("SOFT2");
      Emulator.press("SOFT2");
      Emulator.choose("Hrát");
      Emulator.choose("Kampaň");
      Emulator.choose("Nová hra");
      // A new game over an existing save shows a Form before anything starts.
      assertTrue(Emulator.current() instanceof Form);
   }

   @Test
   public void gameMenuReturnsToTheTurnAndPauseWaitsForAKey() throws Exception {
      game = Emulator.start(false);
      Emulator.newGame(true, 0);
      readMessages();
      Emulator.press("SOFT2");
      Emulator.waitFor(13, -1);
      assertEquals("Menu", Emulator.current().getTitle());
      Emulator.press("SOFT1");
      Emulator.waitFor(12, 6);
      // Pausing from the host sets paused. The next key only clears it, so selectedUnit stays null
      // until a second 5.
      MIDletBridge.getMIDletAccess(game).pauseApp();
      assertTrue(game.paused);
      Emulator.press("5");
      assertFalse(game.paused);
      assertNull(game.selectedUnit);
      Emulator.press("5");
      assertSame(unit(1), game.selectedUnit);
   }

   @Test
   public void twoPlayersTakeTurnsSaveAndWin() throws Exception {
      game = Emulator.start(false);
      Emulator.newGame(false, 0);
      assertEquals(9, game.mapTheme);
      Emulator.press("5");
      // In two-player play, 1002 is the side's banner and 1003 is its play.
      Emulator.waitFor(12, 1003);
      Emulator.press("5");
      moveTo(1, 7, 1003);
      endTurn();
      Emulator.waitFor(12, 1002);
      assertEquals(1, ((Integer)Emulator.get("currentPlayer")).intValue());
      // At the change of side, the cursor moves to the other side's units.
      assertEquals(8, cursor("X"));
      Emulator.press("5");
      Emulator.waitFor(12, 1003);
      Emulator.press("5");
      moveTo(8, 2, 1003);
      assertEquals(2, unit(10).mapY);
      endTurn();
      Emulator.waitFor(12, 1002);
      assertEquals(1, cursor("X"));
      assertEquals(7, cursor("Y"));
      // The fourth unit record's byte 1 holds unit 10's y of 2.
      assertEquals(2, record("ByteStorage2")[24 + 7 * 3 + 1]);
      // Leave, and continue the saved scenario.
      Emulator.press("SOFT2");
      Emulator.press("SOFT2");
      Emulator.choose("Hrát");
      Emulator.choose("Dva hráči");
      Emulator.choose("Pokračovat");
      Emulator.waitFor(12, 1002);
      assertEquals(7, unit(1).mapY);
      assertEquals(2, unit(10).mapY);
      Emulator.press("5");
      Emulator.waitFor(12, 1003);
      place(unit(10), 1, 6, 1);
      place(unit(11), 3, 7, 1);
      place(unit(12), 0, 8, 1);
      moveTo(1, 7, 1003);
      moveTo(1, 6, 1003);
      moveTo(2, 7, 1003);
      moveTo(3, 7, 1003);
      moveTo(0, 9, 1003);
      // Killing the last enemy ends the scenario in sub-state 1007, with turnResult 0.
      moveTo(0, 8, 1007);
      assertEquals(0, ((Integer)Emulator.get("turnResult")).intValue());
      // A finished scenario's save is dropped as the result screen opens.
      File save = new File(System.getProperty("user.home"), ".microemulator/suite-null/ByteStorage2.rs");
      // The file is removed on another thread, so the test polls for up to 2 s.
      for(int wait = 0; save.exists() && wait < 100; ++wait) {
         Thread.sleep(20L);
      }

      assertFalse(save.exists());
      Emulator.press("5");
      Emulator.waitFor(4, -1);
   }

   @Test
   public void unlockCodeAtTheEndTurnPromptOpensEveryMission() throws Exception {
      game = Emulator.start(false);
      Emulator.newGame(true, 0);
      readMessages();
      Emulator.press("0");
      // These digits typed at the end-turn prompt set cheatActive.
      Emulator.press(new String[]{"0", "3", "2", "7", "4", "2"});
      assertTrue(game.cheatActive);
      // Three SOFT2 presses leave the prompt, then play, then the game menu.
      Emulator.press("SOFT2");
      Emulator.press("SOFT2");
      Emulator.press("SOFT2");
      Emulator.choose("Hrát");
      Emulator.choose("Kampaň");
      Emulator.choose("Nová hra");
      Emulator.press("SOFT2");
      assertEquals("[Průsmyk, Pevnost]", Emulator.rows((List)Emulator.current()).toString());
   }

   @Test
   public void failedSaveShowsTheWarningAndEndsTheGame() throws Exception {
      game = Emulator.start(false);
      // A folder where the campaign's record store file should be makes every write fail.
      new File(System.getProperty("user.home"), ".microemulator/suite-null/ByteStorage1.rs").mkdirs();
      Emulator.newGame(true, 0);
      readMessages();
      endTurn();
      Emulator.waitFor(16, -1);
      Form warning = (Form)Emulator.current();
      assertEquals("Upozornění", warning.getTitle());
      assertEquals("Hru se nepodařilo uložit.", ((StringItem)warning.get(0)).getText());
      Emulator.press("SOFT2");
      Emulator.waitFor(4, -1);
      assertFalse(game.state == 12);
   }
}
