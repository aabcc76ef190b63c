/*
 * Turns keypad presses into typed characters by multi-tap: repeated presses of one digit key cycle
 * through that key's characters, and the current choice is drawn as an overlay on the
 * ViewerCanvas. Each press starts a worker thread that sleeps 500 ms and then commits the
 * character only if no later press has replaced it. Pressing a different key commits the pending
 * character at once. Committed characters and direct keys are sent as a press-and-release pair
 * through RfbClient.sendKeyEvent, which only queues them.
 */
package com.mibetix.activeviewerpi;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public class MultiTapHandler implements Runnable {
	public static final String punctuationChars = ".,?!1@'-_():;^/%*#+<=>\"$";
	public static final String abcChars = "abc2";
	public static final String defChars = "def3";
	public static final String ghiChars = "ghi4";
	public static final String jklChars = "jkl5";
	public static final String mnoChars = "mno6";
	public static final String pqrsChars = "pqrs7";
	public static final String tuvChars = "tuv8";
	public static final String wxyzChars = "wxyz9";
	public static final String zeroChars = " 0";

	public static final Character zeroKey = new Character('0');
	public static final Character oneKey = new Character('1');
	public static final Character twoKey = new Character('2');
	public static final Character threeKey = new Character('3');
	public static final Character fourKey = new Character('4');
	public static final Character fiveKey = new Character('5');
	public static final Character sixKey = new Character('6');
	public static final Character sevenKey = new Character('7');
	public static final Character eightKey = new Character('8');
	public static final Character nineKey = new Character('9');
	public static final Character hashKey = new Character('#');
	public static final Character starKey = new Character('*');

	/**
	 * Maps each digit key code to its cycle of characters, with the digit itself last. keyCodes
	 * instead maps digit, star and pound codes to their literal character for sendDirectKey.
	 */
	Hashtable charsByKey = new Hashtable();
	Hashtable keyCodes = new Hashtable();

	RfbClient connection;
	/**
	 * -1 means no key is pending, which pressKey checks before committing a previous character.
	 */
	int currentKey;
	int tapIndex;
	/**
	 * uppercase applies both to the overlay and to the character sent, until toggleCase flips it
	 * again.
	 */
	boolean busy;
	boolean uppercase;
	Thread worker;
	ViewerCanvas screen = null;

	public MultiTapHandler(RfbClient connection, ViewerCanvas screen) {
		this.connection = connection;
		this.screen = screen;
		charsByKey.put(new Integer(Canvas.KEY_NUM0), zeroChars);
		charsByKey.put(new Integer(Canvas.KEY_NUM1), punctuationChars);
		charsByKey.put(new Integer(Canvas.KEY_NUM2), abcChars);
		charsByKey.put(new Integer(Canvas.KEY_NUM3), defChars);
		charsByKey.put(new Integer(Canvas.KEY_NUM4), ghiChars);
		charsByKey.put(new Integer(Canvas.KEY_NUM5), jklChars);
		charsByKey.put(new Integer(Canvas.KEY_NUM6), mnoChars);
		charsByKey.put(new Integer(Canvas.KEY_NUM7), pqrsChars);
		charsByKey.put(new Integer(Canvas.KEY_NUM8), tuvChars);
		charsByKey.put(new Integer(Canvas.KEY_NUM9), wxyzChars);
		keyCodes.put(new Integer(Canvas.KEY_NUM0), zeroKey);
		keyCodes.put(new Integer(Canvas.KEY_NUM1), oneKey);
		keyCodes.put(new Integer(Canvas.KEY_NUM2), twoKey);
		keyCodes.put(new Integer(Canvas.KEY_NUM3), threeKey);
		keyCodes.put(new Integer(Canvas.KEY_NUM4), fourKey);
		keyCodes.put(new Integer(Canvas.KEY_NUM5), fiveKey);
		keyCodes.put(new Integer(Canvas.KEY_NUM6), sixKey);
		keyCodes.put(new Integer(Canvas.KEY_NUM7), sevenKey);
		keyCodes.put(new Integer(Canvas.KEY_NUM8), eightKey);
		keyCodes.put(new Integer(Canvas.KEY_NUM9), nineKey);
		keyCodes.put(new Integer(Canvas.KEY_POUND), hashKey);
		keyCodes.put(new Integer(Canvas.KEY_STAR), starKey);
		currentKey = -1;
	}

	/**
	 * Runs on a worker thread. Each press replaces the worker field, so every earlier thread wakes
	 * to find it is no longer current and does nothing. Only the last press's thread commits and
	 * resets the pending key.
	 */
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		if (worker == Thread.currentThread()) {
			sendCurrentChar();
			currentKey = -1;
			tapIndex = 0;
		}
	}

	public void toggleCase() {
		uppercase = !uppercase;
	}

	public void sendCurrentChar() {
		// A key without a cycle string sends its own key code as the character. Otherwise the tap
		// count wraps around the string; for example, seven presses of 7 give tapIndex 6, and 6 %
		// 5 = 1 selects 'q' from "pqrs7".
		String chars = (String) charsByKey.get(new Integer(currentKey));
		int charToSend = -1;
		if (chars == null) {
			charToSend = currentKey;
		} else {
			charToSend = chars.charAt(tapIndex % chars.length());
		}
		if (uppercase) {
			charToSend = Character.toUpperCase((char) charToSend);
		}
		try {
			System.out.println("Writing key event " + charToSend);
			connection.sendKeyEvent(charToSend, true);
			connection.sendKeyEvent(charToSend, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		screen.overlayChar = '\uffff';
		screen.repaint();
		screen.serviceRepaints();
	}

	public void pressKey(int keyCode) {
		// A new key first commits any pending character of the old key, then starts counting taps
		// at 0. The same key only advances the count. In both cases a fresh worker restarts the
		// 500 ms wait.
		if (keyCode != currentKey) {
			if (currentKey != -1) {
				sendCurrentChar();
			}
			currentKey = keyCode;
			tapIndex = 0;
			worker = new Thread(this);
			worker.start();
		} else {
			tapIndex++;
			worker = new Thread(this);
			worker.start();
		}
		// The cycle string is read for currentKey, which now equals keyCode, so this expects one
		// of the ten digit codes in charsByKey.
		String chars = (String) charsByKey.get(new Integer(currentKey));
		char charToDraw = chars.charAt(tapIndex % chars.length());
		if (uppercase) {
			charToDraw = Character.toUpperCase(charToDraw);
		}
		screen.overlayChar = charToDraw;
		screen.repaint();
		screen.serviceRepaints();
	}

	public void sendDirectKey(int keyCode) {
		// Sends the key's literal character straight away, with no tap cycling and no overlay.
		char c = ((Character) keyCodes.get(new Integer(keyCode))).charValue();
		try {
			connection.sendKeyEvent(c, true);
			connection.sendKeyEvent(c, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
