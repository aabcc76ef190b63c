/*
 * Packs a key event into four bytes: type 0, key code high byte, key code low byte, then 1 if
 * pressed or 0 if released; 0xFF0D pressed encodes as 00 FF 0D 01.
 */
package com.mibetix.activeviewerpi;

public class KeyMessage implements Encodable {
  public int keyCode;
  public boolean pressed;

  public KeyMessage(int keyCode, boolean pressed) {
    this.keyCode = keyCode;
    this.pressed = pressed;
  }

  public byte[] encode() {
    byte[] bytes = new byte[4];

    bytes[0] = 0; // message type

    bytes[1] = (byte) (this.keyCode / 256);
    bytes[2] = (byte) (this.keyCode % 256);

    bytes[3] = (byte) (this.pressed ? 1 : 0);

    return bytes;
  }
}
