/*
 * Serves as the MIDlet entry point and a singleton reachable through the static instance. startApp
 * records the current time and lets TimestampStore lower it to any earlier saved value. It then
 * builds RecordStoreList from the existing store names, or shows HelpForm when there are none. The
 * static helpers switch screens, and xorBytes is the mask shared by every stored record.
 * destroyApp saves the timestamp.
 */
package evlaren;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class EvlaRen extends MIDlet {
	static final String EMPTY = "";

	/**
	 * Set by the constructor and cleared by exit; every static helper dereferences it, so calling
	 * one after exit throws.
	 */
	static EvlaRen instance;

	Display display;
	boolean firstRun;
	RecordStoreList list;

	TimestampStore store = new TimestampStore ();
	/**
	 * Holds the earliest known start time, which AddForm writes into each new store.
	 */
	long timestamp;

	public static boolean migrated;

	public EvlaRen () {
		instance = this;
	}

	public void startApp () {
		int flag = Entry.flag;
		// Must be set before loadTimestamp, which compares against it.
		timestamp = System.currentTimeMillis ();
		display = Display.getDisplay (this);
		store.loadTimestamp ();
		String[] storeNames = RecordStore.listRecordStores ();

		// MIDP's listRecordStores returns null when the suite has no stores yet, which marks the
		// first run.
		if ((flag == 0) && (storeNames == null)) {
			firstRun = true;
			list = new RecordStoreList ();
			show (new HelpForm ());
		} else {
			if (flag == 0) {
				firstRun = false;

				list = new RecordStoreList ();
			}

			// with the flag set, the first name is taken before any bounds check
			int i = 0;
			boolean checkBounds = flag == 0;

			while (true) {
				if (checkBounds && (i >= storeNames.length)) {
					if (flag == 0) {
						show (list);
						break;
					}
					list.addItem (storeNames[i]);
				} else if (storeNames[i].compareTo (decodeString ("")) != 0) {
					list.addItem (storeNames[i]);
				}
				i++;
				checkBounds = true;
			}
		}

		if (migrated) {
			flag++;
			Entry.flag = flag;
		}
	}

	public void pauseApp () {
	}

	public void destroyApp (boolean unconditional) {
		store.saveTimestamp ();
	}

	public static void exit () {
		// destroyApp runs first, so the timestamp is saved before the MIDlet is destroyed.
		instance.destroyApp (true);
		instance.notifyDestroyed ();

		instance = null;
	}

	public static void show (Displayable screen) {
		instance.display.setCurrent (screen);
	}

	/**
	 * Per MIDP, the screen is shown once the alert is dismissed.
	 */
	public static void showAlert (Alert alert, Displayable screen) {
		instance.display.setCurrent (alert, screen);
	}

	public static void ensureRecordStore () {
		try {
			// Creates the store if absent and closes it at once; any error is ignored.
			RecordStore.openRecordStore (decodeString (""), true).closeRecordStore ();
		} catch (Exception e) {
		}
	}

	// masks each byte with its one-based position; applying it twice restores the data
	public static void xorBytes (byte[] bytes) {
		// Because + binds tighter than ^, each byte is XORed with i+1, so a 0x00 at index 2
		// becomes 0x03. At index 255 the key is 256, whose low byte is zero, so that byte is left
		// as it was.
		for (int i = bytes.length - 1; i >= 0; i--)
			bytes[i] = (byte) (bytes[i] ^ i + 1);
	}

	// strings are stored XOR-masked with a five-character key
	private static String decodeString (String src) {
		char[] buf = src.toCharArray ();

		int i = 0;
		while (i < buf.length) {
			char key;
			switch (i % 5) {
				case 0:
					key = '7';
					break;
				case 1:
					key = '6';
					break;
				case 2:
					key = 'x';
					break;
				case 3:
					key = '\016';
					break;
				default:
					key = '+';
			}

			buf[i] = (char) (buf[i] ^ key);
			i++;
		}

		return new String (buf);
	}
}
