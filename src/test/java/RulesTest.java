/*
 * These tests check the game's rules on the first campaign map, as setUp loads it through a fresh
 * campaign game. Private fields and methods are reached through Emulator.get, Emulator.set and
 * Emulator.call. Units are found and moved with GameTest.unit and GameTest.place, where place
 * takes a unit, x, y and health. Each test works the rule under test directly: computeTurnResult,
 * checkTriggers, computePath, saveGame and loadGame, an attack made through followPath, and one
 * enemy's AI turn. tearDown stops the emulator so that the next setUp starts clean.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the game jobs rest on, checked on the first campaign map as loaded by the game. Map 1:
 * player commander 1 at (1, 9), infantry 2 at (2, 8), light tank 3 at (1, 7), scout 4 at (3, 10);
 * water runs down columns 5 to 7.
 */
public class RulesTest {
   /**
    * The MIDlet started by setUp. The tests read and change its public fields directly.
    */
   Strategy2 game;

   @Before
   public void setUp() throws Exception {
      this.game = Emulator.start(false);
      // Starts a new game on map 0, the first campaign map described above.
      Emulator.newGame(true, 0);
      GameTest.readMessages();
   }

   @After
   public void tearDown() {
      Emulator.stop();
   }

   /**
    * Sets victoryType, runs the private computeTurnResult and returns the turnResult it wrote. The
    * assertions in this test read -1 as the game going on, 0 as a player win, 1 as a loss, and 2
    * as a result when both sides have no units left.
    */
   int result(int victoryType) throws Exception {
      Emulator.set("victoryType", new Integer(victoryType));
      Emulator.call("computeTurnResult");
      return ((Integer)Emulator.get("turnResult")).intValue();
   }

   /**
    * Marks the unit dead and takes it off the game without any combat. This is how the tests below
    * produce losses.
    */
   void kill(Unit unit) {
      unit.alive = false;
      this.game.removeUnit(unit);
   }

   @Test
   public void victoryTypesDecideTheTurnResult() throws Exception {
      Unit commander = GameTest.unit(1);
      Unit enemy = GameTest.unit(10);
      // Enemy units are still alive, so type 0 is undecided.
      assertEquals(-1, this.result(0));
      Emulator.set("victoryParam", new Integer(1));
      assertEquals(-1, this.result(1));
      this.game.enemyObjectiveUnits.addElement(enemy);
      assertEquals(-1, this.result(2));
      this.kill(enemy);
      // Once unit 10 is removed, types 1 and 2 both count as a win.
      assertEquals(0, this.result(1));
      assertEquals(0, this.result(2));
      // Rectangle (0, 7) to (3, 10) holds every player unit.
      Emulator.set("rectX1", new Integer(0));
      Emulator.set("rectY1", new Integer(7));
      Emulator.set("rectX2", new Integer(3));
      Emulator.set("rectY2", new Integer(10));
      assertEquals(0, this.result(3));
      // With requiredCount 4, all four player units lie inside the rectangle, so type 4 is also a
      // win.
      Emulator.set("requiredCount", new Integer(4));
      assertEquals(0, this.result(4));
      // Moves unit 4 to (10, 8), outside the rectangle. Types 3 and 4 go back to undecided.
      GameTest.place(GameTest.unit(4), 4, 10, 8);
      assertEquals(-1, this.result(3));
      assertEquals(-1, this.result(4));
      this.game.playerObjectiveUnits.addElement(commander);
      assertEquals(0, this.result(5));
      Emulator.set("turnLimit", new Integer(3));
      Emulator.set("minUnits", new Integer(4));
      // Turn limit 3 and at least four units. The turn counter has not reached the limit yet, so
      // type 6 is undecided.
      assertEquals(-1, this.result(6));
      // At the limit, with currentPlayer 1, types 6, 7 and 8 all score a win while all four player
      // units live.
      Emulator.set("turnCounter", new Integer(3));
      Emulator.set("currentPlayer", new Integer(1));
      assertEquals(0, this.result(6));
      assertEquals(0, this.result(7));
      assertEquals(0, this.result(8));
      // Killing unit 4 leaves three player units. Types 3, 4, 6 and 7 then all become a loss.
      this.kill(GameTest.unit(4));
      assertEquals(1, this.result(3));
      assertEquals(1, this.result(4));
      assertEquals(1, this.result(6));
      assertEquals(1, this.result(7));
      // Losing the commander loses whatever the victory type.
      this.kill(commander);
      assertEquals(1, this.result(5));
      assertEquals(1, this.result(8));
      assertEquals(1, this.result(1));
      // Two-side maps only count survivors.
      Emulator.set("mapKind", new Integer(1));
      assertEquals(-1, this.result(0));
      this.kill(GameTest.unit(11));
      this.kill(GameTest.unit(12));
      assertEquals(0, this.result(0));
      this.kill(GameTest.unit(2));
      this.kill(GameTest.unit(3));
      // Every unit on both sides is now gone: 10 and 4 were removed earlier and the commander
      // above. The result is 2.
      assertEquals(2, this.result(0));
   }

   /**
    * Installs a single 9-byte rule from the given bytes. Bytes not given stay 0, and byte 8 is the
    * fired mark. Each link row is {0, unit id}. The method then returns what the private
    * checkTriggers reports.
    */
   boolean fires(int[] rule, int[] links) throws Exception {
      this.game.triggerRules = new byte[][]{new byte[9]};
      for(int index = 0; index < rule.length; ++index) {
         this.game.triggerRules[0][index] = (byte)rule[index];
      }

      this.game.triggerLinks = new byte[links.length][];
      for(int index = 0; index < links.length; ++index) {
         this.game.triggerLinks[index] = new byte[]{0, (byte)links[index]};
      }

      return ((Boolean)Emulator.call("checkTriggers")).booleanValue();
   }

   @Test
   public void triggerConditions() throws Exception {
      // Rule bytes: flags, count, rectangle x1 y1 x2 y2, -, turn.
      assertFalse(this.fires(new int[]{1 | 16}, new int[0]));
      // The low flag bits pick what is tested: 1 removed enemies, 2 player units inside the
      // rectangle, 4 the turn. 16, 32 and 64 pick all, at least the count, or the linked units.
      // Here nothing has been removed yet, so none of the three fires.
      assertFalse(this.fires(new int[]{1 | 32, 1}, new int[0]));
      assertFalse(this.fires(new int[]{1 | 64}, new int[]{10, 11}));
      this.kill(GameTest.unit(10));
      // Removing unit 10 meets a count of 1 but not the link to both 10 and 11.
      assertTrue(this.fires(new int[]{1 | 32, 1}, new int[0]));
      assertFalse(this.fires(new int[]{1 | 64}, new int[]{10, 11}));
      this.kill(GameTest.unit(11));
      assertTrue(this.fires(new int[]{1 | 64}, new int[]{10, 11}));
      // A fired rule is not fired again.
      assertTrue(this.game.triggerRules[0][8] == 1);
      assertFalse(((Boolean)Emulator.call("checkTriggers")).booleanValue());
      // The rectangle (0, 7) to (3, 10) holds all four player units. Starting it at row 8 leaves
      // out the tank at (1, 7): three units remain inside, so a count of 3 fires and 4 does not.
      // Linked units 1 and 2 are inside, but 3 is not.
      assertTrue(this.fires(new int[]{2 | 16, 0, 0, 7, 3, 10}, new int[0]));
      assertFalse(this.fires(new int[]{2 | 16, 0, 0, 8, 3, 10}, new int[0]));
      assertTrue(this.fires(new int[]{2 | 32, 3, 0, 8, 3, 10}, new int[0]));
      assertFalse(this.fires(new int[]{2 | 32, 4, 0, 8, 3, 10}, new int[0]));
      assertTrue(this.fires(new int[]{2 | 64, 0, 0, 8, 3, 10}, new int[]{1, 2}));
      assertFalse(this.fires(new int[]{2 | 64, 0, 0, 8, 3, 10}, new int[]{1, 3}));
      // In this new game the turn byte 1 fires and 2 does not.
      assertFalse(this.fires(new int[]{4 | 16, 0, 0, 0, 0, 0, 0, 2}, new int[0]));
      assertTrue(this.fires(new int[]{4 | 16, 0, 0, 0, 0, 0, 0, 1}, new int[0]));
      assertTrue(this.fires(new int[]{4 | 32, 4, 0, 0, 0, 0, 0, 1}, new int[0]));
      assertTrue(this.fires(new int[]{4 | 64, 0, 0, 0, 0, 0, 0, 1}, new int[]{1}));
      // With the commander dead, four live units and the linked unit 1 no longer hold.
      this.kill(GameTest.unit(1));
      assertFalse(this.fires(new int[]{4 | 32, 4, 0, 0, 0, 0, 0, 1}, new int[0]));
      assertFalse(this.fires(new int[]{4 | 64, 0, 0, 0, 0, 0, 0, 1}, new int[]{1}));
      // One recorded loss stops the "from turn 1" rule with no count, matching the briefing rule's
      // "no losses".
      this.game.playerLosses = 1;
      assertFalse(this.fires(new int[]{4 | 16, 0, 0, 0, 0, 0, 0, 1}, new int[0]));
      // Count 100 stands for a lost mission.
      assertFalse(this.fires(new int[]{1 | 32, 100}, new int[0]));
      // A turnResult of 1, a loss, is what makes the count-100 rule fire.
      Emulator.set("turnResult", new Integer(1));
      assertTrue(this.fires(new int[]{1 | 32, 100}, new int[0]));
      // A campaign map with no rules fires none of the last map's, here an unfired "every enemy
      // removed". Its rule count follows the head, terrain, tile metrics, type tables and 20-byte
      // unit records; this copy of gamedata.dat, put ahead of the game's on the classpath, sets the
      // first map's to zero.
      assertFalse(this.fires(new int[]{1 | 16}, new int[0]));
      byte[] data = Files.readAllBytes(new File(Strategy2.class.getResource("/gamedata.dat").toURI()).toPath());
      // The index of the first map's rule-count byte is built from the sizes the game loaded. The
      // cleared byte therefore follows the data rather than fixed positions.
      data[((int[])Emulator.get("mapOffsets"))[0] + 25 + this.game.mapWidth * this.game.mapHeight + (this.game.unitTypeCount + this.game.objectTypeCount) * this.game.typeRowLength + 20 * (this.game.playerUnitCount + this.game.enemyUnitCount)] = 0;
      // The copy goes into the folder of the test classes, so that loadMapIndex finds it first.
      File copy = new File(new File(RulesTest.class.getResource("/RulesTest.class").toURI()).getParentFile(), "gamedata.dat");
      Files.write(copy.toPath(), data);
      try {
         assertTrue(((Boolean)Emulator.call("loadMapIndex", new Class[]{Integer.TYPE}, new Object[]{new Integer(0)})).booleanValue());
      } finally {
         copy.delete();
      }

      this.kill(GameTest.unit(10));
      this.kill(GameTest.unit(11));
      this.kill(GameTest.unit(12));
      // All three enemies are removed, yet nothing fires: the reloaded map has no rules.
      assertFalse(((Boolean)Emulator.call("checkTriggers")).booleanValue());
   }

   @Test
   public void pathsAvoidBlockedAndOccupiedCellsAndEndOnATarget() throws Exception {
      Unit infantry = GameTest.unit(2);
      Unit tank = GameTest.unit(3);
      // (6, 6) is water, which the infantry's move class cannot enter. (4, 6) is plain.
      assertFalse(this.game.canMoveTo(infantry, 6, 6));
      assertTrue(this.game.canMoveTo(infantry, 4, 6));
      // Across the water the path goes round by the south, paying each cell's terrain.
      this.game.computePath(infantry, 9, 9);
      // pathResult 1 means the target was reached. The path is stored as x, y pairs in pathBuffer,
      // pathLength steps long.
      assertEquals(1, this.game.pathResult);
      int[] path = this.game.pathBuffer;
      int x = infantry.mapX;
      int y = infantry.mapY;
      int cost = 0;
      // Walks the path from the unit's cell. Each step must be next to the one before and
      // enterable, and the terrain costs must add up to pathCost.
      for(int step = 0; step < this.game.pathLength; ++step) {
         assertTrue(this.game.isAdjacent(x, y, path[step * 2], path[step * 2 + 1]));
         x = path[step * 2];
         y = path[step * 2 + 1];
         assertTrue(this.game.canMoveTo(infantry, x, y));
         cost += this.game.terrainCost(infantry, x, y);
      }

      assertEquals(9, x);
      assertEquals(9, y);
      assertEquals(cost, this.game.pathCost);
      this.game.computePath(infantry, 6, 6);
      // A cell that cannot be entered gives pathResult 2 instead of a path.
      assertEquals(2, this.game.pathResult);
      // An air unit flies over the water.
      infantry.moveClass = 2;
      assertTrue(this.game.canMoveTo(infantry, 6, 6));
      infantry.moveClass = 0;
      // Own units block, unless the unit passes others (collides 0); an own unit is never a target.
      assertFalse(this.game.canMoveTo(infantry, 1, 7));
      infantry.collides = 0;
      assertTrue(this.game.canMoveTo(infantry, 1, 7));
      this.game.computePath(infantry, 1, 7);
      // With collides 0 the infantry may enter the tank's cell, yet a path may not end there, so
      // the result is still 2.
      assertEquals(2, this.game.pathResult);
      infantry.collides = 1;
      // An enemy's cell can be the target, and is not paid for.
      Unit enemy = GameTest.unit(10);
      GameTest.place(enemy, 1, 5, 10);
      this.game.computePath(tank, 1, 5);
      assertEquals(1, this.game.pathResult);
      // Two steps, (1, 6) and then the enemy at (1, 5). Only (1, 6) is paid for, so pathCost
      // equals that cell's cost.
      assertEquals(2, this.game.pathLength);
      assertEquals(this.game.terrainCost(tank, 1, 6), this.game.pathCost);
      // The enemy's cell is a valid path end, even though canMoveTo refuses it.
      assertFalse(this.game.canMoveTo(tank, 1, 5));
   }

   @Test
   public void savedTurnLoadsBack() throws Exception {
      Unit scout = GameTest.unit(4);
      Unit enemy = GameTest.unit(11);
      // Gives the scout a new cell, frame, flag and health, kills an enemy and sets a turn counter
      // above 255. All of these must survive saveGame to slot 1 and loadGame.
      GameTest.place(scout, 4, 10, 5);
      scout.frame = 2;
      scout.flagged = true;
      this.kill(enemy);
      enemy.acted = true;
      Emulator.set("turnCounter", new Integer(300));
      this.game.playerLosses = 1;
      assertEquals(new Integer(0), Emulator.call("saveGame", new Class[]{Integer.TYPE, Boolean.TYPE}, new Object[]{new Integer(1), Boolean.FALSE}));
      Emulator.stop();
      Emulator.call("loadGame", new Class[]{Integer.TYPE}, new Object[]{new Integer(1)});
      // Units are fetched again after loading, in case loading replaced the Unit objects.
      scout = GameTest.unit(4);
      enemy = GameTest.unit(11);
      assertEquals(4, scout.mapX);
      assertEquals(5, scout.health);
      assertEquals(2, scout.frame);
      assertTrue(scout.flagged);
      // unitGrid is indexed [y][x]. The scout must sit in its saved cell (4, 10), and its old cell
      // (3, 10) must be empty.
      assertSame(scout, this.game.unitGrid[10][4]);
      assertNull(this.game.unitGrid[10][3]);
      assertFalse(enemy.alive);
      assertTrue(enemy.acted);
      // The dead enemy's cell (7, 4) stays empty after loading.
      assertNull(this.game.unitGrid[4][7]);
      assertEquals(300, ((Integer)Emulator.get("turnCounter")).intValue());
      assertEquals(1, this.game.playerLosses);
      assertEquals(1, this.game.enemyRemovedCount);
      // The briefing rule fired at the start of the game and stays fired. The "every enemy
      // removed" rule does not.
      assertEquals(1, this.game.triggerRules[0][8]);
      assertEquals(0, this.game.triggerRules[1][8]);
   }

   @Test
   public void attacksDamageByStatsAndTerrainAndKillsCountAsLosses() throws Exception {
      Unit tank = GameTest.unit(3);
      Unit enemy = GameTest.unit(10);
      Vector damages = new Vector();
      // Light tank (attack 6) on infantry (defence 2) in the forest (+2 for infantry): 2, give or take one.
      for(int round = 0; round < 20; ++round) {
         // Each round puts the enemy back beside the tank with 10 health. newTurn restores the
         // tank's move points so that it can act again.
         GameTest.place(enemy, 2, 7, 10);
         tank.newTurn();
         // A one-step path onto the enemy's cell makes an attack. The loop waits for the move
         // animation before reading the damage.
         tank.followPath(new int[]{2, 7}, 1);
         while(tank.moving) {
            Thread.sleep(20L);
         }

         damages.addElement(new Integer(10 - enemy.health));
         assertTrue(tank.flagged);
         // An attack uses up all move points and flags the tank.
         assertEquals(0, tank.movePoints);
         assertEquals(7, tank.mapY);
      }

      assertTrue(damages.contains(new Integer(1)));
      assertTrue(damages.contains(new Integer(3)));
      assertFalse(damages.contains(new Integer(0)));
      // Twenty rounds must show both 1 and 3 damage, and never 0 or 4.
      assertFalse(damages.contains(new Integer(4)));
      // At least 1, and a kill earns a star.
      GameTest.place(enemy, 2, 7, 1);
      tank.newTurn();
      tank.followPath(new int[]{2, 7}, 1);
      while(tank.moving) {
         Thread.sleep(20L);
      }

      assertFalse(enemy.alive);
      assertNull(this.game.unitGrid[7][2]);
      assertFalse(this.game.sprite(enemy.spriteId).isVisible());
      assertEquals(1, tank.stars);
      assertEquals(1, this.game.enemyRemovedCount);
      // Ending the turn adds the removed enemy to enemyLosses, clears acted and flagged, and
      // restores the light tank's 4 move points.
      Emulator.call("endPlayerTurn");
      assertEquals(1, this.game.enemyLosses);
      assertFalse(enemy.acted);
      assertFalse(tank.flagged);
      assertEquals(4, tank.movePoints);
   }

   /**
    * Sets enemy 10's private ai and aiParams by reflection, puts it at (x, y) with 10 health and
    * starts one action as player 1. It waits for the move to end, then hands the turn back to
    * player 0.
    */
   Unit act(int ai, int x, int y, int[] params) throws Exception {
      Unit enemy = GameTest.unit(10);
      java.lang.reflect.Field field = Unit.class.getDeclaredField("ai");
      field.setAccessible(true);
      field.setInt(enemy, ai);
      field = Unit.class.getDeclaredField("aiParams");
      field.setAccessible(true);
      field.set(enemy, params);
      GameTest.place(enemy, x, y, 10);
      enemy.newTurn();
      Emulator.set("currentPlayer", new Integer(1));
      enemy.startAction();
      while(enemy.moving) {
         Thread.sleep(20L);
      }

      Emulator.set("currentPlayer", new Integer(0));
      return enemy;
   }

   @Test
   public void enemyAiPicksItsTarget() throws Exception {
      int[] none = new int[4];
      Unit commander = GameTest.unit(1);
      Unit infantry = GameTest.unit(2);
      Unit tank = GameTest.unit(3);
      Unit scout = GameTest.unit(4);
      // 0 holds where nothing is in reach.
      Unit enemy = this.act(0, 8, 2, none);
      assertNull(enemy.target);
      assertEquals(8, enemy.mapX);
      assertEquals(2, enemy.mapY);
      // 1 strikes the nearest: the scout beside it.
      enemy = this.act(1, 4, 9, none);
      assertSame(scout, enemy.target);
      assertTrue(scout.health < 8);
      assertEquals(4, enemy.mapX);
      // 2 goes for the weakest anywhere, 3 for the strongest, as far as its move points pay.
      commander.health = 2;
      // With the commander at health 2, AI 2 picks it from anywhere and moves toward it.
      enemy = this.act(2, 4, 4, none);
      assertSame(commander, enemy.target);
      assertTrue(enemy.mapX != 4 || enemy.mapY != 4);
      enemy = this.act(3, 4, 4, none);
      assertSame(tank, enemy.target);
      // 4 and 5 choose among the units in reach: the infantry and the tank.
      scout.health = 15;
      tank.health = 12;
      infantry.health = 10;
      // Scout 15, tank 12 and infantry 10. Among the units in reach, 4 picks the weakest
      // (infantry) and 5 the strongest (tank).
      enemy = this.act(4, 4, 4, none);
      assertSame(infantry, enemy.target);
      enemy = this.act(5, 4, 4, none);
      assertSame(tank, enemy.target);
      // 6 heads for its area, 7 for the cells round a friend.
      enemy = this.act(6, 4, 3, new int[]{3, 6, 4, 6});
      assertNull(enemy.target);
      assertTrue(this.game.inBounds(enemy.mapX, enemy.mapY, 3, 6, 4, 6));
      GameTest.place(GameTest.unit(11), 3, 5, 10);
      // Parameter 11 names the friend, placed at (3, 5). The enemy must end inside the ring from
      // (2, 4) to (4, 6).
      enemy = this.act(7, 4, 2, new int[]{11, 0, 0, 0});
      assertTrue(this.game.inBounds(enemy.mapX, enemy.mapY, 2, 4, 4, 6));
   }
}
