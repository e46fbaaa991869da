import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays tune n from the jar resource /music<n>.mid through MMAPI. Failures are swallowed, as
 * everywhere in the game: a phone or emulator without sound simply stays silent.
 */
public class SoundPlayer {
   private Player player;

   public void play(int tune) {
      this.stop();

      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/music" + tune + ".mid"), "audio/midi");
         this.player.start();
      } catch (Exception e) {
         this.player = null;
      }
   }

   public void stop() {
      if (this.player != null) {
         try {
            this.player.close();
         } catch (Exception e) {
         }

         this.player = null;
      }
   }
}
