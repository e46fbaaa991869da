import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts Strategy2 in MicroEmulator's headless host with the Siemens profile and the JAD, as the
 * README's command starts it in the window, and presses the phone's buttons as the window does.
 * Record stores are files under the test user's home, wiped at each start unless kept.
 */
public class Emulator {
   public static Strategy2 game;

   public static Strategy2 start(boolean keepStorage) throws Exception {
      if (!keepStorage) {
         delete(new File(System.getProperty("user.home"), ".microemulator"));
      }

      Headless.main(new String[]{"--rms", "file", "--device", System.getProperty("microemu.device"), "--appclassloader", "system", "--propertiesjad", System.getProperty("midlet.jad"), "Strategy2"});
      game = (Strategy2)MIDletBridge.getCurrentMIDlet();
      waitFor(4, -1);
      return game;
   }

   /**
    * Leaves a running game, so that its frame thread ends with the test.
    */
   public static void stop() {
      if (game != null && game.state == 12) {
         game.handleCommand(9, false);
      }
   }

   static void delete(File file) {
      File[] files = file.listFiles();
      for(int index = 0; files != null && index < files.length; ++index) {
         delete(files[index]);
      }

      file.delete();
   }

   /**
    * Presses and releases a button of the device profile: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1,
    * SOFT2, 0 to 9, ASTERISK or POUND.
    */
   public static void press(String name) throws Exception {
      J2SEInputMethod input = (J2SEInputMethod)DeviceFactory.getDevice().getInputMethod();
      Vector buttons = DeviceFactory.getDevice().getButtons();
      for(int index = 0; index < buttons.size(); ++index) {
         J2SEButton button = (J2SEButton)buttons.elementAt(index);
         if (button.getName().equals(name)) {
            input.buttonPressed(button, '\0');
            input.buttonReleased(button, '\0');
            // A game key is read on the next frame.
            long end = System.currentTimeMillis() + 3000L;
            while(game.state == 12 && ((Integer)get("keyPressed")).intValue() != 0 && System.currentTimeMillis() < end) {
               Thread.sleep(10L);
            }

            Thread.sleep(120L);
            return;
         }
      }

      throw new IllegalArgumentException(name);
   }

   public static void press(String[] names) throws Exception {
      for(int index = 0; index < names.length; ++index) {
         press(names[index]);
      }
   }

   /**
    * The screen shown, once the one the game last made current is shown.
    */
   public static Displayable current() throws Exception {
      long end = System.currentTimeMillis() + 5000L;
      Displayable current = MIDletBridge.getMIDletAccess(game).getDisplayAccess().getCurrent();
      while(current != get("currentDisplayable") && System.currentTimeMillis() < end) {
         Thread.sleep(20L);
         current = MIDletBridge.getMIDletAccess(game).getDisplayAccess().getCurrent();
      }

      return current;
   }

   /**
    * On the list just shown, moves from its selected row to the row with this text and selects it.
    */
   public static void choose(String text) throws Exception {
      for(int wait = 0; !(current() instanceof List) && wait < 100; ++wait) {
         Thread.sleep(20L);
      }

      List list = (List)current();
      int row = rows(list).indexOf(text);
      if (row < 0) {
         throw new IllegalArgumentException(text + " not in " + rows(list));
      }

      for(int index = list.getSelectedIndex(); index != row; index += row > index ? 1 : -1) {
         press(row > index ? "DOWN" : "UP");
      }

      press("SELECT");
   }

   public static Vector rows(List list) {
      Vector rows = new Vector();
      for(int index = 0; index < list.size(); ++index) {
         rows.addElement(list.getString(index));
      }

      return rows;
   }

   /**
    * Waits up to 20 s for the state, and the sub-state unless it is -1, with its entry done.
    */
   public static void waitFor(int state, int subState) throws Exception {
      long end = System.currentTimeMillis() + 20000L;
      while(game.state != state || subState != -1 && game.subState != subState || ((Boolean)get("inTransition")).booleanValue()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("state " + game.state + "/" + game.subState + ", expected " + state + "/" + subState);
         }

         Thread.sleep(20L);
      }
   }

   /**
    * Campaign or two-side map number index, started from the main menu through New game.
    */
   public static void newGame(boolean campaign, int index) throws Exception {
      choose("Hrát");
      choose(campaign ? "Kampaň" : "Dva hráči");
      List list = (List)current();
      choose("Nová hra");
      if (current() != list && !(current() instanceof List)) {
         press("SOFT2");
      }

      List missions = (List)current();
      choose(missions.getString(index));
      waitFor(12, campaign ? 5 : 1002);
   }

   /**
    * Reads a private field of the game, for checks the screen alone cannot show.
    */
   public static Object get(String name) throws Exception {
      Field field = Strategy2.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(game);
   }

   public static void set(String name, Object value) throws Exception {
      Field field = Strategy2.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(game, value);
   }

   public static Object call(String name) throws Exception {
      return call(name, new Class[0], new Object[0]);
   }

   public static Object call(String name, Class[] types, Object[] args) throws Exception {
      Method method = Strategy2.class.getDeclaredMethod(name, types);
      method.setAccessible(true);
      return method.invoke(game, args);
   }
}
