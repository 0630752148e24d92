/*
 * Shows the entries of an RMS record store as an implicit list and handles every menu action on it
 * through one command listener. The constructor loads records 2 onward into the list and a
 * parallel entries vector, then closes the store; later writes reopen the store by its saved name
 * each time. Record 1 is kept apart: changing the PIN rewrites it with the timestamp and the new
 * PIN, passed through EvlaRen.xorBytes. Open, edit and new are refused once the stored timestamp
 * is 15 days old unless it is the special value, and all actions run only while Entry.flag is 0.
 */
package evlaren;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class RecordListScreen extends List implements CommandListener {
	private Command openCommand;
	private Command newCommand;
	private Command editCommand;
	private Command deleteCommand;
	private Command changePinCommand;
	private Command lockCommand;
	private Command exitCommand;
	private Command backCommand;
	private Command confirmDeleteCommand;
	private Command confirmCommand;
	private Command cancelCommand;
	static RecordListScreen instance; //Most recently created list screen
	String storeName;
	/**
	 * Holds Entry objects in the same order as the list items, so a list index from
	 * getSelectedIndex also indexes this vector.
	 */
	Vector entries;
	/**
	 * Created only when the change-PIN form is built; the confirm handler reads it and the delete
	 * and cancel handlers set it back to null.
	 */
	TextField passwordField;
	TextField confirmField;
	
	/**
	 * The constructor takes ownership of the store and closes it whether loading succeeds or
	 * fails, so the caller must not use the store afterwards.
	 */
	public RecordListScreen(RecordStore store) {
		super(decodeText(""), List.IMPLICIT);
		
		//Save instance
		instance = this;
		
		//Create command objects
		openCommand = new Command(decodeText(""),
			Command.SCREEN, 1);
		newCommand = new Command(decodeText(""),
			Command.SCREEN, 2);
		editCommand = new Command(decodeText(""),
			Command.SCREEN, 3);
		deleteCommand = new Command(decodeText(""),
			Command.SCREEN, 4);
		changePinCommand = new Command(decodeText(""),
			Command.SCREEN, 5);
		lockCommand = new Command(decodeText(""),
			Command.SCREEN, 6);
		exitCommand = new Command(decodeText(""),
			Command.EXIT, 7);
		backCommand = new Command(decodeText(""),
			Command.BACK, 1);
		confirmDeleteCommand = new Command(decodeText(""),
			Command.OK, 1);
		confirmCommand = new Command(decodeText(""),
			Command.OK, 1);
		cancelCommand = new Command(decodeText(""),
			Command.CANCEL, 2);
		
		//Read entries in record store
		entries = new Vector(10);
		try {
			storeName = store.getName();
			int nextId = store.getNextRecordID();
			// Record 1 holds the timestamp and PIN written by the confirm handler, not an entry.
			// Reading every ID from 2 up to getNextRecordID covers IDs left empty by deletions.
			for (int recordId = 2; recordId < nextId; recordId++) { //Skip record 1
				try {
					byte[] record = store.getRecord(recordId);
					Entry entry = new Entry();
					// Records that fail to deserialize are left out of both the list and the
					// vector, which keeps the two aligned.
					if (entry.deserialize(record)) { //Skip invalid records
						addEntry(entry);
						entry.recordId = recordId;
					}
				} catch (InvalidRecordIDException ire) {}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e1) {}
		}
		
		//Add commands to this List screen
		addCommand(openCommand);
		addCommand(newCommand);
		addCommand(editCommand);
		addCommand(deleteCommand);
		addCommand(changePinCommand);
		addCommand(lockCommand);
		addCommand(exitCommand);
		
		//Set command listener
		setCommandListener(this);
	}
	
	public void addEntry(Entry entry) {
		// append returns the new item's position, which is recorded in the entry before it joins
		// the vector at that same position.
		entry.index = append(entry.values[0], null); //No image
		entries.addElement(entry);
	}
	
	public void commandAction(Command c, Displayable d) {
		//A timestamp of 510 disables the time limit; 1296000000 ms is 15 days
		if (Entry.flag == 0) {
			// SELECT_COMMAND is sent when the user picks an item directly in an IMPLICIT list, so
			// it opens the entry just as the open command does.
			if (c == openCommand || c == SELECT_COMMAND) {
				int index = getSelectedIndex();
				if (index < 0) {
					return;
				}
				Entry entry = (Entry) entries.elementAt(index);
				Form form = new Form(Entry.labels[entry.type][0]);
				form.append(entry.describe());
				form.addCommand(backCommand);
				form.setCommandListener(this);
				if (Entry.flag == 0) {
					// Example: with a timestamp of T, any time at or after T plus 1296000000 ms
					// shows the error alert and returns before the form is displayed.
					if ((EvlaRen.instance.timestamp != 510L) &&
							(System.currentTimeMillis() - EvlaRen.instance.timestamp >= 1296000000L)) {
						EvlaRen.showAlert(new Alert(decodeText(""),
							decodeText(""),
							null, AlertType.ERROR), form);
						return;
					}
					EvlaRen.show(form);
				}
			}
			if (Entry.flag == 0) {
				if (c == editCommand) {
					if ((EvlaRen.instance.timestamp != 510L) &&
							(System.currentTimeMillis() - EvlaRen.instance.timestamp >= 1296000000L)) {
						Alert alert = new Alert(decodeText(""),
							decodeText(""),
							null, AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						EvlaRen.show(alert);
						return;
					}
					
					int index = getSelectedIndex();
					if (index < 0) {
						return;
					}
					// The edit check runs before the selection check, so an expired limit shows
					// its alert even when nothing is selected.
					EvlaRen.show(new EditForm((Entry) entries.elementAt(index)));
				}
			}
			if (Entry.flag == 0) {
				if (c == deleteCommand) {
					int index = getSelectedIndex();
					if (index < 0) {
						return;
					}
					Entry entry = (Entry) entries.elementAt(index);
					Form form = new Form(entry.values[0]);
					form.append(decodeText(""));
					// Deletion waits for confirmDeleteCommand, which acts on whatever item is
					// still selected in the list.
					form.addCommand(confirmDeleteCommand);
					form.addCommand(cancelCommand);
					form.setCommandListener(this);
					EvlaRen.show(form);
				}
			}
			if (Entry.flag == 0) {
				if (c == exitCommand) {
					EvlaRen.exit();
				}
			}
			if (Entry.flag == 0) {
				if (c == lockCommand) {
					EvlaRen.show(EvlaRen.instance.list);
				}
			}
			if (Entry.flag == 0) {
				if (c == newCommand) {
					if (EvlaRen.instance.timestamp != 510L) {
						if (System.currentTimeMillis() - EvlaRen.instance.timestamp >= 1296000000L) {
							Alert alert = new Alert(decodeText(""),
								decodeText(""),
								null, AlertType.ERROR);
							alert.setTimeout(Alert.FOREVER);
							EvlaRen.show(alert);
							return;
						}
						
						//Limit the number of entries while the time limit applies
						if (size() >= 3) {
							Alert alert = new Alert(decodeText(""),
								decodeText(""), null, AlertType.ERROR);
							alert.setTimeout(Alert.FOREVER);
							EvlaRen.show(alert);
							return;
						}
					}
					
					EvlaRen.show(new TopicList());
				}
			}
			if (Entry.flag == 0) {
				if (c == changePinCommand) {
					Form form = new Form(storeName);
					passwordField = new TextField(decodeText(""), null, 16, TextField.NUMERIC | TextField.PASSWORD);
					confirmField = new TextField(decodeText(""), null, 16, TextField.NUMERIC | TextField.PASSWORD);
					form.append(passwordField);
					form.append(confirmField);
					form.addCommand(confirmCommand);
					form.addCommand(cancelCommand);
					form.setCommandListener(this);
					EvlaRen.show(form);
				}
			}
			if (Entry.flag == 0) {
				if (c == confirmCommand) {
					String password = passwordField.getString();
					// A mismatch between the two fields writes nothing and shows an error alert
					// instead.
					if (password.compareTo(confirmField.getString()) == 0) {
						RecordStore store = null;
						try {
							store = RecordStore.openRecordStore(
								storeName, false);
							
							ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
							DataOutputStream dataOut = new DataOutputStream(bytesOut);
							// The record is the timestamp as a long followed by the PIN as UTF, so
							// the trial start carries over unchanged when the PIN changes.
							dataOut.writeLong(EvlaRen.instance.timestamp);
							dataOut.writeUTF(passwordField.getString());
							dataOut.flush();
							byte[] record = bytesOut.toByteArray();
							// The bytes are transformed in place before storing, so record 1 never
							// holds the raw PIN.
							EvlaRen.xorBytes(record);
							store.setRecord(1, record, 0, record.length);
							bytesOut.close();
							dataOut.close();
							
							store.closeRecordStore();
						} catch (Exception e) {
							// If openRecordStore threw, store is still null and the exception from
							// this close call is swallowed.
							try {
								store.closeRecordStore();
							} catch (Exception e1) {}
							EvlaRen.showAlert(new Alert(decodeText(""),
								decodeText(""), null, AlertType.ERROR), this);
							return;
						}
					}
					else {
						EvlaRen.show(new Alert(decodeText(""),
							decodeText(""), null, AlertType.ERROR));
						return;
					}
					
					EvlaRen.show(this);
				}
			}
			if (Entry.flag == 0) {
				if (c == backCommand) {
					EvlaRen.show(this);
				}
			}
			if (Entry.flag == 0) {
				if (c == confirmDeleteCommand) {
					int index = getSelectedIndex();
					if (index < 0) {
						return;
					}
					RecordStore store = null;
					try {
						store = RecordStore.openRecordStore(storeName, false);
						// The entry's stored recordId is used because IDs skipped on load mean a
						// list position can differ from its record ID.
						store.deleteRecord(((Entry) entries.elementAt(index)).recordId);
						store.closeRecordStore();
						// The list item and the vector element are removed only after the store
						// delete succeeds, and at the same index, so the two stay aligned.
						delete(index);
						entries.removeElementAt(index);
					} catch (Exception e) {
						try {
							store.closeRecordStore();
						} catch (Exception e1) {}
						EvlaRen.showAlert(new Alert(decodeText(""),
							decodeText(""), null, AlertType.ERROR), this);
						return;
					}
					
					EvlaRen.show(this);
					confirmField = null;
					passwordField = null;
				}
			}
			if (c == cancelCommand) {
				EvlaRen.show(this);
				confirmField = null;
				passwordField = null;
			}
		}
	}
	
	//XOR-decode an embedded string with a rolling 5-value key
	private static String decodeText(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		while (i < length) {
			int key;
			// The key depends only on the character's position modulo 5; for example, position 7
			// gives 7 % 5 = 2, so that character is XORed with 21.
			switch (i % 5) {
				case 0:
					key = 127;
					break;
				case 1:
					key = 83;
					break;
				case 2:
					key = 21;
					break;
				case 3:
					key = 116;
					break;
				default:
					key = 42;
					break;
			}
			// XOR with the same key is its own inverse, so running a string through this method
			// twice gives back the original.
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}
}
