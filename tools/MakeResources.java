/*
 * Builds the game's resource files as bytes in memory and writes each of them with write into
 * src/main/resources. Texts come from TEXTS, which is filled from id/text pairs in a static block.
 * Images are drawn as one-colour frame strips by frames and packed as PNGs. gamedata.dat holds a
 * header with offsets and then the map records that map assembles from the unit stats in TYPES.
 * The tune is a minimal one-track MIDI file. The folder is resolved from the working directory and
 * must already exist.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: cs.lng, the image pack i, icon27.png,
 * icon28.png, gamedata.dat and music0.mid. The art is missing, so every image is a blank
 * placeholder of plain single-colour frames. Run from the project folder:
 * java tools/MakeResources.java
 */
public class MakeResources {
   /**
    * A relative path, so it depends on the folder the tool is run from.
    */
   static final File DIR = new File("src/main/resources");

   // Texts of cs.lng by id; ids not listed are empty.
   static final String[] TEXTS = new String[140];

   static {
      // Alternating id and text. The static loop below stores each text under its id.
      String[] texts = {
         "13", "O aplikaci", "14", "Strategy2", "15", "Neuložený postup bude ztracen.", "16", "Zpět",
         "17", "Pokračovat", "18", "Začít novou hru?", "19", "konec tahu", "20", "Upozornění",
         "21", "V telefonu není dost místa pro uložení hry.", "22", "Hru se nepodařilo uložit.",
         "23", "Konec", "24", "Nápověda",
         "25", "Tahová strategie na šestiúhelníkové mapě. V kampani vedeš své jednotky misí za misí"
            + " a plníš úkoly každé mise. Ztráta velitele znamená prohru. Ve hře dvou hráčů se"
            + " střídáte u jednoho telefonu a vyhrává ten, komu zůstanou jednotky.",
         "26", "Tvoje jednotka", "27", "Nepřátelská jednotka", "28", "Hvězda: zkušenost jednotky",
         "29", "Velitel: jeho ztráta znamená prohru",
         "30", "Pěchota: levná a houževnatá, v lese a na kopcích se dobře brání.",
         "31", "Granátník: pomalý, ale silný útok.",
         "32", "Průzkumník: rychlé vozidlo se slabým pancířem.",
         "33", "Lehký tank: rychlý a dobře vyzbrojený.",
         "34", "Těžký tank: nejsilnější pancíř i dělo.",
         "35", "Dělostřelectvo: ničivý útok, slabá obrana.",
         "36", "Protiletadlový vůz: vyvážená obrana i útok.",
         "37", "Vrtulník: létá nad vodou i nad ostatními jednotkami.",
         "38", "Obrněný transportér: odolný a rychlý.",
         "39", "Ovládání", "40", "Ikony", "41", "Jednotky",
         "42", "5", "43", "6", "44", "2", "45", "8", "46", "4", "47", "0", "48", "1", "49", "vlevo",
         "50", "3", "51", "nahoru", "52", "joystick", "53", "dolů", "54", "7", "55", "vpravo",
         "56", "9", "57", "*", "58", "#", "60", "levá kontextová klávesa",
         "61", "pravá kontextová klávesa", "62", "Podsvícení", "64", "další jednotka",
         "65", "Dva hráči", "66", "Nová hra", "67", "Ne", "68", "Nastavení", "69", "Nahrávám...",
         "70", "Menu", "71", "výběr a pohyb", "72", "doprava", "73", "doprava dolů",
         "74", "doleva dolů", "75", "nahoru", "76", "dolů", "77", "doleva", "78", "doleva nahoru",
         "79", "doprava nahoru", "80", "Vyber misi", "81", "Kampaň", "82", "Zvuk", "85", "Hrát",
         "86", "minimapa", "87", "Tahová strategie pro telefony Siemens", "88", "Vibrace",
         "89", "Ano", "92", "Tah nepřítele", "93", "Remíza", "94", "Ne", "95", "Ukončit tah?",
         "96", "Ano", "103", "Pauza", "104", "Tvůj tah", "105", "Hráč 1", "106", "Hráč 2",
         "107", "Nahrávám...", "108", "Stiskni klávesu",
         "109", "Pěchota", "110", "Granátník", "111", "Průzkumník", "112", "Lehký tank",
         "113", "Těžký tank", "114", "Dělostřelectvo", "115", "Protiletadlový vůz",
         "116", "Vrtulník", "117", "Obrněný transportér", "118", "Vítěz:",
         "119", "Průsmyk", "120", "Pevnost", "121", "Řeka", "122", "Údolí",
         "123", "Veliteli, nepřítel obsadil průsmyk za řekou a zablokoval cestu k pevnosti. Řeku lze"
            + " přejít jen brody na severu a na jihu. Pěchota se v lese a na kopcích brání lépe,"
            + " tanky jsou rychlejší na rovině.",
         "124", "Znič všechny nepřátelské jednotky a dávej pozor, ať nepřijdeš o velitele.",
         "125", "Průsmyk je náš! Jednotky se přesouvají k pevnosti.",
         "126", "Mise selhala. Ustupujeme.",
         "127", "Pevnost brání velitelský tank. Znič ho a pevnost padne.",
         "128", "Jsme u hradeb pevnosti. Tank musí být blízko.",
         "129", "Velitelský tank hoří! Pevnost je naše. Vítězství!",
      };

      // Ids must stay below 140, or the store throws. If an id appeared twice, the later text
      // would win.
      for(int index = 0; index < texts.length; index += 2) {
         TEXTS[Integer.parseInt(texts[index])] = texts[index + 1];
      }
   }

   // Per unit type: health, move points, attack, defence, move class, collides.
   static final int[][] TYPES = {{10, 3, 5, 2, 0, 1}, {10, 2, 6, 2, 0, 1}, {8, 5, 4, 1, 1, 1}, {12, 4, 6, 3, 1, 1},
           {15, 3, 8, 4, 1, 1}, {8, 2, 9, 1, 1, 1}, {10, 3, 5, 2, 1, 1}, {10, 5, 6, 2, 2, 0}, {12, 4, 4, 3, 1, 1}};
   /**
    * One colour per unit type, in the same order as TYPES.
    */
   static final int[] TYPE_COLORS = {0x3c7d2c, 0x6b8e23, 0xc0a040, 0x4a6fa5, 0x2b3f66, 0x8b4513, 0x7a7a7a, 0x40b0c0, 0x5c4a7a};
   /**
    * One row per map theme. Each of the four colours becomes one frame of that theme's strip.
    */
   static final int[][] THEME_COLORS = {{0xd9c27a, 0x8a9a3a, 0xa0703c, 0x3a6ea5}, {0x6cbf4a, 0x2e7d32, 0x9e8a5a, 0x2f78c4},
           {0xeef2f7, 0x7fa38a, 0xb8b8c8, 0x8cc4e8}};

   /**
    * Each call replaces its file with fresh output.
    */
   public static void main(String[] args) throws IOException {
      write("cs.lng", language());
      write("i", imagePack());
      write("icon27.png", png(rect(100, 40, 0x203a80)));
      write("icon28.png", png(rect(100, 40, 0xa02020)));
      write("gamedata.dat", gameData());
      write("music0.mid", tune());
   }

   /**
    * FileOutputStream creates or truncates the file. It fails if src/main/resources does not
    * exist.
    */
   static void write(String name, byte[] data) throws IOException {
      FileOutputStream out = new FileOutputStream(new File(DIR, name));
      out.write(data);
      out.close();
   }

   /**
    * Two bytes of file length (little-endian, counting themselves), the encoding 2 (modified
    * UTF-8), the string count, a table of little-endian start offsets with the end of the last
    * string after it, and the strings.
    */
   static byte[] language() {
      byte[][] strings = new byte[TEXTS.length][];
      // The first string starts after the encoding byte, the 2-byte count and 141 two-byte
      // offsets: 3 + 2 × 141 = 285. All offsets count from just after the length field.
      int offset = 3 + 2 * (TEXTS.length + 1);
      ByteArrayOutputStream table = new ByteArrayOutputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      table.write(2);
      short16(table, TEXTS.length);

      // Runs one extra time so that the table also holds the end offset of the last string.
      for(int id = 0; id <= TEXTS.length; ++id) {
         short16(table, offset);
         if (id < TEXTS.length) {
            // Ids with no text become empty strings, so their start and end offsets are equal. The
            // texts here contain no NUL and no characters outside the BMP, so their standard UTF-8
            // bytes match modified UTF-8.
            strings[id] = (TEXTS[id] == null ? "" : TEXTS[id]).getBytes(StandardCharsets.UTF_8);
            body.write(strings[id], 0, strings[id].length);
            offset += strings[id].length;
         }
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // After the loop, offset is the end of the last string. Adding 2 counts the length field
      // itself.
      short16(out, offset + 2);
      out.write(table.toByteArray(), 0, table.size());
      out.write(body.toByteArray(), 0, body.size());
      return out.toByteArray();
   }

   /**
    * Low byte first. For example, 285 is written as 29 and then 1. Only 16 bits are kept, so
    * values must stay below 65536.
    */
   static void short16(ByteArrayOutputStream out, int value) {
      out.write(value & 255);
      out.write(value >> 8 & 255);
   }

   /**
    * A big-endian count, that many big-endian sizes, then the PNG files of the 33 slots.
    */
   static byte[] imagePack() throws IOException {
      // The slots never assigned (6, 27 and 28) stay null and are stored with size 0.
      BufferedImage[] images = new BufferedImage[33];
      images[0] = frames(new int[]{0xffff00, 0xff3000}, 18, 21, 1);
      images[1] = frames(new int[]{0xb0c8e0, 0xb0c8e0, 0xb0c8e0, 0xb0c8e0, 0xb0c8e0, 0xb0c8e0, 0xb0c8e0, 0xb0c8e0}, 5, 5, 0);
      images[2] = frames(new int[]{0xff3000}, 32, 24, 3);
      images[3] = rect(16, 16, 0xe02020);
      images[4] = frames(new int[]{0xffff80, 0xffa000, 0xe03000}, 15, 17, 2);
      images[5] = frames(new int[]{0xffff00}, 30, 22, 3);
      images[7] = rect(5, 5, 0xffd700);
      images[8] = frames(new int[]{0xffffff}, 31, 5, 4);
      for(int theme = 0; theme < 3; ++theme) {
         // The theme values the maps pass (9, 10, 11) are these slot numbers.
         images[9 + theme] = frames(THEME_COLORS[theme], 32, 24, 5);
      }
      for(int type = 0; type < 9; ++type) {
         // Six equal 24 × 20 frames per unit type, in slots 12 to 20. This matches the base image
         // 12 and the 24 × 20 sizes in gameData's sprite table.
         images[12 + type] = frames(new int[]{TYPE_COLORS[type], TYPE_COLORS[type], TYPE_COLORS[type], TYPE_COLORS[type], TYPE_COLORS[type], TYPE_COLORS[type]}, 24, 20, 0);
      }
      int[] ranks = {0xffd700, 0xc0c0c0, 0xcd7f32, 0x808080};
      for(int rank = 0; rank < 4; ++rank) {
         images[21 + rank] = rect(12, 12, ranks[rank]);
      }
      images[25] = rect(6, 6, 0x28d900);
      images[26] = rect(6, 6, 0xfd3c02);
      images[29] = rect(12, 12, 0x28d900);
      images[30] = rect(12, 12, 0xfd3c02);
      images[31] = rect(12, 12, 0xffd700);
      images[32] = rect(12, 12, ranks[0]);
      byte[][] files = new byte[33][];
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(out);
      // DataOutputStream writes big-endian. Each PNG size must fit in 16 bits.
      data.writeShort(33);
      for(int slot = 0; slot < 33; ++slot) {
         files[slot] = images[slot] == null ? new byte[0] : png(images[slot]);
         data.writeShort(files[slot].length);
      }
      for(int slot = 0; slot < 33; ++slot) {
         data.write(files[slot]);
      }
      return out.toByteArray();
   }

   static BufferedImage rect(int width, int height, int color) {
      return frames(new int[]{color}, width, height, 0);
   }

   /**
    * A strip of frames of one colour each. Shape 0 fills the frame, 1 is an arrow pointing down, 2
    * an oval, 3 a hexagon's outline, 4 a rectangle's outline, 5 a filled hexagon.
    */
   static BufferedImage frames(int[] colors, int width, int height, int shape) {
      // The strip is frame width × frame count wide. ARGB pixels start fully transparent, so
      // outline shapes leave their inside clear.
      BufferedImage image = new BufferedImage(width * colors.length, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = image.createGraphics();
      for(int index = 0; index < colors.length; ++index) {
         int x = index * width;
         graphics.setColor(new Color(colors[index]));
         // A hexagon with flat top and bottom and points at mid-height. For a 32 × 24 first frame
         // its corners are (8, 0), (24, 0), (31, 12), (24, 23), (8, 23), (0, 12).
         Polygon hex = new Polygon(new int[]{x + width / 4, x + width * 3 / 4, x + width - 1, x + width * 3 / 4, x + width / 4, x},
                 new int[]{0, 0, height / 2, height - 1, height - 1, height / 2}, 6);
         switch(shape) {
         case 1:
            graphics.fillPolygon(new int[]{x, x + width, x + width / 2}, new int[]{0, 0, height}, 3);
            break;
         case 2:
            graphics.fillOval(x, 0, width, height);
            break;
         case 3:
            graphics.drawPolygon(hex);
            break;
         case 4:
            graphics.drawRect(x, 0, width - 1, height - 1);
            break;
         case 5:
            graphics.fillPolygon(hex);
            graphics.drawPolygon(hex);
            break;
         default:
            graphics.fillRect(x, 0, width, height);
         }
      }
      graphics.dispose();
      return image;
   }

   static byte[] png(BufferedImage image) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
   }

   /**
    * Header: STY0, the map count and their little-endian offsets, the same for scenarios, then
    * the unit sprite table (size, base image, width and height per type). Map records follow.
    */
   static byte[] gameData() {
      byte[][] maps = {mapPass(), mapFortress()};
      byte[][] scenarios = {scenarioRiver(), scenarioValley()};
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write('S');
      out.write('T');
      out.write('Y');
      out.write('0');
      // The first record begins after the header: 4 + 1 + 4 × 2 + 1 + 4 × 2 + 2 + 2 × 9 = 42.
      int offset = 4 + 1 + 4 * maps.length + 1 + 4 * scenarios.length + 2 + 2 * TYPES.length;
      byte[][][] groups = {maps, scenarios};
      for(int group = 0; group < 2; ++group) {
         out.write(groups[group].length);
         for(int index = 0; index < groups[group].length; ++index) {
            // Each entry is a 4-byte little-endian offset whose upper half is 0, so the file must
            // stay under 64 KiB.
            short16(out, offset);
            short16(out, 0);
            offset += groups[group][index].length;
         }
      }
      out.write(TYPES.length);
      // Slot 12 is the first unit strip in the image pack. Each type gets the same 24 × 20 frame
      // size.
      out.write(12);
      for(int type = 0; type < TYPES.length; ++type) {
         out.write(24);
         out.write(20);
      }
      // Records are written in the same order as their offsets: maps first, then scenarios.
      for(int group = 0; group < 2; ++group) {
         for(int index = 0; index < groups[group].length; ++index) {
            out.write(groups[group][index], 0, groups[group][index].length);
         }
      }
      return out.toByteArray();
   }

   /**
    * One unit record, with the stats of its type: id, side, type, move class, collides, rank,
    * stars, objective, health, move points, attack, defence, frame, x, y, AI and its parameters.
    */
   static int[] unit(int id, int side, int type, int rank, int objective, int x, int y, int ai, int param0, int param1, int param2, int param3) {
      // Twenty values, all written as single bytes. Stats are copied from the type's TYPES row.
      // The frame is 1 for side 0 and 4 for any other side.
      int[] stats = TYPES[type];
      return new int[]{id, side, type, stats[4], stats[5], rank, 0, objective, stats[0], stats[1], stats[2], stats[3],
              side == 0 ? 1 : 4, x, y, ai, param0, param1, param2, param3};
   }

   /**
    * head: kind, name text, start cell, victory type and parameter, rectangle, required count, turn
    * limit, minimum units. Terrain: . plain, f forest, h hills, ~ water. triggers: the rule,
    * action and link counts, then the rules as loadMapData reads them (campaign maps only).
    */
   static byte[] map(int[] head, String[] rows, int theme, int[][] player, int[][] enemy, int[] triggers) {
      // Writes, in order: head, width and height, terrain, tile data, costs, per-type defence,
      // unit counts, player and then enemy units, and rules if given. The width is taken from row
      // 0, so every row must have that length.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      bytes(out, head);
      out.write(rows[0].length());
      out.write(rows.length);
      for(int row = 0; row < rows.length; ++row) {
         for(int column = 0; column < rows[row].length(); ++column) {
            // Each terrain character becomes its index in ".fh~", 0 to 3. A character outside that
            // set gives -1, which write stores as 255.
            out.write(".fh~".indexOf(rows[row].charAt(column)));
         }
      }
      bytes(out, new int[]{4, 32, 24, 24, 12, theme});
      // Terrain costs per move class (foot, vehicles, air); 128 blocks.
      bytes(out, new int[]{3, 1, 1, 2, 128, 1, 2, 3, 128, 1, 1, 1, 1});
      // Defence of each unit type per terrain.
      out.write(TYPES.length);
      for(int type = 0; type < TYPES.length; ++type) {
         // Types 0 and 1 get +2 in forest and hills, type 7 gets nothing anywhere, and every other
         // type gets +1 there.
         bytes(out, type == 7 ? new int[]{0, 0, 0, 0} : type < 2 ? new int[]{0, 2, 2, 0} : new int[]{0, 1, 1, 0});
      }
      out.write(player.length);
      out.write(enemy.length);
      for(int index = 0; index < player.length; ++index) {
         bytes(out, player[index]);
      }
      for(int index = 0; index < enemy.length; ++index) {
         bytes(out, enemy[index]);
      }
      // Two-player scenarios pass null and get no rule section.
      if (triggers != null) {
         bytes(out, triggers);
      }
      return out.toByteArray();
   }

   static void bytes(ByteArrayOutputStream out, int[] values) {
      for(int index = 0; index < values.length; ++index) {
         out.write(values[index]);
      }
   }

   // Campaign 1: destroy every enemy (victory type 0).
   static byte[] mapPass() {
      // Kind 0 (campaign), name text 119, start cell (2, 8), victory type 0, on a 10 × 12 map with
      // theme 10. The trigger data starts with three rules, four actions and no links. The last
      // rule's count of 100 is the lost-mission test.
      return map(new int[]{0, 119, 2, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new String[]{
         "..f....~..",
         ".ff...~~..",
         "..f..~~...",
         ".....~.hh.",
         "..h..~..h.",
         ".hh...~...",
         "......~...",
         "..ff..~.f.",
         "..f....~..",
         ".......~..",
         "..hh...~..",
         "..h.......",
      }, 10, new int[][]{
         unit(1, 0, 0, 0, 0, 1, 9, 0, 0, 0, 0, 0),
         unit(2, 0, 0, 2, 0, 2, 8, 0, 0, 0, 0, 0),
         unit(3, 0, 3, 1, 0, 1, 7, 0, 0, 0, 0, 0),
         unit(4, 0, 2, 3, 0, 3, 10, 0, 0, 0, 0, 0),
      }, new int[][]{
         unit(10, 1, 0, 1, 0, 8, 2, 1, 0, 0, 0, 0),
         unit(11, 1, 0, 2, 0, 7, 4, 0, 0, 0, 0, 0),
         unit(12, 1, 3, 1, 0, 8, 6, 2, 0, 0, 0, 0),
      }, new int[]{3, 4, 0,
         // From turn 1 with no losses: the briefing.
         4 | 16, 1, 2, 123, 0, 13, 0, 124, 0, 13, 0,
         // Every enemy removed.
         1 | 16, 1, 125, 0, 13, 0,
         // The mission is lost.
         1 | 32, 100, 1, 126, 0, 16, 0,
      });
   }

   // Campaign 2: destroy the enemy's objective unit (victory type 2).
   static byte[] mapFortress() {
      // Victory type 2, with enemy 10 marked as the objective. Enemy 11 has AI 7 with friend 10,
      // and enemy 12 has AI 6 with the area (4, 6) to (6, 8). The single link ties the third rule
      // to unit 10.
      return map(new int[]{0, 120, 2, 9, 2, 0, 0, 0, 0, 0, 0, 0, 0}, new String[]{
         "............",
         "..ff....hh..",
         "..f..~~..h..",
         "....~~......",
         "...~~...ff..",
         "..........f.",
         ".hh.........",
         ".h....~~....",
         "......~.....",
         "..ff.......h",
         "..f.......hh",
         "............",
      }, 11, new int[][]{
         unit(1, 0, 0, 0, 0, 1, 10, 0, 0, 0, 0, 0),
         unit(2, 0, 4, 1, 0, 2, 9, 0, 0, 0, 0, 0),
         unit(3, 0, 7, 2, 0, 3, 10, 0, 0, 0, 0, 0),
         unit(4, 0, 1, 3, 0, 1, 8, 0, 0, 0, 0, 0),
         unit(5, 0, 5, 3, 0, 0, 11, 0, 0, 0, 0, 0),
      }, new int[][]{
         unit(10, 1, 4, 0, 1, 10, 1, 0, 0, 0, 0, 0),
         unit(11, 1, 0, 2, 0, 9, 2, 7, 10, 0, 0, 0),
         unit(12, 1, 6, 2, 0, 7, 5, 6, 4, 6, 6, 8),
         unit(13, 1, 7, 1, 0, 10, 4, 3, 0, 0, 0, 0),
         unit(14, 1, 5, 3, 0, 8, 1, 4, 0, 0, 0, 0),
         unit(15, 1, 2, 3, 0, 6, 6, 5, 0, 0, 0, 0),
      }, new int[]{4, 4, 1,
         4 | 16, 1, 1, 127, 0, 13, 0,
         // A player unit reaches the fortress's walls.
         2 | 32, 7, 0, 11, 4, 1, 1, 128, 0, 13, 0,
         // The fortress's tank (id 10) is destroyed.
         1 | 64, 1, 10, 1, 129, 0, 13, 0,
         1 | 32, 100, 1, 126, 0, 16, 0,
      });
   }

   /**
    * Kind 1, a two-player map. Both sides get a commander-type unit (type 0) and two other units.
    */
   static byte[] scenarioRiver() {
      return map(new int[]{1, 121, 2, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new String[]{
         "..........",
         "..ff...h..",
         "..f....hh.",
         "....~~....",
         "...~~~~...",
         "....~~....",
         ".hh....ff.",
         "..h.....f.",
         "..........",
         "..........",
      }, 9, new int[][]{
         unit(1, 0, 0, 0, 0, 1, 8, 0, 0, 0, 0, 0),
         unit(2, 0, 3, 1, 0, 2, 7, 0, 0, 0, 0, 0),
         unit(3, 0, 5, 2, 0, 0, 9, 0, 0, 0, 0, 0),
      }, new int[][]{
         unit(10, 1, 0, 0, 0, 8, 1, 0, 0, 0, 0, 0),
         unit(11, 1, 3, 1, 0, 7, 2, 0, 0, 0, 0, 0),
         unit(12, 1, 5, 2, 0, 9, 0, 0, 0, 0, 0, 0),
      }, null);
   }

   /**
    * Kind 1, on a 12 × 10 map. Each side has four units and no rules.
    */
   static byte[] scenarioValley() {
      return map(new int[]{1, 122, 2, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new String[]{
         "............",
         "...hh..ff...",
         "...h....f...",
         ".....~~.....",
         "ff...~~...hh",
         ".f...~~....h",
         ".....~~.....",
         "...ff....h..",
         "....f...hh..",
         "............",
      }, 11, new int[][]{
         unit(1, 0, 4, 0, 0, 1, 8, 0, 0, 0, 0, 0),
         unit(2, 0, 7, 1, 0, 2, 9, 0, 0, 0, 0, 0),
         unit(3, 0, 0, 2, 0, 0, 7, 0, 0, 0, 0, 0),
         unit(4, 0, 2, 3, 0, 3, 9, 0, 0, 0, 0, 0),
      }, new int[][]{
         unit(10, 1, 4, 0, 0, 10, 1, 0, 0, 0, 0, 0),
         unit(11, 1, 7, 1, 0, 9, 0, 0, 0, 0, 0, 0),
         unit(12, 1, 0, 2, 0, 11, 2, 0, 0, 0, 0, 0),
         unit(13, 1, 2, 3, 0, 8, 0, 0, 0, 0, 0, 0),
      }, null);
   }

   /**
    * A short title tune: a standard MIDI file of one track.
    */
   static byte[] tune() throws IOException {
      // MIDI note numbers, where 60 is middle C.
      int[] notes = {60, 64, 67, 72, 67, 64, 65, 69, 72, 77, 72, 69, 67, 71, 74, 79, 74, 71, 72};
      ByteArrayOutputStream track = new ByteArrayOutputStream();
      // At delta 0: a tempo meta event of 0x07A120 µs (500 000) per quarter note, then a program
      // change on channel 0 to program 56.
      bytes(track, new int[]{0, 0xff, 0x51, 3, 0x07, 0xa1, 0x20, 0, 0xc0, 56});
      for(int index = 0; index < notes.length; ++index) {
         int length = index == notes.length - 1 ? 192 : 48;
         // A note-on with delta 0, then the note-off after the note's length, written as a
         // two-byte variable-length delta. 48 becomes 0x80 0x30 and 192 becomes 0x81 0x40. At 96
         // ticks per quarter those are an eighth and a half note.
         bytes(track, new int[]{0, 0x90, notes[index], 100, 0x80 | length >> 7, length & 127, 0x80, notes[index], 0});
      }
      // End-of-track meta event, required at the end of every MIDI track.
      bytes(track, new int[]{0, 0xff, 0x2f, 0});
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(out);
      data.writeBytes("MThd");
      // Header length 6, format 0, one track and 96 ticks per quarter note. The track's byte count
      // comes before its data.
      data.writeInt(6);
      data.writeShort(0);
      data.writeShort(1);
      data.writeShort(96);
      data.writeBytes("MTrk");
      data.writeInt(track.size());
      data.write(track.toByteArray());
      return out.toByteArray();
   }
}
