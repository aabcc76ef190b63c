package com.mibetix.activeviewerpi;

public class PointerEvent implements Encodable {
	public int pointerX;	// X position of the pointer on the screen
	public int pointerY; 	// Y position of the pointer on the screen
	public int buttons; 	// Button state
	
	public PointerEvent(int x, int y, int buttons) {
		this.pointerX = x;
		this.pointerY = y;
		this.buttons = buttons;
	}
	
	public byte[] encode() {
		byte[] data = new byte[6];
		data[0] = 1; // Message type
		data[1] = (byte) (pointerX/256);
		data[2] = (byte) (pointerX%256);
		data[3] = (byte) (pointerY/256);
		data[4] = (byte) (pointerY%256);
		data[5] = (byte)buttons;
		return data;
	}

}
