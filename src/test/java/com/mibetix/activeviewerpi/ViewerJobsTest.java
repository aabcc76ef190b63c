/*
 * Runs each canvas mode over a live connection and checks the server's printed lines: pointer
 * lines for cursor modes, region lines for scrolling, key lines with X keysyms for keypads, text
 * box and special keys. @Before waits for the region at 0,0 and a drawn picture; @After
 * disconnects.
 */
package com.mibetix.activeviewerpi;

import static com.mibetix.activeviewerpi.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ViewerJobsTest {
	ViewerCanvas canvas;

	@BeforeClass
	public static void startServer() throws Exception {
		Phone.startServer();
	}

	@Before
	public void connectAndWaitForTheDesktop() {
		canvas = connectToServer();
		next("region x=0 y=0");
		waitUntil(() -> pixel(canvas, 1, 25) != 0xFFFFFFFF);
	}

	@After
	public void disconnect() {
		canvas.commandAction(canvas.disconnectCommand, canvas);
	}

	void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	int key(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	void command(Command command) {
		canvas.commandAction(command, canvas);
	}

	/** The stand-in got the key pressed and then released. */
	void typed(String key) {
		assertEquals("key down " + key, next("key"));
		assertEquals("key up " + key, next("key"));
	}

	@Test
	public void moveCursorClicksWithTheChosenButtonAtPointerPlusViewOffset() {
		command(canvas.moveImageCommand);
		press(key(Canvas.RIGHT));
		int offsetX = canvas.offsetX, w = canvas.getWidth(), h = canvas.getHeight();
		command(canvas.moveCursorCommand);
		command(canvas.button3Command);
		// Key 5 centres the cursor: a 240 by 320 canvas puts it at offsetX+119, 159, and Fire
		// sends a press with button-3 mask 4, then a release with mask 0.
		press(Canvas.KEY_NUM5);
		press(key(Canvas.FIRE));
		assertEquals("pointer x=" + (offsetX + w / 2 - 1) + " y=" + (h / 2 - 1) + " mask=4", next("pointer"));
		assertEquals("pointer x=" + (offsetX + w / 2 - 1) + " y=" + (h / 2 - 1) + " mask=0", next("pointer"));

		// Each move is now sent at once: key 1 goes to the top-left, a tap to its own point plus
		// offset.
		command(canvas.sendCursorCommand);
		press(Canvas.KEY_NUM1);
		assertEquals("pointer x=" + offsetX + " y=0 mask=0", next("pointer"));
		canvas.pointerPressed(10, 30);
		assertEquals("pointer x=" + (offsetX + 10) + " y=30 mask=0", next("pointer"));
		// With sending off, key 9 and a held Left move the cursor silently; the click lands on the
		// bottom row left of the right edge.
		command(canvas.dontSendCursorCommand);
		press(Canvas.KEY_NUM9);
		canvas.keyPressed(key(Canvas.LEFT));
		pause(200);
		canvas.keyReleased(key(Canvas.LEFT));
		command(canvas.button1Command);
		press(key(Canvas.FIRE));
		String click = next("pointer");
		assertTrue(click, click.endsWith(" y=" + (h - 1) + " mask=1"));
		// Splitting "pointer x=300 y=..." on space or '=' gives pointer, x, 300, so index 2 holds
		// x.
		int x = Integer.parseInt(click.split("[ =]")[2]);
		assertTrue(click, x < offsetX + w - 1 && x > offsetX);
	}

	@Test
	public void moveImageScrollsTheViewAndDrawsTheNewRegion() {
		int w = canvas.getWidth(), h = canvas.getHeight();
		command(canvas.moveImageCommand);
		press(key(Canvas.RIGHT));
		assertEquals("region x=" + w + " y=0 w=" + w + " h=" + h, next("region"));
		// the stand-in draws a grid line every 32 pixels: the picture now shows it shifted by the offset
		waitUntil(() -> {
			for (int x = 0; x < w; x++)
				if ((pixel(canvas, x, 25) == pixel(canvas, 0, 0)) != ((x + w) % 32 == 0))
					return false;
			return true;
		});
		// A tap near the left edge, halfway down, scrolls back to x=0.
		canvas.pointerPressed(5, h / 2);
		assertEquals("region x=0 y=0 w=" + w + " h=" + h, next("region"));
		press(Canvas.KEY_NUM9);
		// Key 9 jumps to the bottom-right of the 640 by 480 desktop: a 240 by 320 canvas gives
		// x=400, y=160.
		assertEquals("region x=" + (640 - w) + " y=" + (480 - h) + " w=" + w + " h=" + h, next("region"));
	}

	@Test
	public void sendArrowsSendsArrowKeysymsAndFireSendsReturn() {
		command(canvas.sendArrowsCommand);
		int[] actions = {Canvas.LEFT, Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE};
		for (int i = 0; i < actions.length; i++)
			press(key(actions[i]));
		// X keysyms for Left, Up, Right, Down and Return, in the order pressed.
		for (String keysym : new String[] {"FF51", "FF52", "FF53", "FF54", "FF0D"})
			typed("0x" + keysym);
	}

	@Test
	public void numericKeypadSendsTheKeysCharacter() {
		command(canvas.numericKeypadCommand);
		press(Canvas.KEY_NUM7);
		press(Canvas.KEY_POUND);
		typed("0x0037 '7'");
		typed("0x0023 '#'");
	}

	@Test
	public void characterKeypadTypesByMultiTap() {
		command(canvas.characterKeypadCommand);
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM2);
		// Three taps on 2 give c, sent with no further key since typed waits for it before #.
		assertEquals('c', canvas.overlayChar);
		typed("0x0063 'c'");
		press(Canvas.KEY_POUND);
		// After #, the first tap on 4 arrives as G, not g.
		press(Canvas.KEY_NUM4);
		typed("0x0047 'G'");
		press(Canvas.KEY_STAR);
		typed("0xFF0D");
	}

	@Test
	public void textAreaSendsItsTextAndSendCrAddsReturn() {
		command(canvas.showTextCommand);
		TextInputBox box = canvas.textInput;
		waitUntil(() -> current() == box);
		box.setString("ab");
		// Send types each character and shows the canvas again; Send+CR adds Return after the
		// text.
		box.commandAction(box.sendCommand, box);
		typed("0x0061 'a'");
		typed("0x0062 'b'");
		waitUntil(() -> current() == canvas);
		box.setString("x");
		box.commandAction(box.sendCrCommand, box);
		typed("0x0078 'x'");
		typed("0xFF0D");
	}

	@Test
	public void specialCharactersSendTheChosenKey() {
		command(canvas.specialCharsCommand);
		SpecialKeysList list = canvas.specialKeysList;
		waitUntil(() -> current() == list);
		list.setSelectedIndex(0, true);
		list.commandAction(List.SELECT_COMMAND, list);
		// Entry 0 is Ctrl+Alt+Delete: Control_L and Alt_L go down, Delete goes down and up, then
		// Ctrl and Alt come up.
		for (String event : new String[] {"down 0xFFE3", "down 0xFFE9", "down 0xFFFF", "up 0xFFFF", "up 0xFFE3", "up 0xFFE9"})
			assertEquals("key " + event, next("key"));
		waitUntil(() -> current() == canvas);
		list.setSelectedIndex(9, true);
		list.commandAction(List.SELECT_COMMAND, list);
		typed("0xFFBE");
	}

	@Test
	public void pressCtrlSendsItDownAndTheMenuOffersRelease() throws Exception {
		command(canvas.pressCtrlCommand);
		assertEquals("key down 0xFFE3", next("key"));
		// While Ctrl is held the menu offers Release Ctrl in place of Press Ctrl.
		assertTrue(menu().contains(canvas.releaseCtrlCommand));
		assertFalse(menu().contains(canvas.pressCtrlCommand));
		command(canvas.releaseCtrlCommand);
		assertEquals("key up 0xFFE3", next("key"));
		assertTrue(menu().contains(canvas.pressCtrlCommand));
	}

	Vector menu() throws Exception {
		// getCommands is not public in Displayable, so reflection reads the commands now on the
		// canvas.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return (Vector) commands.invoke(canvas);
	}
}
