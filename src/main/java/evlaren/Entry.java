/*
 * Holds one stored item: a type index into labels, its string values, its record id and its row
 * position. serialize and deserialize convert it to and from the masked record layout, an int type
 * followed by one writeUTF string per value. describe turns the values into labelled text lines.
 * The static flag is shared with the form and MIDlet classes, which read it at the start of their
 * command and loading methods.
 */
package evlaren;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Entry {
	  /**
	   * Has one row per type, 15 in all, with 2 to 11 strings each. Element 0 is EditForm's title,
	   * and the later elements caption fields 1 onward.
	   */
	  public static final String[][] labels = {
        {decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),},
        {decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),},
        {decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),},
        {decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),},
        {decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),},
        {decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),},
        {decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),},
        {decodeString(""),decodeString(""),decodeString(""),decodeString(""),},
        {decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),},
        {decodeString(""), decodeString(""),},
        {decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),},
        {decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),},
        {decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),},
        {decodeString(""),decodeString(""),decodeString(""),},
        {decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),},
       };

    /**
     * Index of a row in labels, so it must be 0 to 14.
     */
    public int type;

    public String[] values;

    /**
     * 0 until EditForm stores the entry and keeps the id returned by addRecord.
     */
    public int recordId;

    /**
     * Set by EditForm from the entry's position in the list screen's entries before replacing that
     * row.
     */
    public int index;

    // non-zero switches several methods to an alternate control flow
    static int flag;

	/**
	 * Writes the int type, then each value with writeUTF, then masks the bytes. For type 1 with
	 * values "a" and "" that gives 4 + 3 + 2 = 9 bytes. It returns null if any write fails.
	 */
	public byte[] serialize () {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream ();
		DataOutputStream dataOutputStream = new DataOutputStream (byteArrayOutputStream);
		byte[] bytes = null;
		try {
			dataOutputStream.writeInt (type);
			for (int i = 0; i < values.length; i++) {
				dataOutputStream.writeUTF (values[i]);
			}
			dataOutputStream.flush ();

			bytes = byteArrayOutputStream.toByteArray ();
			EvlaRen.xorBytes (bytes);
			dataOutputStream.close ();
			byteArrayOutputStream.close ();
		} catch (Exception e) {
			bytes = null;
		}
		return bytes;
	}

	public boolean deserialize (byte[] bytes) {
		// Unmasks the caller's array in place, so the array is changed afterwards.
		// ByteArrayInputStream reads that same array, so unmasking after creating the stream still
		// works. Any read error, a truncated record, or a type outside labels makes it return
		// false.
		int flag = Entry.flag;
		ByteArrayInputStream bais = new ByteArrayInputStream (bytes);
		DataInputStream dis = new DataInputStream (bais);
		EvlaRen.xorBytes (bytes);
		try {
			type = dis.readInt ();
			// With the flag zero, exactly fieldCount(type) strings are read, and any bytes after
			// them are ignored.
			values = new String[fieldCount (type)];
			int i = 0;
			boolean checkBounds = flag == 0;
			while (true) {
				if (checkBounds && (i >= values.length)) {
					dis.close ();
					bais.close ();
					if (flag == 0) {
						return true;
					}
				} else {
					values[i] = dis.readUTF ();
				}
				i++;
				checkBounds = true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * One more than the label count, for the unlabelled trailing value; a row of 5 labels gives 6
	 * values.
	 */
	public static int fieldCount (int type) {
		return labels[type].length + 1;
	}

	public String describe () {
		int flag = Entry.flag;
		String str = "";
		// Starts at 1 because value 0 is the text of the entry's list row, not part of the
		// description.
		int i = 1;
		boolean checkBounds = flag == 0;
		while (true) {
			if (checkBounds && (i >= labels[type].length)) {
				// the last value has no label of its own
				String last = values[i];
				if (flag != 0) {
					return last;
				}
				if (last.length () > 0) {
					str = str + decodeString ("") + values[i] + "\n";
				}
				return str;
			}

			String value = values[i];
			// Empty values are skipped, so an entry whose values after index 0 are all empty
			// describes as "".
			if ((flag == 0) && (value.length () > 0)) {
				str = str + labels[type][i] + decodeString ("") + values[i] + "\n";
			}
			i++;
			checkBounds = true;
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
					key = 'X';
					break;
				case 1:
					key = 'z';
					break;
				case 2:
					key = '\t';
					break;
				case 3:
					key = '\016';
					break;
				default:
					key = '2';
			}

			buf[i] = (char) (buf[i] ^ key);
			i++;
		}

		return new String (buf);
	}

}
