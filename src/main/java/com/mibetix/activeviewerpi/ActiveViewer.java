/*
 * Starts the application on a ConnectionForm and keeps the running MIDlet in a static field, so
 * any class can switch screens, show an error alert or exit through the static helpers. Those
 * helpers rely on the constructor having set that field.
 */
package com.mibetix.activeviewerpi;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ActiveViewer extends MIDlet {	
	private static ActiveViewer instance;
	
	private ConnectionForm form = null;	
	
	public ActiveViewer() {
		super();
		instance = this;		
		form = new ConnectionForm();
	}
	
	public void startApp() {	
		Display.getDisplay(this).setCurrent(form);
	}

	public static Display getDisplay() {
		return Display.getDisplay(instance);
	}
	
	public static void show(Displayable d) {
		getDisplay().setCurrent(d);
	}
	
	public static void showForm() {
		getDisplay().setCurrent(instance.form);
	}
	
	public static void showError(String title, String message) {
		Alert alert = new Alert(title, message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		// Once the alert is dismissed, the display returns to the connection form rather than to
		// the screen that was showing.
		getDisplay().setCurrent(alert, instance.form);
	}
	
	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}
	
	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
    }
}
