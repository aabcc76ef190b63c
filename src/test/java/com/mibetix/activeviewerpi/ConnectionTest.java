/*
 * Drives the connection form and viewer canvas of the headless MIDlet against the server Phone
 * starts, checking restart after exit, saved settings, the first drawn picture, the alerts for a
 * wrong password and an unreachable port, and that disconnect stops sending events.
 */
package com.mibetix.activeviewerpi;

import static com.mibetix.activeviewerpi.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class ConnectionTest {
	@BeforeClass
	public static void startServer() throws Exception {
		Phone.startServer();
	}

	@Test
	public void startShowsTheFormAndExitEndsTheMidlet() {
		ActiveViewer.showForm();
		waitUntil(() -> current() instanceof ConnectionForm);
		ConnectionForm form = (ConnectionForm) current();
		form.commandAction(form.exitCommand, form);
		waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ActiveViewer));

		// Exit ended the MIDlet, so it is launched again with the same arguments and the fresh
		// form is checked.
		Headless.main(MIDLET);
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof ActiveViewer);
		waitUntil(() -> current() instanceof ConnectionForm);
		form = (ConnectionForm) current();
		assertEquals("Connection Information", form.getTitle());
		assertEquals("Hostname", form.get(0).getLabel());
		assertEquals("Password", form.get(1).getLabel());
	}

	@Test
	public void eachConnectSavesHostAndPasswordForTheNextStart() {
		// Two hosts differing only in case show the second connect overwrote the first save.
		for (String host : new String[] {"localhost", "LOCALHOST"}) {
			connect(host, PASSWORD);
			ViewerCanvas canvas = canvas();
			canvas.commandAction(canvas.disconnectCommand, canvas);
		}
		ConnectionForm next = new ConnectionForm();
		assertEquals("LOCALHOST", next.hostField.getString());
		assertEquals(PASSWORD, next.passwordField.getString());
	}

	@Test
	public void connectDrawsTheServersDesktop() {
		ViewerCanvas canvas = connectToServer();
		next("region x=0 y=0 w=" + canvas.getWidth() + " h=" + canvas.getHeight());
		// A pixel other than opaque white shows a tile from the server has been drawn into the
		// offscreen image.
		waitUntil(() -> pixel(canvas, 1, 25) != 0xFFFFFFFF);
		canvas.commandAction(canvas.disconnectCommand, canvas);
	}

	@Test
	public void connectErrorsShowAnAlert() throws Exception {
		connect("localhost", "wrong");
		assertEquals("Wrong password!", waitForAlert());
		// The server prints this when the password does not match, so the request reached it.
		assertEquals("wrong password", next("wrong"));

		int port = ConnectionForm.port;
		// Nothing listens on a fresh free port, so polls fail; the real port is restored before
		// waiting so later tests reach the server.
		ConnectionForm.port = freePort();
		connect("localhost", PASSWORD);
		ConnectionForm.port = port;
		assertEquals("3 Exceptions in a row!", waitForAlert());
	}

	@Test
	public void disconnectShowsTheFormAndStopsPolling() throws Exception {
		ViewerCanvas canvas = connectToServer();
		next("region");
		RfbClient client = canvas.connection;
		canvas.commandAction(canvas.disconnectCommand, canvas);
		waitUntil(() -> current() instanceof ConnectionForm);
		// An event given to the client after disconnect must never reach the server.
		client.sendKeyEvent('A', true);
		pause(1000);
		assertFalse(serverLines.toString().contains("key down 0x0041"));
	}

	static String waitForAlert() {
		waitUntil(() -> current() instanceof Alert);
		return current().getTitle();
	}
}
