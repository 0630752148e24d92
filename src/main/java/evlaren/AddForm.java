/*
 * Creates a new named record store from a name and a numeric password entered twice. On save, the
 * name is checked against every item in the shared list, a store of that name is created holding
 * one masked record, and the name is added to the list. Errors raise an alert, and the other paths
 * lead back to the list. It needs EvlaRen.instance and its list to exist before any command
 * arrives.
 */
package evlaren;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class AddForm extends Form implements CommandListener {
	/**
	 * In MIDP a lower priority number ranks higher, so where the device orders commands by
	 * priority, save comes before cancel.
	 */
	private Command saveCommand = new Command (decodeString (""), Command.OK, 1);
	private Command cancelCommand = new Command (decodeString (""), Command.CANCEL, 2);

	/**
	 * The entered text becomes both the list item and the record store name.
	 */
	TextField nameField = new TextField (decodeString (""), null, 16, TextField.ANY);
	/**
	 * The NUMERIC and PASSWORD constraints restrict both password fields to digits and mask them
	 * on screen, up to 16 characters each.
	 */
	TextField passwordField = new TextField (decodeString (""), null, 16, TextField.NUMERIC | TextField.PASSWORD);
	TextField confirmPasswordField = new TextField (decodeString (""), null, 16, TextField.NUMERIC | TextField.PASSWORD);

	public AddForm () {
		super (decodeString (""));

		append (this.nameField);
		append (this.passwordField);
		append (this.confirmPasswordField);
		addCommand (this.saveCommand);
		addCommand (this.cancelCommand);
		setCommandListener (this);
	}

	public void commandAction (Command command, Displayable displayable) {
		int flag = Entry.flag;
		// with the flag set, the save command only returns to the list
		Command expectedCommand = this.saveCommand;

		// Validation and storage run only while the flag is zero; otherwise expectedCommand stays
		// save and falls through to showing the list.
		if (flag == 0) {
			if (command == expectedCommand) {
				if (this.nameField.getString ().length () == 0) {
					EvlaRen.show (new Alert (decodeString (""), decodeString (""), null, AlertType.ERROR));
					return;
				}

				// An exact string comparison, so an empty password with an empty confirmation is
				// accepted.
				if (this.passwordField.getString ().compareTo (this.confirmPasswordField.getString ()) != 0) {
					EvlaRen.show (new Alert (decodeString (""), decodeString (""), null, AlertType.ERROR));
					return;
				}
				String name = this.nameField.getString ();

				// The list is checked first because openRecordStore with true would silently
				// reopen an existing store of the same name rather than fail.
				for (int i = EvlaRen.instance.list.size () - 1; i >= 0; i--) {
					if (EvlaRen.instance.list.getString (i).compareTo (name) == 0) {
						EvlaRen.show (new Alert (decodeString (""), decodeString (""), null, AlertType.ERROR));
						return;
					}
				}

				RecordStore recordStore = null;
				try {
					recordStore = RecordStore.openRecordStore (this.nameField.getString (), true);

					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream ();
					DataOutputStream dataOutputStream = new DataOutputStream (byteArrayOutputStream);
					// Record layout is an 8-byte timestamp followed by writeUTF's 2-byte length
					// and the password bytes, so "1234" gives 14 bytes.
					dataOutputStream.writeLong (EvlaRen.instance.timestamp);
					dataOutputStream.writeUTF (this.passwordField.getString ());
					dataOutputStream.flush ();

					byte[] bytes = byteArrayOutputStream.toByteArray ();
					// Masked in place before storing, so a reader must apply xorBytes again before
					// parsing.
					EvlaRen.xorBytes (bytes);

					recordStore.addRecord (bytes, 0, bytes.length);
					byteArrayOutputStream.close ();
					dataOutputStream.close ();
					recordStore.closeRecordStore ();

					// The item is added only after the record was written and the store closed, so
					// a failure leaves the list unchanged.
					EvlaRen.instance.list.addItem (this.nameField.getString ());
					EvlaRen.show (EvlaRen.instance.list);
				} catch (Exception e) {
					try {
						// If opening failed, recordStore is still null and this call throws; the
						// inner catch swallows that so the alert is still shown.
						recordStore.closeRecordStore ();
					} catch (Exception e1) {
					}
					EvlaRen.show (new Alert (decodeString (""), decodeString (""), null, AlertType.ERROR));
				}
				return;
			}
			// With the flag zero, any command that is not save is matched against cancel instead.
			expectedCommand = this.cancelCommand;
		}

		if (command == expectedCommand) {
			EvlaRen.show (EvlaRen.instance.list);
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
					key = '$';
					break;
				case 1:
					key = '*';
					break;
				case 2:
					key = '\002';
					break;
				case 3:
					key = 'O';
					break;
				default:
					key = '7';
			}

			buf[i] = (char) (buf[i] ^ key);
			i++;
		}

		return new String (buf);
	}
}
