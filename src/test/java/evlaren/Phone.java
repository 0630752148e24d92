package evlaren;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// drives the MIDlet in MicroEmulator's Headless mode as a user does: soft keys, fields and the list
class Phone {
	static final long DAY = 24L * 60 * 60 * 1000;

	// a new emulator, its record stores empty, and the MIDlet started in it; an earlier one exits first
	static Displayable start () {
		if (EvlaRen.instance != null)
			EvlaRen.exit ();
		System.setProperty ("java.awt.headless", "true");
		Headless.main (new String[] {"--appclassloader", "system", "evlaren.EvlaRen"});
		return settle (null);
	}

	// the MIDlet started again in the same emulator, its record stores kept
	static Displayable restart () {
		((Common) MIDletBridge.getMicroEmulator ()).initMIDlet (true);
		return settle (null);
	}

	static Displayable screen () {
		return EvlaRen.instance.display.getCurrent ();
	}

	// presses the command that owner keeps in the field, on the current screen, as its soft key does
	static Displayable press (Object owner, String field) throws Exception {
		Class type = owner.getClass ();
		while (true) {
			try {
				Field f = type.getDeclaredField (field);
				f.setAccessible (true);
				return press ((Command) f.get (owner));
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass ();
			}
		}
	}

	static Displayable press (Command command) {
		Displayable before = screen ();
		MIDletBridge.getMIDletAccess ().getDisplayAccess ().commandAction (command, before);
		return settle (before);
	}

	// the command of that type that the current screen shows
	static Command command (int type) throws Exception {
		Method m = Displayable.class.getDeclaredMethod ("getCommands");
		m.setAccessible (true);
		Vector commands = (Vector) m.invoke (screen ());
		for (int i = 0; i < commands.size (); i++)
			if (((Command) commands.elementAt (i)).getCommandType () == type)
				return (Command) commands.elementAt (i);
		throw new AssertionError ("no command of type " + type);
	}

	// types text into the current form's item
	static void type (int item, String text) {
		((TextField) ((Form) screen ()).get (item)).setString (text);
	}

	// an error alert is shown; dismissing it goes back to the screen under it
	static Displayable error () {
		assertTrue ("an alert is shown", screen () instanceof Alert);
		assertEquals (AlertType.ERROR, ((Alert) screen ()).getType ());
		return press (Alert.DISMISS_COMMAND);
	}

	// from the first start, through the guide, a wallet made; its list shown
	static RecordStoreList firstWallet (String name, String pin) throws Exception {
		HelpForm guide = (HelpForm) start ();
		press (guide, "detailCommand");
		press (guide, "homeCommand");
		press (guide, "detailCommand");
		return (RecordStoreList) save (name, pin, pin);
	}

	// a wallet made from the wallet list
	static RecordStoreList wallet (String name, String pin) throws Exception {
		press (EvlaRen.instance.list, "cmdNew");
		return (RecordStoreList) save (name, pin, pin);
	}

	static Displayable save (String name, String pin, String confirmation) throws Exception {
		type (0, name);
		type (1, pin);
		type (2, confirmation);
		return press (screen (), "saveCommand");
	}

	// the wallet at index opened from the wallet list, with its PIN where it has one
	static RecordListScreen open (int index, String pin) throws Exception {
		EvlaRen.instance.list.setSelectedIndex (index, true);
		Displayable shown = press (EvlaRen.instance.list, "cmdOpen");
		if (pin == null)
			return (RecordListScreen) shown;
		type (0, pin);
		return (RecordListScreen) press (EvlaRen.instance.list, "cmdUnlock");
	}

	// an entry of the first topic added to the open wallet, its title and first field typed
	static RecordListScreen entry (String title, String field) throws Exception {
		TopicList topics = (TopicList) press (RecordListScreen.instance, "newCommand");
		topics.setSelectedIndex (0, true);
		press (List.SELECT_COMMAND);
		type (0, title);
		type (1, field);
		return (RecordListScreen) press (screen (), "saveCommand");
	}

	// the header record of a wallet: trial start and PIN, unmasked
	static DataInputStream header (String wallet) throws Exception {
		RecordStore store = RecordStore.openRecordStore (wallet, false);
		byte[] bytes = store.getRecord (1);
		store.closeRecordStore ();
		EvlaRen.xorBytes (bytes);
		return new DataInputStream (new ByteArrayInputStream (bytes));
	}

	// waits for the queued screen change away from before
	static Displayable settle (Displayable before) {
		for (int i = 0; i < 500; i++) {
			if (EvlaRen.instance == null)
				return null;
			if (screen () != null && screen () != before)
				return screen ();
			try {
				Thread.sleep (10);
			} catch (InterruptedException e) {
			}
		}
		return screen ();
	}
}
