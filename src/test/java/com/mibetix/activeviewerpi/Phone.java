/*
 * Starts the MIDlet in MicroEmulator's headless launcher and the server from
 * stubs/DesktopServer.java as a child java process, then lets tests drive the UI and read the
 * server's output. A reader thread copies each output line into serverLines, which next consumes;
 * connect clears the queue first so reads see only that connection's lines. startServer must run
 * before the rest, since it sets ConnectionForm.port.
 */
package com.mibetix.activeviewerpi;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Shared by the tests: the MIDlet started as MicroEmulator starts it with no window, and the stand-in server of stubs/ as the README starts it. */
class Phone {
	static final String[] MIDLET = {"--rms", "memory", "--appclassloader", "system", "com.mibetix.activeviewerpi.ActiveViewer"};
	static final String PASSWORD = "secret";
	static final BlockingQueue<String> serverLines = new LinkedBlockingQueue<String>();
	private static Process server;

	static synchronized void startServer() throws IOException {
		// Both test classes call this from @BeforeClass; synchronized with the null check starts
		// emulator and server once per JVM.
		if (server != null)
			return;
		Headless.main(MIDLET);
		waitUntil(() -> current() != null);
		ConnectionForm.port = freePort();
		// The source file runs directly on this JVM's java with the password and port; the
		// relative path needs the project root as working directory.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DesktopServer.java", PASSWORD, "" + ConnectionForm.port)
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// stderr is merged above, so error lines land in the queue too; the daemon flag keeps the
		// thread from holding the JVM open.
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					serverLines.add(line);
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// Waits for the startup line so no test connects before the server listens.
		next("desktop");
	}

	static Displayable current() {
		return ActiveViewer.getDisplay().getCurrent();
	}

	static int freePort() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** Fills the form and fires its Connect command, as a user does. */
	static void connect(String host, String password) {
		ActiveViewer.showForm();
		waitUntil(() -> current() instanceof ConnectionForm);
		ConnectionForm form = (ConnectionForm) current();
		form.hostField.setString(host);
		form.passwordField.setString(password);
		serverLines.clear();
		form.commandAction(form.connectCommand, form);
	}

	static ViewerCanvas connectToServer() {
		connect("localhost", PASSWORD);
		return canvas();
	}

	static ViewerCanvas canvas() {
		waitUntil(() -> current() instanceof ViewerCanvas);
		return (ViewerCanvas) current();
	}

	static int pixel(ViewerCanvas canvas, int x, int y) {
		int[] rgb = new int[1];
		canvas.offscreenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	/** The next line the stand-in prints that starts with the prefix; the lines before it are passed over. */
	static String next(String prefix) {
		try {
			// Each poll waits up to ten seconds, so the limit runs from the last line read;
			// skipped lines are consumed.
			for (String line; (line = serverLines.poll(10, TimeUnit.SECONDS)) != null;)
				if (line.startsWith(prefix))
					return line;
		} catch (InterruptedException e) {
		}
		fail("the stand-in printed no line starting with " + prefix);
		return null;
	}

	static void waitUntil(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); pause(20))
			if (System.currentTimeMillis() > end)
				fail("timed out");
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
