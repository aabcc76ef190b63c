/*
 * Talks to the viewer server by repeated HTTP POSTs: each request carries the password, the screen
 * area wanted and every queued input event, and each response returns framebuffer rectangles that
 * are drawn on the ViewerCanvas. run loops until stop clears running, which is checked only
 * between requests. Key and pointer calls from other threads just add to pendingEvents, and
 * encodeRequest drains that queue under the same lock. A wrong password, an unexpected status, a
 * non-matching server or repeated IO failures show an error through ActiveViewer and end the loop.
 */
package com.mibetix.activeviewerpi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class RfbClient implements Runnable {	
	private String host;	// The server where we have to connect to.
	private int port;	// Port of the server.
	private String password;	// Password for login
	private ViewerCanvas screen = null; // The GUI to paint stuff upon.
	private String url = null;
	public static RfbClient instance = null;
	public int width, height; // Dimension of the server's screen
	/**
	 * Area sent with each request; it starts as 0, 0 and the width and height given to the
	 * constructor, and sendUpdateRequest changes it.
	 */
	private int x, y, w, h;
		
	public Vector pendingEvents;

	/**
	 * encodeRequest sends this as 1 and then clears it, so only the first request and those after
	 * a sendUpdateRequest that sets it carry 1.
	 */
	private boolean incremental = true; // Flag. Are we doing a complete or an incremental update?
	public boolean running = true;

	public RfbClient(ViewerCanvas screen, String host, int port, String password, int width, int height) {
		this.screen = screen;
		this.host = host;
		this.port = port;
		this.password = password;
		this.w = width;
		this.h = height;
		this.url = "http://" + host + ":" + port + "/"; 
		pendingEvents = new Vector();
		instance = this;
	}

	public void run() {
		running = true;
		int retries = 0;
		while (running) {
			HttpConnection httpConnection = null;
			OutputStream outputStream = null;
			DataInputStream inputStream = null;
			try {
				httpConnection = (HttpConnection) Connector.open(url);
				httpConnection.setRequestMethod(HttpConnection.POST);
				httpConnection.setRequestProperty("Connection", "close");
				// Get the ouputstream to write some data in the request.
				outputStream = httpConnection.openOutputStream();
				byte[] data = encodeRequest();
				// The request length goes out as a single byte, since OutputStream.write(int)
				// keeps only the low 8 bits.
				outputStream.write(data.length);
				outputStream.write(data);
				outputStream.flush();
				int currentByte = 0;
				inputStream = httpConnection.openDataInputStream();			
				byte[] firstFour = new byte[4];
				for (int i = 0; i < 4; i++) {
					currentByte = inputStream.read();
					if (currentByte < 0) {
						break;
					}
					firstFour[i] = (byte) currentByte;
				}
				// If the stream ends before four bytes arrive, the rest of firstFour stays zero,
				// so a short reply also takes the wrong-server branch.
				if (firstFour[0] == 'A' && firstFour[1] == 'V' && firstFour[2] == 'P' && firstFour[3] == 'I') {
					int status = inputStream.read();
					if (status == 0) {
						// Login ok.
						int fbWidth1 = inputStream.read();
						int fbWidth2 = inputStream.read();
						int fbHeight1 = inputStream.read();
						int fbHeight2 = inputStream.read();
						// Set framebuffer geometry.
						width = fbWidth1 * 256 + fbWidth2;
						height = fbHeight1 * 256 + fbHeight2;
						int rectX1;
						// Begin update parsing.														
						while ((rectX1 = inputStream.read()) != -1) {
							int rectX2 = inputStream.read();
							int rectY1 = inputStream.read();
							int rectY2 = inputStream.read();
							int rectX = rectX1 * 256 + rectX2;
							int rectY = rectY1 * 256 + rectY2;
							byte[] compressedData = new byte[inputStream.readUnsignedShort()];
							inputStream.readFully(compressedData);
							// here we have everything for our rectangle
							screen.drawScreenUpdate(rectX, rectY, compressedData);							
						}						
						inputStream.close();
						outputStream.close();
						httpConnection.close();											
						// A successful exchange resets the failure count, so only consecutive
						// failures end the session.
						retries = 0;
						// Free memory
						System.gc();
					} else if (status == 1) {
						// Wrong password.
						ActiveViewer.showError("Wrong password!", "Wrong password!");
						inputStream.close();
						outputStream.close();
						httpConnection.close();
						return;
					} else {
						// Unknown login status.
						ActiveViewer.showError("Unknown status!", "Unknwon status code " + status + "!");
						inputStream.close();
						outputStream.close();
						httpConnection.close();
						return;
					}
				} else {
					ActiveViewer.showError("Wrong server!", "Not an ActiveViewerPI Server!");
					inputStream.close();
					outputStream.close();
					httpConnection.close();
					return;
				}
			} catch (IOException exception) {
				try {
					if (inputStream != null) inputStream.close();
					if (outputStream != null) outputStream.close();
					if (httpConnection != null) httpConnection.close();
				} catch (IOException e) {
				}
				// retries reaches 3 after three failures in a row, and the fourth consecutive
				// failure shows the error and stops the loop.
				if (retries < 3) {
					retries++;
				} else {
					ActiveViewer.showError("3 Exceptions in a row!", "Last exception " + exception.toString());
					return;
				}
			}
		}
	}
	
	public void stop() {
		running = false;
	}

	/**
	 * Nothing is sent here: the event waits in pendingEvents until the next request, so input
	 * reaches the server at polling speed.
	 */
	public synchronized void sendKeyEvent(int keysym, boolean down) throws IOException {
		System.out.println("RFB write key event keysym=" + keysym + ", down=" + down);
		pendingEvents.addElement(new KeyMessage(keysym, down));
	}

	public synchronized void sendPointerEvent(int pointerX, int pointerY, int buttons) throws IOException {		
		System.out.println("RFB write pointer event with x=" + pointerX + ", y=" + pointerY + ", type=" + buttons);
		pendingEvents.addElement(new PointerEvent(pointerX, pointerY, buttons));
	}

	/**
	 * Synchronized with the event methods, so an event queued while encoding cannot be cleared by
	 * removeAllElements without having been written.
	 */
	public synchronized byte[] encodeRequest() {
		try {			
			ByteArrayOutputStream byteOs = new ByteArrayOutputStream();			
			// Write the password		
			byteOs.write(password.getBytes().length);
			byteOs.write(password.getBytes());
			// Two bytes for X offset
			byteOs.write(x / 256);
			byteOs.write(x % 256);
			// Two bytes for Y offset
			byteOs.write(y / 256);
			byteOs.write(y % 256);
			// Two bytes for width
			byteOs.write(w / 256);
			byteOs.write(w % 256);
			// Two bytes for height
			byteOs.write(h / 256);
			byteOs.write(h % 256);
			// Write incrementaly yes or no?
			byteOs.write(incremental ? 1 : 0);
			incremental = false;
			// Write out a numer of pending events and empty the vector.
			byteOs.write(pendingEvents.size());
			for (int i = 0; i < pendingEvents.size(); i++) {
				byteOs.write(((Encodable)pendingEvents.elementAt(i)).encode());
			}
			byteOs.flush();			
			pendingEvents.removeAllElements();
			return byteOs.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Store the area to request with the next update.
	public synchronized void sendUpdateRequest(int x, int y, int w, int h, boolean incremental) throws IOException {
		System.out.println("RFB update request x=" + x + ", y=" + y + ", w=" + w + ", h=" + h + ", incremental=" + incremental);
		this.incremental = incremental;
		// A change of area forces the flag true whatever the caller passed, and the new area is
		// stored for the next request.
		if (this.x != x || this.y != y || this.w != w || this.h != h) {
			this.incremental = true;
		}
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
