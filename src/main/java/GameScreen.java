import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas of screens 1, 2 and 12. Painting and keys go to Strategy2. A frame thread
 * runs while active: while running it applies input and updates the game, then paints at once, so
 * a paint never runs beside an update. A screen with a delay hands its command to handleCommand
 * once the delay has passed, and stops.
 */
public class GameScreen extends Canvas implements Runnable {
   public boolean running;
   public boolean active;
   private Strategy2 midlet;
   private int delay;
   private int command;

   public GameScreen(Strategy2 midlet, int delay, int command) {
      this.midlet = midlet;
      this.delay = delay;
      this.command = command;
      this.setFullScreenMode(true);
   }

   public void start(boolean running, boolean active) {
      this.running = running;
      this.active = active;
      new Thread(this).start();
   }

   public void run() {
      long end = System.currentTimeMillis() + this.delay;

      while(this.active) {
         if (this.running) {
            this.midlet.updateInput();
            this.repaint();
            this.serviceRepaints();
         }

         if (this.delay > 0 && System.currentTimeMillis() >= end) {
            this.active = false;
            this.midlet.handleCommand(this.command, false);
         }

         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
         }
      }
   }

   protected void paint(Graphics graphics) {
      this.midlet.paintState(graphics);
   }

   protected void keyPressed(int keyCode) {
      this.midlet.handleKey(keyCode);
   }

   protected void keyReleased(int keyCode) {
      this.midlet.onKeyReleased(keyCode);
   }
}
