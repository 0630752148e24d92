/*
 * Shows one Entry as a column of text fields captioned from its type's row in Entry.labels and
 * writes edits back to storage. Save copies the field text into the entry, serializes it, and
 * either rewrites the entry's existing record or adds a new one in the store named by
 * RecordListScreen.instance.storeName. It then updates that screen's rows. Failures show an alert
 * over that screen, and RecordListScreen.instance must be set before a command arrives.
 */
package evlaren;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class EditForm extends Form implements CommandListener {
	private Command saveCommand = new Command (decodeString (""), Command.OK, 1);
	private Command cancelCommand = new Command (decodeString (""), Command.CANCEL, 2);

	Entry entry;

	TextField[] fields;

	public EditForm (Entry entry) {
		// The first label of the type's row becomes the form title.
		super (Entry.labels[entry.type][0]);

		this.entry = entry;

		String[] labels = Entry.labels[this.entry.type];

		// Field 0 gets its own caption, fields 1 to labels.length-1 use the type's labels, and one
		// more unlabelled field follows. For a row of 5 labels that is fields 0 to 5, so values
		// needs at least labels.length+1 elements, as Entry.fieldCount gives.
		this.fields = new TextField[this.entry.values.length];

		this.fields[0] = new TextField (decodeString (""), this.entry.values[0], 32, TextField.ANY);
		append (this.fields[0]);

		int i = 1;
		while (i < labels.length) {
			this.fields[i] = new TextField (labels[i], this.entry.values[i], 60, TextField.ANY);
			append (this.fields[i]);
			i++;
		}

		// After the loop i equals labels.length, which indexes the trailing value.
		this.fields[i] = new TextField (decodeString (""), this.entry.values[i], 80, TextField.ANY);
		append (this.fields[i]);

		addCommand (this.saveCommand);
		addCommand (this.cancelCommand);

		setCommandListener (this);
	}

	public void commandAction (Command command, Displayable displayable) {
		int flag = Entry.flag;
		// with the flag set, the save command only returns to the list
		Command expectedCommand = this.saveCommand;

		if (flag == 0) {
			if (command == expectedCommand) {
				// The entry's values are overwritten before saving, so they keep the edits even if
				// the write below fails.
				for (int i = 0; i < this.fields.length; i++) {
					this.entry.values[i] = this.fields[i].getString ();
				}

				byte[] bytes = this.entry.serialize ();
				// serialize returns null when writing fails.
				if (bytes == null) {
					EvlaRen.showAlert (new Alert (decodeString (""), decodeString (""), null, AlertType.ERROR), RecordListScreen.instance);
					return;
				}

				RecordStore recordStore = null;
				try {
					// With false the store must already exist; otherwise openRecordStore throws
					// and the catch shows an alert.
					recordStore = RecordStore.openRecordStore (RecordListScreen.instance.storeName, false);
					// RMS record ids start at 1, so an id of 0 marks an entry that has never been
					// stored.
					if (this.entry.recordId > 0) {
						recordStore.setRecord (this.entry.recordId, bytes, 0, bytes.length);
						recordStore.closeRecordStore ();

						// The row at the entry's position in entries is replaced with one showing
						// the new first value.
						this.entry.index = RecordListScreen.instance.entries.indexOf (this.entry);
						RecordListScreen.instance.delete (this.entry.index);
						RecordListScreen.instance.insert (this.entry.index, this.entry.values[0], null);
						EvlaRen.show (RecordListScreen.instance);
						return;
					}

					// The new id is kept, so a later save of this entry takes the update branch.
					this.entry.recordId = recordStore.addRecord (bytes, 0, bytes.length);
					recordStore.closeRecordStore ();

					RecordListScreen.instance.addEntry (this.entry);
					EvlaRen.show (RecordListScreen.instance);
				} catch (Exception e) {
					try {
						recordStore.closeRecordStore ();
					} catch (Exception e1) {
					}
					EvlaRen.showAlert (new Alert (decodeString (""), decodeString (""), null, AlertType.ERROR), RecordListScreen.instance);
				}
				return;
			}
			expectedCommand = this.cancelCommand;
		}

		if (command == expectedCommand) {
			EvlaRen.show (RecordListScreen.instance);
		}
	}

	// strings are stored XOR-masked with a five-character key
	private static String decodeString (String src) {
		char[] buf = src.toCharArray ();

		int i = 0;
		while (i < buf.length) {
			char key;
			switch (i % 5) {
				case 0:
					key = '<';
					break;
				case 1:
					key = 6;
					break;
				case 2:
					key = '\f';
					break;
				case 3:
					key = 'l';
					break;
				default:
					key = 'Q';
			}

			buf[i] = (char) (buf[i] ^ key);
			i++;
		}

		return new String (buf);
	}
}
