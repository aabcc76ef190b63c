/*
 * Offers a menu of keys a phone keypad cannot type, sends the chosen one through the canvas's
 * RfbClient as a press and a release, then returns to the canvas. Row labels come from KEY_NAMES
 * and codes from KEY_CODES at the same index, so the two arrays must keep the same length and
 * order. Row 0 is handled by its own branch, which sends a whole modifier chord instead of one
 * key.
 */
package com.mibetix.activeviewerpi;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SpecialKeysList extends List implements CommandListener {
  Command sendCommand = new Command("Send", Command.OK, 1);

  RfbClient connection;
  ViewerCanvas screen;

  Hashtable keyMap;

  public static String[] KEY_NAMES = {
    "CTRL-ALT-DEL",
    "DEL",
    "HOME",
    "PAGE-UP",
    "PAGE-DOWN",
    "END",
    "BACKSPACE",
    "TAB",
    "ESCAPE",
    "F1",
    "F2",
    "F3",
    "F4",
    "F5",
    "F6",
    "F7",
    "F8",
    "F9",
    "F10",
    "F11",
    "F12"
  };

  /**
   * Row 0 is handled by its own branch in commandAction, so only entries from index 1 onward are
   * looked up here.
   */
  public static int[] KEY_CODES = {
    0, // CTRL-ALT-DEL
    0xFFFF, // DEL
    0xFF50, // HOME
    0xFF55, // PAGEUP
    0xFF56, // PAGEDOWN
    0xFF57, // END
    0xFF08, // BACKSPACE
    0xFF09, // TAB
    0xFF1B, // ESCAPE
    0xFFBE, // F1
    0xFFBF, // F2
    0xFFC0, // F3
    0xFFC1, // F4
    0xFFC2, // F5
    0xFFC3, // F6
    0xFFC4, // F7
    0xFFC5, // F8
    0xFFC6, // F9
    0xFFC7, // F10
    0xFFC8, // F11
    0xFFC9  // F12
  };

  public SpecialKeysList(ViewerCanvas screen) {
    super("Special Characters", List.IMPLICIT);

    this.screen = screen;
    // The connection is copied once here, so the list must be built after the canvas holds its
    // final RfbClient, as ViewerCanvas.setConnection does.
    connection = screen.connection;

    for (int i = 0; i < KEY_NAMES.length; i++) {
      append(KEY_NAMES[i], null);
    }

    setCommandListener(this);
  }

  public void commandAction(Command command, Displayable displayable) {
    int selected = getSelectedIndex();

    // Holds 0xFFE3 and 0xFFE9 down (the codes the canvas sends for Press CTRL and Press ALT), taps
    // DEL, then releases both; the modifiers must go down before the DEL tap for the chord to
    // register as one combination.
    if (selected == 0) {
      // if CTRL-ALT-DEL, send them all
      try {
        connection.sendKeyEvent(0xFFE3, true);
        connection.sendKeyEvent(0xFFE9, true);

        connection.sendKeyEvent(0xFFFF, true);
        connection.sendKeyEvent(0xFFFF, false);

        connection.sendKeyEvent(0xFFE3, false);
        connection.sendKeyEvent(0xFFE9, false);
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      // otherwise send the proper key code for the corresponding label
      int keyCode = KEY_CODES[selected];

      try {
        connection.sendKeyEvent(keyCode, true);
        connection.sendKeyEvent(keyCode, false);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    ActiveViewer.show(screen);
  }

}
