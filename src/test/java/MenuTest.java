/*
 * These tests start the MIDlet in the headless emulator and drive its menus through the Emulator
 * helper. Emulator.choose picks a list row by its label, Emulator.press sends keys, and
 * Emulator.current returns the screen being shown. The tests then check titles, rows, form
 * contents, the stored option record and the game's state field. The helpers text and images read
 * a Form's items in order. Every test starts its own MIDlet, and tearDown stops it afterwards.
 */
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The menu jobs, from the MIDlet's own start in the headless emulator.
 */
public class MenuTest {
   @After
   public void tearDown() {
      // Runs after every test, even a failing one, so the next test's Emulator.start is not left
      // with a running MIDlet.
      Emulator.stop();
   }

   /**
    * Joins the text of every StringItem in item order and skips other items, such as images. A
    * form with no StringItem gives "". The expected strings below are the items' texts run
    * together with no separator.
    */
   static String text(Form form) {
      String text = "";
      for(int index = 0; index < form.size(); ++index) {
         if (form.get(index) instanceof StringItem) {
            text += ((StringItem)form.get(index)).getText();
         }
      }

      return text;
   }

   /**
    * Counts only the ImageItems. Text items between the images are ignored, so the count equals
    * the number of pictures on a help page.
    */
   static int images(Form form) {
      int count = 0;
      for(int index = 0; index < form.size(); ++index) {
         if (form.get(index) instanceof ImageItem) {
            ++count;
         }
      }

      return count;
   }

   @Test
   public void startShowsSplashThenTitleThenMainMenu() throws Exception {
      long start = System.currentTimeMillis();
      Strategy2 game = Emulator.start(false);
      // Emulator.start returns only once the splash and title screens are over. The assertion
      // checks that this took at least 5.5 s of wall-clock time.
      assertTrue(System.currentTimeMillis() - start >= 5500L);
      List menu = (List)Emulator.current();
      assertEquals("Strategy2", menu.getTitle());
      assertEquals("[Hrát, Nastavení, Nápověda, O aplikaci, Konec]", Emulator.rows(menu).toString());
      // The title screen was entered from the splash, and the menu from the title.
      assertEquals(new Integer(2), ((Vector)Emulator.get("stateStack")).lastElement());
   }

   @Test
   public void optionsAreStoredWhenLeftAndReadAtNextStart() throws Exception {
      Emulator.start(false);
      Emulator.choose("Nastavení");
      List options = (List)Emulator.current();
      boolean[] flags = new boolean[3];
      options.getSelectedFlags(flags);
      // Every option starts enabled on the first run.
      assertArrayEquals(new boolean[]{true, true, true}, flags);
      // The key presses toggle two options. The record checked below must then read {1, 0, 1}.
      Emulator.press(new String[]{"UP", "UP", "UP", "SELECT", "DOWN", "DOWN", "SELECT"});
      // Leaving the options list with SOFT1 is what writes the record, so the record store is read
      // only after this press.
      Emulator.press("SOFT1");
      assertEquals(4, Emulator.game.state);
      RecordStore store = RecordStore.openRecordStore("BooleanStorage1", false);
      assertArrayEquals(new byte[]{1, 0, 1}, store.getRecord(1));
      store.closeRecordStore();
      // A new start must read the stored record back. The test expects the bytes {1, 0, 1} to load
      // as {false, true, false}: each stored 1 reads back as a cleared option.
      Strategy2 game = Emulator.start(true);
      assertArrayEquals(new boolean[]{false, true, false}, Strategy2.options);
      Emulator.choose("Nastavení");
      ((List)Emulator.current()).getSelectedFlags(flags);
      assertArrayEquals(new boolean[]{false, true, false}, flags);
   }

   @Test
   public void helpShowsTheGameIconsUnitsAndControls() throws Exception {
      Emulator.start(false);
      Emulator.choose("Nápověda");
      Emulator.choose("Strategy2");
      assertTrue(text((Form)Emulator.current()).startsWith("Tahová strategie"));
      Emulator.press("SOFT1");
      Emulator.choose("Ikony");
      Form icons = (Form)Emulator.current();
      // The icons page holds four images, and the units page below holds nine, one per unit type.
      assertEquals(4, images(icons));
      assertTrue(text(icons).indexOf("Velitel") > 0);
      Emulator.press("SOFT1");
      Emulator.choose("Jednotky");
      Form units = (Form)Emulator.current();
      assertEquals(9, images(units));
      ImageItem first = (ImageItem)units.get(0);
      // One frame of the six-frame strip.
      assertEquals(24, first.getImage().getWidth());
      assertTrue(text(units).indexOf("Vrtulník") > 0);
      Emulator.press("SOFT1");
      Emulator.choose("Ovládání");
      String controls = text((Form)Emulator.current());
      // The controls text is built from key names and actions. The checks cover its first pair,
      // one line from the middle and its last line.
      assertTrue(controls.startsWith("2, nahoru:\nnahoru"));
      assertTrue(controls.indexOf("#: další jednotka") > 0);
      assertTrue(controls.endsWith("pravá kontextová klávesa: Menu"));
      Emulator.press("SOFT1");
      assertEquals(7, Emulator.game.state);
   }

   @Test
   public void aboutShowsYearTextTitleAndVersion() throws Exception {
      Emulator.start(false);
      Emulator.choose("O aplikaci");
      assertEquals("(c) 2005,\nTahová strategie pro telefony Siemens\nStrategy2\n1.0.0", text((Form)Emulator.current()));
   }

   @Test
   public void exitEndsTheMidlet() throws Exception {
      Strategy2 game = Emulator.start(false);
      Emulator.choose("Konec");
      // Once Konec is chosen, the MIDlet bridge no longer holds a context for this MIDlet.
      assertNull(MIDletBridge.getMIDletContext(game));
   }

   @Test
   public void playOpensCampaignAndTwoPlayerLists() throws Exception {
      Emulator.start(false);
      Emulator.choose("Hrát");
      Emulator.choose("Kampaň");
      // No save yet: only a new game is offered, and it lists the first mission.
      assertEquals("[Nová hra]", Emulator.rows((List)Emulator.current()).toString());
      Emulator.choose("Nová hra");
      assertEquals("[Průsmyk]", Emulator.rows((List)Emulator.current()).toString());
      Emulator.press("SOFT1");
      Emulator.choose("Dva hráči");
      Emulator.choose("Nová hra");
      List scenarios = (List)Emulator.current();
      assertEquals("Vyber misi", scenarios.getTitle());
      // Two-player play lists the scenario maps, not the campaign ones.
      assertEquals("[Řeka, Údolí]", Emulator.rows(scenarios).toString());
      // Opening the scenario list must not move the game into state 12.
      assertFalse(Emulator.game.state == 12);
   }
}
