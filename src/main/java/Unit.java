import java.io.InputStream;

import javax.microedition.lcdui.game.Sprite;

/**
 * One unit on the map. Its record in a map record of gamedata.dat is 20 bytes: [0] id, [1] side,
 * [2] type, [3] move class, [4] collides, [5] rank, [6] stars, [7] objective, [8] health (also the
 * maximum), [9] move points per turn, [10] attack, [11] defence, [12] facing frame, [13..14] cell x
 * and y, [15] AI (see startAction), [16..19] AI parameters.
 */
public class Unit {
   // Frames of update() per step of a walk, and for which an attack is shown.
   private static final int STEP_FRAMES = 3;
   private static final int ATTACK_FRAMES = 8;
   public int id;
   public int side;
   public int type;
   public int moveClass;
   public int collides;
   public int rank;
   public int stars;
   public int objective;
   public int health;
   public int maxHealth;
   public int movePoints;
   public int frame;
   public int mapX;
   public int mapY;
   public int screenX;
   public int screenY;
   public int spriteId;
   public boolean alive;
   public boolean moving;
   public boolean attacking;
   /**
    * Set when the unit is destroyed, so endPlayerTurn counts it once as a loss.
    */
   public boolean acted;
   /**
    * Set when the unit has attacked this turn.
    */
   public boolean flagged;
   public Unit target;
   private Strategy2 game;
   private int turnPoints;
   private int attack;
   private int defence;
   private int ai;
   private int[] aiParams = new int[4];
   private int[] path;
   private int pathLength;
   private int pathIndex;
   private int delay;
   private boolean attackAtEnd;

   public Unit(Strategy2 game) {
      this.game = game;
   }

   public void load(InputStream stream) {
      try {
         this.id = stream.read();
         this.side = stream.read();
         this.type = stream.read();
         this.moveClass = stream.read();
         this.collides = stream.read();
         this.rank = stream.read();
         this.stars = stream.read();
         this.objective = stream.read();
         this.maxHealth = stream.read();
         this.turnPoints = stream.read();
         this.attack = stream.read();
         this.defence = stream.read();
         this.frame = stream.read();
         this.mapX = stream.read();
         this.mapY = stream.read();
         this.ai = stream.read();

         for(int index = 0; index < 4; ++index) {
            this.aiParams[index] = stream.read();
         }
      } catch (Exception e) {
      }

      this.health = this.maxHealth;
      this.movePoints = this.turnPoints;
      this.alive = true;
      this.game.unitGrid[this.mapY][this.mapX] = this;
   }

   /**
    * Puts screenX/screenY on the top-left of the unit's tile and centres the sprite in it.
    */
   public void updatePosition() {
      int[] position = new int[]{this.mapX, this.mapY};
      this.game.toScreen(position);
      this.screenX = position[0];
      this.screenY = position[1];
      Sprite sprite = this.game.sprite(this.spriteId);
      sprite.setFrame(this.frame);
      sprite.setPosition(this.screenX + (this.game.spriteWidth - sprite.getWidth()) / 2, this.screenY + (this.game.spriteHeight - sprite.getHeight()) / 2);
   }

   /**
    * Starts a walk over the first length cells of path (x, y pairs, the start cell not included).
    * When the last cell holds a unit of the other side, the walk stops beside it and attacks it.
    */
   public void followPath(int[] path, int length) {
      this.path = new int[length * 2];
      System.arraycopy(path, 0, this.path, 0, length * 2);
      this.pathLength = length;
      this.pathIndex = 0;
      this.attackAtEnd = false;
      if (length > 0) {
         Unit last = this.game.unitAt(path[length * 2 - 2], path[length * 2 - 1], this.side ^ 1);
         if (last != null) {
            this.target = last;
            this.attackAtEnd = true;
            --this.pathLength;
         }
      }

      // A unit that passes others must not stop on their cells.
      while(this.pathLength > 0 && this.game.unitAt(this.path[this.pathLength * 2 - 2], this.path[this.pathLength * 2 - 1], -1) != null) {
         --this.pathLength;
      }

      this.moving = true;
      this.attacking = false;
      this.delay = 1;
   }

   /**
    * The rectangle of cells that points could reach, and one more cell for an attack, whose target
    * cell costs nothing. Clamped to the map.
    */
   public void getMoveArea(int[] start, int[] end, int points) {
      start[0] = this.mapX - points - 1;
      start[1] = this.mapY - points - 1;
      end[0] = this.mapX + points + 1;
      end[1] = this.mapY + points + 1;
      this.game.clampToMap(start);
      this.game.clampToMap(end);
   }

   /**
    * Enemy AI by the AI byte: 0 holds and strikes the nearest unit in reach, 1 goes for the nearest
    * enemy, 2 the weakest, 3 the strongest, 4 the weakest in reach, 5 the strongest in reach, 6
    * heads for the area given by its parameters, 7 stays by the unit whose id is parameter 0. Once
    * in its area or beside its unit it holds as 0 does. The path is cut to what movePoints pay.
    */
   public void startAction() {
      int[] areaStart = new int[2];
      int[] areaEnd = new int[2];
      this.getMoveArea(areaStart, areaEnd, this.movePoints);
      int[] goal = null;
      Unit enemy = null;
      switch(this.ai) {
      case 1:
         enemy = this.game.findNearestEnemy(this);
         break;
      case 2:
         enemy = this.game.findLowestHealthEnemy(this);
         break;
      case 3:
         enemy = this.game.findMaxHealthEnemy(this);
         break;
      case 4:
         enemy = this.game.findLowestHealthTarget(this, areaStart, areaEnd);
         break;
      case 5:
         enemy = this.game.findMaxHealthTarget(this, areaStart, areaEnd);
         break;
      case 6:
         goal = this.aiParams;
         break;
      case 7: {
         Unit friend = this.game.findUnitById(this.aiParams[0]);
         if (friend != null) {
            goal = new int[]{friend.mapX - 1, friend.mapY - 1, friend.mapX + 1, friend.mapY + 1};
         }
         break;
      }
      default:
         break;
      }

      if (goal != null && this.game.inBounds(this.mapX, this.mapY, goal[0], goal[1], goal[2], goal[3])) {
         goal = null;
      }

      if (enemy == null && goal == null) {
         enemy = this.game.findNearestTarget(this, areaStart, areaEnd);
      }

      this.target = enemy;
      if (enemy != null) {
         this.game.computePath(this, enemy.mapX, enemy.mapY);
      } else if (goal != null) {
         this.game.clampToMap(goal);
         int[] corner = new int[]{goal[2], goal[3]};
         this.game.clampToMap(corner);
         int[] best = new int[2];
         if (this.game.findPathCost(this, goal[0], goal[1], corner[0], corner[1], best) < 0) {
            return;
         }

         this.game.computePath(this, best[0], best[1]);
      } else {
         return;
      }

      if (this.game.pathResult == 1) {
         int steps = this.game.countReachable(this, this.movePoints);
         // The cell of the unit attacked is not paid for.
         if (enemy != null && steps >= this.game.pathLength - 1) {
            steps = this.game.pathLength;
         }

         this.followPath(this.game.pathBuffer, steps);
      }
   }

   /**
    * Runs every frame: advances a walk one cell every STEP_FRAMES frames, ends an attack, and keeps
    * the sprite on the unit's cell as the view scrolls.
    */
   public void update() {
      if (this.moving && --this.delay <= 0) {
         this.delay = STEP_FRAMES;
         if (this.attacking) {
            this.attacking = false;
            this.moving = false;
         } else if (this.pathIndex < this.pathLength) {
            int x = this.path[this.pathIndex * 2];
            int y = this.path[this.pathIndex * 2 + 1];
            this.face(x, y);
            if (this.game.unitGrid[this.mapY][this.mapX] == this) {
               this.game.unitGrid[this.mapY][this.mapX] = null;
            }

            this.movePoints = Math.max(0, this.movePoints - this.game.terrainCost(this, x, y));
            this.mapX = x;
            this.mapY = y;
            if (this.game.unitGrid[y][x] == null) {
               this.game.unitGrid[y][x] = this;
            }

            ++this.pathIndex;
         } else if (this.attackAtEnd && this.target.alive && this.game.isAdjacent(this.mapX, this.mapY, this.target.mapX, this.target.mapY)) {
            this.face(this.target.mapX, this.target.mapY);
            this.strike(this.target);
            this.attacking = true;
            this.delay = ATTACK_FRAMES;
         } else {
            this.moving = false;
         }
      }

      this.updatePosition();
   }

   public void newTurn() {
      this.movePoints = this.turnPoints;
      this.acted = false;
      this.flagged = false;
   }

   /**
    * Turns to the neighbouring cell (x, y). Frames follow the hex directions: 0 up, 1 up-right, 2
    * down-right, 3 down, 4 down-left, 5 up-left. Odd columns sit half a row higher, so a step to
    * the side goes up when the row changes by -1 from an odd column or stays from an even one.
    */
   private void face(int x, int y) {
      boolean up = y - this.mapY + (this.mapX & 1) == 0;
      if (x == this.mapX) {
         this.frame = y < this.mapY ? 0 : 3;
      } else if (x > this.mapX) {
         this.frame = up ? 1 : 2;
      } else {
         this.frame = up ? 5 : 4;
      }
   }

   /**
    * Damage is attack plus stars, less the defender's defence and its type's value for the
    * terrain it stands on, give or take one, and at least 1. The attack ends the unit's turn. A
    * kill earns a star, up to three.
    */
   private void strike(Unit enemy) {
      int damage = this.attack + this.stars - enemy.defence - this.game.objectTypes[enemy.type][this.game.terrainMap[enemy.mapY][enemy.mapX]] + Strategy2.randomRange(-1, 1);
      if (damage < 1) {
         damage = 1;
      }

      enemy.health = Math.max(0, enemy.health - damage);
      this.game.showDamage(enemy, damage);
      this.movePoints = 0;
      this.flagged = true;
      if (enemy.health == 0) {
         enemy.alive = false;
         enemy.acted = true;
         if (this.game.unitGrid[enemy.mapY][enemy.mapX] == enemy) {
            this.game.unitGrid[enemy.mapY][enemy.mapX] = null;
         }

         this.game.removeUnit(enemy);
         if (this.stars < 3) {
            ++this.stars;
         }
      }
   }
}
