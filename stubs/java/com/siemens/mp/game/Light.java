/*
 * Stand-in for the backlight of Siemens phones (com.siemens.mp.game.Light of Siemens' device API,
 * which no registry serves). Only the two calls Strategy2 makes exist; the emulator has no
 * backlight, so both do nothing. It is left out of the MIDlet jar: the phone brings the real one.
 */
package com.siemens.mp.game;

public class Light {
   public static void setLightOn() {
   }

   public static void setLightOff() {
   }
}
