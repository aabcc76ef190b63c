/*
 * Shows the remote screen and turns keypad presses, taps and menu commands into key and pointer
 * events sent through an RfbClient. Screen updates are drawn into offscreenImage, which paint
 * copies to the display beneath a red pointer marker and an optional large overlay character. The
 * current mode decides what a key does: move the local pointer, scroll the viewport held in
 * offsetX/offsetY, feed the multi-tap keyboard, send digits or send arrow keys. After
 * construction, start must be called: it builds the helper screens through setConnection and
 * launches the connection thread and the run loop that steps the pointer by moveX/moveY every 20
 * ms.
 */
package com.mibetix.activeviewerpi;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ViewerCanvas extends Canvas implements CommandListener, Runnable {
  public Image offscreenImage = null;
  public Graphics canvasGraphics = null;

  /**
   * Per-tick pointer step, set to -1, 0 or 1 by keyPressed and cleared by keyReleased; run adds it
   * to the pointer.
   */
  int moveX = 0, moveY = 0;

  String host;
  String password;
  int port;
  boolean connected;

  /**
   * Loop condition for run; cleared on disconnect so the pointer thread ends.
   */
  boolean running = true;
  Command disconnectCommand;
  Command characterKeypadCommand;
  Command moveCursorCommand;
  Command moveImageCommand;
  Command sendArrowsCommand;
  Command numericKeypadCommand;
  Command showTextCommand;
  Command specialCharsCommand;

  TextInputBox textInput;
  SpecialKeysList specialKeysList;
  /**
   * Local record of which modifiers are held down remotely; refreshCommands reads these to offer
   * the press or the release command.
   */
  boolean ctrlPressed, altPressed, metaPressed;
  /**
   * When true, sendPointer transmits plain moves as well as clicks.
   */
  boolean sendCursorMode;
  RfbClient connection = RfbClient.instance;

  Command button1Command, button2Command, button3Command;

  Command pressCtrlCommand, pressAltCommand, pressMetaCommand;
  Command releaseCtrlCommand, releaseAltCommand, releaseMetaCommand;
  Command sendCursorCommand, dontSendCursorCommand;

  /**
   * Status lines that paint shows only while offscreenImage is null.
   */
  private Vector messages = new Vector();

  MultiTapHandler keyboard;

  public static final int MODE_CURSOR = 1;
  public static final int MODE_CHARACTERS = 2;
  public static final int MODE_IMAGE = 3;
  public static final int MODE_ARROWS = 4;
  public static final int MODE_NUMERIC = 5;
  public static final int MODE_RESERVED = 6;


  /**
   * Chosen through the menu; keyPressed and pointerPressed branch on it.
   */
  int mode = MODE_CURSOR;

  // viewer
  int offsetX = 0, offsetY = 0;
  boolean redrawFlag;
  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public char overlayChar = (char)-1;

  /**
   * Order matters: helpers are built before the canvas is shown, and the connection thread starts
   * before the pointer loop; an exception skips the remaining steps and is only printed.
   */
  public void start() {
    running = true;
    try {
      setConnection(connection);

      ActiveViewer.show(this);
      new Thread(connection).start();

      // now start redrawing the canvas
      new Thread(this).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * data is an encoded image that Image.createImage decodes; it is drawn at (x, y) in the
   * offscreen buffer, and serviceRepaints waits until the display has been repainted.
   */
  public void drawScreenUpdate(int x, int y, byte[] data) {
    Image screenUpdateImg = Image.createImage(data, 0, data.length);
    offscreenImage.getGraphics().drawImage(screenUpdateImg, x, y, Graphics.TOP | Graphics.LEFT);
    repaint();
    serviceRepaints();
  }

  /**
   * Expands an 8-bit colour (red in bits 0-2, green in 3-5, blue in 6-7) to 0xRRGGBB by scaling
   * each field to 0-255; 0xFF gives 0xFFFFFF and 0x05 gives red 5*255/7 = 182, so 0xB60000.
   */
  public int toRgb(int c) {
    int r, g, b;
    r = c & 7;
    r = (r * 255) / 7;

    g = (c >> 3) & 7;
    g = (g * 255) / 7;

    b = (c >> 6) & 3;
    b = (b * 255) / 3;

    return (r << 16) + (g << 8) + b;
  }


  // pointer
  int pointerX, pointerY, buttonMask, buttonNumber = 1;

  /**
   * Appends a status line and repaints at once; lines are only visible while offscreenImage is
   * null.
   */
  public void addMessage(String msg) {
    messages.addElement(msg);
    repaint();
    serviceRepaints();
  }

  public ViewerCanvas(String host, int port, String password) throws IOException {
    this.host = host;
    this.port = port;
    this.password = password;

    // off-screen framebuffer the size of the canvas
    offscreenImage = Image.createImage(getWidth(), getHeight());

    setCommandListener(this);

    // Replaces the RfbClient.instance value from the field initialiser; threads are only started
    // later by start.
    connection = new RfbClient(this, host, port, password, getWidth(), getHeight());

    disconnectCommand = new Command("Disconnect", Command.OK, 1);
    moveCursorCommand = new Command("Move cursor", Command.OK, 1);
    moveImageCommand = new Command("Move image", Command.OK, 1);
    sendArrowsCommand = new Command("Send arrows", Command.OK, 1);
    characterKeypadCommand = new Command("Character keypad", Command.OK, 1);
    numericKeypadCommand = new Command("Numeric keypad", Command.OK, 1);
    showTextCommand = new Command("Show text area", Command.OK, 1);
    specialCharsCommand = new Command("Special characters", Command.OK, 1);

    button1Command = new Command("Use button 1", Command.OK, 1);
    button2Command = new Command("Use button 2", Command.OK, 1);
    button3Command = new Command("Use button 3", Command.OK, 1);

    pressCtrlCommand = new Command("Press CTRL", Command.OK, 1);
    releaseCtrlCommand = new Command("Release CTRL", Command.OK, 1);

    pressAltCommand = new Command("Press ALT", Command.OK, 2);
    releaseAltCommand = new Command("Release ALT", Command.OK, 2);

    pressMetaCommand = new Command("Press META", Command.OK, 3);
    releaseMetaCommand = new Command("Release META", Command.OK, 3);

    sendCursorCommand = new Command("Send cursor movement", Command.OK, 1);
    dontSendCursorCommand = new Command("Don't send cursor", Command.OK, 1);

    refreshCommands();
  }

  /**
   * The field is assigned first because TextInputBox, SpecialKeysList and MultiTapHandler all take
   * the connection when they are built.
   */
  public void setConnection(RfbClient connection) throws IOException {
    this.connection = connection;
    textInput = new TextInputBox(this);
    specialKeysList = new SpecialKeysList(this);

    keyboard = new MultiTapHandler(connection, this);
  }

  /**
   * Removes every command and adds them back so each toggle pair shows only the command matching
   * its state, e.g. Release CTRL while ctrlPressed is true and Press CTRL otherwise.
   */
  public void refreshCommands() {
    System.out.println("Removing commands");
    // placeholder command, removed again at the end
    Command temp = new Command("DUMMY", Command.OK, 1);
    addCommand(temp);

    removeCommand(disconnectCommand);
    removeCommand(moveCursorCommand);
    removeCommand(moveImageCommand);
    removeCommand(sendArrowsCommand);
    removeCommand(numericKeypadCommand);
    removeCommand(characterKeypadCommand);

    removeCommand(showTextCommand);
    removeCommand(specialCharsCommand);

    removeCommand(button1Command);
    removeCommand(button2Command);
    removeCommand(button3Command);

    removeCommand(sendCursorCommand);
    removeCommand(dontSendCursorCommand);

    removeCommand(releaseCtrlCommand);
    removeCommand(pressCtrlCommand);
    removeCommand(releaseAltCommand);
    removeCommand(pressAltCommand);
    removeCommand(releaseMetaCommand);
    removeCommand(pressMetaCommand);

    System.out.println("Adding commands");
    addCommand(disconnectCommand);
    addCommand(moveCursorCommand);
    addCommand(moveImageCommand);
    addCommand(sendArrowsCommand);
    addCommand(numericKeypadCommand);
    addCommand(characterKeypadCommand);

    addCommand(showTextCommand);
    addCommand(specialCharsCommand);

    addCommand(button1Command);
    addCommand(button2Command);
    addCommand(button3Command);

    if (sendCursorMode)
      addCommand(dontSendCursorCommand);
    else
      addCommand(sendCursorCommand);

    if (ctrlPressed)
      addCommand(releaseCtrlCommand);
    else
      addCommand(pressCtrlCommand);

    if (altPressed)
      addCommand(releaseAltCommand);
    else
      addCommand(pressAltCommand);

    if (metaPressed)
      addCommand(releaseMetaCommand);
    else
      addCommand(pressMetaCommand);

    removeCommand(temp);
  }

  /**
   * Mode and button commands only set a field; toggle commands flip a flag, rebuild the menu, then
   * send the matching key down or up.
   */
  public void commandAction(Command cmd, Displayable d) {
    System.out.println("Invoked command "+cmd+" on displayable "+d);

    // Returns to the form, ends the run loop through running, stops the client and then drops the
    // reference, so connection is null afterwards.
    if (cmd == disconnectCommand) {
      ActiveViewer.showForm();
      running = false;
      connection.stop();
      connection = null;
    } else if (cmd == characterKeypadCommand) {
      mode = MODE_CHARACTERS;
    } else if (cmd == moveCursorCommand) {
      mode = MODE_CURSOR;
    } else if (cmd == moveImageCommand) {
      mode = MODE_IMAGE;
    } else if (cmd == numericKeypadCommand) {
      mode = MODE_NUMERIC;
    } else if (cmd == sendArrowsCommand) {
      mode = MODE_ARROWS;
    } else if (cmd == showTextCommand) {
      ActiveViewer.show(textInput);
    } else if (cmd == specialCharsCommand) {
      ActiveViewer.show(specialKeysList);
    } else if (cmd == button1Command) {
      buttonNumber = 1;
    } else if (cmd == button2Command) {
      buttonNumber = 2;
    } else if (cmd == button3Command) {
      buttonNumber = 3;
    } else if (cmd == sendCursorCommand) {
      sendCursorMode = true;
      refreshCommands();
    } else if (cmd == dontSendCursorCommand) {
      sendCursorMode = false;
      refreshCommands();
    } else if (cmd == pressCtrlCommand) {
      // A failed send is ignored; the flag and the rebuilt menu keep the new state either way.
      ctrlPressed = true;
      refreshCommands();
      try {
        connection.sendKeyEvent(0xFFE3, true);
      } catch (IOException e) {
      }
    } else if (cmd == pressAltCommand) {
      altPressed = true;
      refreshCommands();
      try {
        connection.sendKeyEvent(0xFFE9, true);
      } catch (IOException e) {
      }
    } else if (cmd == pressMetaCommand) {
      metaPressed = true;
      refreshCommands();
      try {
        connection.sendKeyEvent(0xFFE7, true);
      } catch (IOException e) {
      }
    } else if (cmd == releaseCtrlCommand) {
      ctrlPressed = false;
      refreshCommands();
      try {
        connection.sendKeyEvent(0xFFE3, false);
      } catch (IOException e) {
      }
    } else if (cmd == releaseAltCommand) {
      altPressed = false;
      refreshCommands();
      try {
        connection.sendKeyEvent(0xFFE9, false);
      } catch (IOException e) {
      }
    } else if (cmd == releaseMetaCommand) {
      metaPressed = false;
      refreshCommands();
      try {
        connection.sendKeyEvent(0xFFE7, false);
      } catch (IOException e) {
      }
    }
  }

  /**
   * Clears to white, then draws either the message list or the offscreen image with the overlay,
   * and draws the 3x3 red pointer marker last in both cases.
   */
  public void paint(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());

    if (offscreenImage == null) {
      // no framebuffer yet, just draw messages
      g.setFont(font);
      g.setColor(0x000000);

      int fontHeight = g.getFont().getHeight();
      for (int i = 0; i < messages.size(); i++) {
        g.drawString((String)messages.elementAt(i), 0, i * fontHeight, Graphics.TOP | Graphics.LEFT);
      }

    } else {
      try {
        g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The overlay is a black box with a white box inset by border inside it and the character
        // in red, anchored to the bottom-right corner.
        if (overlayChar != (char)-1) {
          Font overlayFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

          int charWidth = overlayFont.charWidth(overlayChar);
          int charHeight = overlayFont.getHeight();

          int xOffset = 10, yOffset = 10, border = 2;

          g.setColor(0x000000);
          // With a 240x320 canvas and a 12x20 character the black box spans x 204-240 and y
          // 276-320, and the white box covers x 206-238 and y 278-318.
          g.fillRect(getWidth() - 2 * xOffset - charWidth - 2 * border, getHeight() - 2 * yOffset - charHeight - 2 * border, 2 * xOffset + charWidth + 2 * border, 2 * yOffset + charHeight + 2 * border);

          g.setColor(0xffffff);
          g.fillRect(getWidth() - 2 * xOffset - charWidth - border, getHeight() - 2 * yOffset - charHeight - border, 2 * xOffset + charWidth, 2 * yOffset + charHeight);

          g.setFont(overlayFont);
          g.setColor(0xff0000);
          g.drawString(""+overlayChar, getWidth() - border - xOffset - charWidth, getHeight() - xOffset - charHeight - border, Graphics.TOP | Graphics.LEFT);
        }
      } catch (Exception e) {
      }
    }

    // Draw cursor on top of all
    g.setColor(0xff0000);
    g.fillRect(pointerX, pointerY, 3, 3);
  }

  /**
   * In cursor mode a tap moves the pointer there and calls sendPointer; in image mode a tap within
   * 20 px of an edge pages the viewport one screen toward that edge.
   */
  public void pointerPressed(int x, int y) {
    canvasGraphics = offscreenImage.getGraphics();

    if (mode == MODE_CURSOR) {
      pointerX = x;
      pointerY = y;

      sendPointer();
    } else if (mode == MODE_IMAGE) {
      canvasGraphics.translate(offsetX, offsetY);

      // Top band: x between 20 and width-20 and y under 20; paging up stops at 0, so with height
      // 320 offsetY 500 becomes 180 and offsetY 300 becomes 0.
      if (x > 20 && x < (getWidth()-20) && y < 20) {
          // move up
          if (offsetY > getHeight())
              offsetY -= getHeight();
          else
              offsetY = 0;
      }

      // Paging down clamps so the view ends at the remote bottom; with remote height 1000 and
      // canvas 320, offsetY goes 0, 320, 640, then 680.
      if (x > 20 && x < (getWidth()-20) && y > getHeight()-20) {
          // move down
          if (offsetY < connection.height - 2*getHeight())
              offsetY += getHeight();
          else
              offsetY = connection.height - getHeight();
      }

      // Left and right bands apply the same paging and clamping rules to offsetX using widths.
      if (x < 20 && y > 20 && y < getHeight()-20) {
          // move left
          if (offsetX > getWidth())
              offsetX -= getWidth();
          else
              offsetX = 0;
      }

      if (x > getWidth()-20 && y > 20 && y < getHeight()-20) {
          // move right
          if (offsetX < connection.width - 2*getWidth())
              offsetX += getWidth();
          else
              offsetX = connection.width - getWidth();
      }

      canvasGraphics.translate(-offsetX, -offsetY);

      redrawFlag = false;

      // Both tap and key scrolling ask for the canvas-sized rectangle at the new offset, with
      // redrawFlag false.
      try {
        connection.sendUpdateRequest(offsetX, offsetY, getWidth(), getHeight(), redrawFlag);
      } catch (Exception e) {
        e.printStackTrace();
      }

      repaint();
    }
  }

  /**
   * Moves only the local marker; the remote side learns the position at the next sendPointer. A
   * step that would leave 0..height or 0..width is skipped, so holding a direction moves 1 px per
   * 20 ms, about 50 px a second, up to the edge.
   */
  public void run() {
    // move pointer code
    while (running) {

      if (pointerY + moveY >= 0 && (pointerY + moveY) <= getHeight())
        pointerY += moveY;
      if (pointerX + moveX >= 0 && (pointerX + moveX) <= getWidth())
        pointerX += moveX;
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Any key release stops movement on both axes.
   */
  public void keyReleased(int keyCode) {
    moveX = 0;
    moveY = 0;
  }

  public void keyPressed(int keyCode) {
    if (mode == MODE_CURSOR) {
      int action = getGameAction(keyCode);

      if (action == Canvas.UP && pointerY > 0) {
        moveY = -1;
      } else if (action == Canvas.DOWN && pointerY < getHeight()) {
        moveY = 1;
      } else if (action == Canvas.LEFT && pointerX > 0) {
        moveX = -1;
      } else if (action == Canvas.RIGHT && pointerX < getWidth()) {
        moveX = 1;
      } else if (action == Canvas.FIRE) {
        // Button n sets bit n-1: button 1 gives 1, button 2 gives 2, button 3 gives 4; sendPointer
        // turns it into a click and the mask is cleared right after.
        buttonMask = 1 << (buttonNumber - 1);
      } else {
        // Digits 1-9 jump the pointer on a 3x3 grid with columns 0, width/2-1 and width-1 and rows
        // likewise; on a 240-wide canvas key 5 gives x 119.
        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM4 || keyCode == KEY_NUM7)
          pointerX = 0;
        if (keyCode == KEY_NUM2 || keyCode == KEY_NUM5 || keyCode == KEY_NUM8)
          pointerX = getWidth() / 2 - 1;
        if (keyCode == KEY_NUM3 || keyCode == KEY_NUM6 || keyCode == KEY_NUM9)
          pointerX = getWidth() - 1;

        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3)
          pointerY = 0;
        if (keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6)
          pointerY = getHeight() / 2 - 1;
        if (keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9)
          pointerY = getHeight() - 1;
      }

      // Called after every cursor-mode key, but sendPointer only transmits when a button is set or
      // sendCursorMode is on.
      sendPointer();
      buttonMask = 0;
    } else if (mode == MODE_NUMERIC) {
      keyboard.sendDirectKey(keyCode);
    } else if (mode == MODE_CHARACTERS) {
      // # and * are handled here before the multi-tap handler; every other key goes to
      // keyboard.pressKey.
      if (keyCode == KEY_POUND) {
        // change case
        keyboard.toggleCase();
        return;
      } else if (keyCode == KEY_STAR) {
        // char * will send ENTER
        int xcode = 0xFF0D;
        try {
          connection.sendKeyEvent(xcode, true);
          connection.sendKeyEvent(xcode, false);
        } catch (IOException e) {
          e.printStackTrace();
        }
        return;
      }

      keyboard.pressKey(keyCode);
    } else if (mode == MODE_IMAGE) {
      int action = getGameAction(keyCode);

      if (action == Canvas.UP) {
          // move up
          if (offsetY > getHeight())
              offsetY -= getHeight();
          else
              offsetY = 0;
      } else if (action == Canvas.DOWN) {
          // move down
          if (offsetY < connection.height - 2*getHeight())
              offsetY += getHeight();
          else
              offsetY = connection.height - getHeight();
      } else if (action == Canvas.LEFT) {
          // move left
          if (offsetX > getWidth())
              offsetX -= getWidth();
          else
              offsetX = 0;
      } else if (action == Canvas.RIGHT) {
          // move right
          if (offsetX < connection.width - 2*getWidth())
              offsetX += getWidth();
          else
              offsetX = connection.width - getWidth();
      } else {
        // Digits pick one of nine viewport positions over the remote screen; with remote width
        // 1024 and canvas 240, keys 2, 5 and 8 give offsetX (1024-240)/2 = 392.
        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM4 || keyCode == KEY_NUM7)
          offsetX = 0;
        if (keyCode == KEY_NUM2 || keyCode == KEY_NUM5 || keyCode == KEY_NUM8)
          offsetX = (connection.width - getWidth())/ 2;
        if (keyCode == KEY_NUM3 || keyCode == KEY_NUM6 || keyCode == KEY_NUM9)
          offsetX = connection.width - getWidth();

        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3)
          offsetY = 0;
        if (keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6)
          offsetY = (connection.height - getHeight()) / 2;
        if (keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9)
          offsetY = connection.height - getHeight();
      }

      redrawFlag = false;

      try {
        connection.sendUpdateRequest(offsetX, offsetY, getWidth(), getHeight(), redrawFlag);
      } catch (Exception e) {
        e.printStackTrace();
      }

      repaint();
    } else if (mode == MODE_ARROWS) {
      int action = getGameAction(keyCode);
      int keyToSend = 0;

      // Only the four directions and FIRE map to keys; any other action returns without sending.
      // FIRE sends 0xFF0D, the code the star key sends as Enter.
      switch (action) {
      case Canvas.DOWN:
        keyToSend = 0xFF54;
        break;
      case Canvas.UP:
        keyToSend = 0xFF52;
        break;
      case Canvas.LEFT:
        keyToSend = 0xFF51;
        break;
      case Canvas.RIGHT:
        keyToSend = 0xFF53;
        break;
      case Canvas.FIRE:
        keyToSend = 0xFF0D;
        break;
      default:
        return;
      }

      try {
        connection.sendKeyEvent(keyToSend, true);
        connection.sendKeyEvent(keyToSend, false);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Repeats act as fresh presses, so holding a key re-sends it, feeds the multi-tap handler again
   * or re-arms the pointer step.
   */
  public void keyRepeated(int keyCode) {
      keyPressed(keyCode);
  }

  /**
   * Turns canvas coordinates into remote ones by adding the viewport offset: pointer (10, 20) with
   * offset (240, 320) is sent as (250, 340).
   */
  public void sendPointer() {
    repaint();

    try {
      // a click is sent as a press followed by a release
      if (buttonMask != 0 || sendCursorMode)
        connection.sendPointerEvent(pointerX + offsetX, pointerY + offsetY, buttonMask);
      if (buttonMask != 0)
        connection.sendPointerEvent(pointerX + offsetX, pointerY + offsetY, 0);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
