/*
 * Lets the user type up to 200 characters and replays them to the remote side as key taps,
 * optionally followed by Enter, then clears the box and returns to the canvas.
 */
package com.mibetix.activeviewerpi;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class TextInputBox extends TextBox implements CommandListener {
  Command sendCommand = new Command("Send", Command.OK, 1);
  Command sendCrCommand = new Command("Send+CR", Command.OK, 1);

  RfbClient connection;
  ViewerCanvas screen;

  public TextInputBox(ViewerCanvas screen) {
    super("Enter text", "", 200, 0);

    this.screen = screen;
    connection = screen.connection;

    this.setCommandListener(this);
    addCommand(sendCommand);
    addCommand(sendCrCommand);
  }

  public void commandAction(Command command, Displayable displayable) {
    String text = this.getString();

    if (command == sendCrCommand)
      text += '\r';

    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);

      // Carriage return becomes 0xFF0D, the code the canvas star key sends as Enter; every other
      // character is sent with its char value as the key code, and a failed send is printed and
      // the loop goes on.
      if (ch == '\r')
        ch = '\uff0d';

      try {
        connection.sendKeyEvent(ch,true);
        connection.sendKeyEvent(ch,false);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setString("");

    ActiveViewer.show(screen);
  }
}
