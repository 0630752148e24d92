/*
 * Keeps one long, masked with xorBytes, as record 1 of a dedicated store. loadTimestamp lowers
 * EvlaRen.instance.timestamp to the saved value when the saved one is older, and saveTimestamp
 * writes the current value back. Every exception is swallowed. On the first run, when nothing is
 * saved, the timestamp simply stays at the current time.
 */
package evlaren;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class TimestampStore {

	void loadTimestamp () {
		try {
			// With false nothing is created on load; if the store is missing, an exception ends
			// the method silently.
			RecordStore recordStore = RecordStore.openRecordStore (decodeString (""), false);

			byte[] bytes = recordStore.getRecord (1);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream (bytes);
			DataInputStream dataInputStream = new DataInputStream (byteArrayInputStream);

			EvlaRen.xorBytes (bytes);

			long savedTimestamp = dataInputStream.readLong ();

			// Only an older saved value replaces the current one, so the timestamp keeps the
			// earliest start across runs.
			if (EvlaRen.instance.timestamp > savedTimestamp) {
				EvlaRen.instance.timestamp = savedTimestamp;
			}

			dataInputStream.close ();
			byteArrayInputStream.close ();
			recordStore.closeRecordStore ();
		} catch (Exception e) {
		}
	}

	void saveTimestamp () {
		try {
			RecordStore recordStore = RecordStore.openRecordStore (decodeString (""), true);

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream ();
			DataOutputStream dataOutputStream = new DataOutputStream (byteArrayOutputStream);
			dataOutputStream.writeLong (EvlaRen.instance.timestamp);
			dataOutputStream.flush ();

			byte[] bytes = byteArrayOutputStream.toByteArray ();
			EvlaRen.xorBytes (bytes);
			try {
				// setRecord fails while record 1 does not exist yet, as in a store just created.
				// addRecord then writes it, becoming id 1 in an empty store.
				recordStore.setRecord (1, bytes, 0, bytes.length);
			} catch (Exception e) {
				try {
					recordStore.addRecord (bytes, 0, bytes.length);
				} catch (Exception e1) {
				}
			}
			byteArrayOutputStream.close ();
			dataOutputStream.close ();
			recordStore.closeRecordStore ();
		} catch (Exception e) {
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
					key = 'f';
					break;
				case 1:
					key = ';';
					break;
				case 2:
					key = '\r';
					break;
				case 3:
					key = '\035';
					break;
				default:
					key = 'm';
			}

			buf[i] = (char) (buf[i] ^ key);
			i++;
		}

		return new String (buf);
	}

}
