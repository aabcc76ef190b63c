/*
 * Collects a host name and password, restoring the last values saved in the "ActiveViewerPI"
 * record store and saving them again when Connect is chosen. It then starts a ViewerCanvas session
 * to that host on the fixed port. Exit ends the MIDlet through ActiveViewer.
 */
package com.mibetix.activeviewerpi;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ConnectionForm extends Form implements CommandListener {
	TextField hostField = new TextField("", "", 1, TextField.NUMERIC);
	TextField passwordField = new TextField("", "", 1, TextField.NUMERIC);
	Command connectCommand = new Command("Connect", Command.OK, 1);
	Command exitCommand = new Command("Exit", Command.EXIT, 1);
	RecordStore recordStore = null;
	
	String host = "";
	String password = "";
	public static int port = 8314;	
	
	public ConnectionForm() {
		super("Connection Information");
		setCommandListener(this);
		try {
			recordStore = RecordStore.openRecordStore("ActiveViewerPI", true);
			// Saved values are loaded only when exactly two records exist: record 1 holds the host
			// and record 2 the password. Any other count leaves both fields empty.
			if (recordStore.getNumRecords() == 2) {
				byte[] rec = recordStore.getRecord(1);
				if (rec != null) {
					host = new String(rec);
				}
				rec = recordStore.getRecord(2);
				if (rec != null) {
					password = new String(rec);
				}
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}		
		hostField.setLabel("Hostname");
		// Constraints and the 30-character limit are set before setString because the fields were
		// created numeric with a maximum size of 1, which would reject a longer stored value.
		hostField.setConstraints(TextField.ANY);
		hostField.setMaxSize(30);
		hostField.setString(host);
		passwordField.setLabel("Password");
		passwordField.setConstraints(TextField.PASSWORD);
		passwordField.setMaxSize(30);
		passwordField.setString(password);
		this.append(hostField);
		this.append(passwordField);
		this.addCommand(connectCommand);
		this.addCommand(exitCommand);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Commands are told apart by their label text, so renaming a Command also requires
		// changing these comparisons.
		if (command.getLabel().equals("Connect")) {
			host = hostField.getString();
			password = passwordField.getString();
			try {
				int n = recordStore.getNumRecords();
				// Record IDs in a new store start at 1, so adding empty records until there are
				// two gives setRecord the IDs 1 and 2. With one existing record, only one more is
				// added.
				if (n < 2) {
					for (int i = n; i < 2; i++) {
						recordStore.addRecord(null, 0, 0);
					}
				}
				recordStore.setRecord(1, host.getBytes(), 0, host.length());
				recordStore.setRecord(2, password.getBytes(), 0, password.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failure to save is only printed, so the session still starts with the values that
			// were entered.
			try {
				ViewerCanvas viewer = new ViewerCanvas(host, port, password);
				viewer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		} else if (command.getLabel().equals("Exit")) {
			ActiveViewer.exit();
		}
	}
}
