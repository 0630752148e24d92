/*
 * Tests for the wallet list, the first-start guide and the forms the list opens: add, open with
 * PIN, delete, about and register. Each wallet is a record store, and one more store that is not
 * listed holds settings. The timestamp field on the MIDlet holds the trial start; it is written to
 * each wallet's header and also saved on exit.
 */
package evlaren;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static evlaren.Phone.*;
import static org.junit.Assert.*;

// the wallet list, the guide and the forms that the list opens
public class WalletsTest {
	@Test
	public void startListsTheWalletsButNotTheSettingsStore () throws Exception {
		assertTrue (start () instanceof HelpForm);
		firstWallet ("home", "");
		wallet ("work", "");
		press (EvlaRen.instance.list, "cmdExit");

		RecordStoreList list = (RecordStoreList) restart ();
		// Three stores for two wallets: the third is the settings store, which the list leaves
		// out.
		assertEquals (3, RecordStore.listRecordStores ().length);
		assertEquals (2, list.size ());
		// The order of the two names is not fixed, so either order is accepted.
		assertTrue (list.getString (0) + list.getString (1), (list.getString (0) + list.getString (1)).matches ("homework|workhome"));
	}

	@Test
	public void guideLeadsToANewWalletOrExits () throws Exception {
		HelpForm guide = (HelpForm) start ();
		Form second = (Form) press (guide, "detailCommand");
		assertNotSame (guide, second);
		// On the guide's second page, no record store exists yet.
		assertNull (RecordStore.listRecordStores ());
		Form third = (Form) press (guide, "homeCommand");
		assertNotSame (second, third);
		// The next guide step creates one store before any wallet is made.
		assertEquals (1, RecordStore.listRecordStores ().length);
		assertTrue (press (guide, "detailCommand") instanceof AddForm);
		assertSame (EvlaRen.instance.list, press (screen (), "cancelCommand"));

		// A fresh start, moved to the guide's second page, offers an Exit command.
		press (start (), "detailCommand");
		// Exiting ends the MIDlet, so there is no current screen.
		assertNull (press (command (Command.EXIT)));
	}

	@Test
	public void createWalletWritesItsHeader () throws Exception {
		RecordStoreList list = firstWallet ("home", "1234");
		assertEquals ("home", list.getString (0));
		DataInputStream header = header ("home");
		// The header is unmasked with xorBytes, then read as a long trial start followed by the
		// PIN as UTF.
		assertEquals (EvlaRen.instance.timestamp, header.readLong ());
		assertEquals ("1234", header.readUTF ());
	}

	@Test
	public void createWalletRefusesAnEmptyNameADifferentConfirmationAndAListedName () throws Exception {
		firstWallet ("home", "");
		AddForm form = (AddForm) press (EvlaRen.instance.list, "cmdNew");
		// An empty name, a confirmation that differs, and an existing name each show an error and
		// leave the form open.
		save ("", "1", "1");
		assertSame (form, error ());
		save ("work", "1", "2");
		assertSame (form, error ());
		save ("home", "1", "1");
		assertSame (form, error ());
		// Still two stores, the settings store and "home", so none of the refused attempts created
		// a store.
		assertEquals (2, RecordStore.listRecordStores ().length);
		assertSame (EvlaRen.instance.list, press (form, "cancelCommand"));
		assertEquals (1, EvlaRen.instance.list.size ());
	}

	@Test
	public void openWalletAsksForItsPin () throws Exception {
		RecordStoreList list = firstWallet ("home", "1234");
		assertTrue (press (list, "cmdOpen") instanceof Form);
		// The PIN form can be closed without unlocking.
		assertSame (list, press (list, "cmdClose"));
		press (list, "cmdOpen");
		type (0, "4321");
		press (list, "cmdUnlock");
		// A wrong PIN shows an error, and dismissing it goes back to the list.
		assertSame (list, error ());
		assertEquals ("home", open (0, "1234").storeName);

		press (RecordListScreen.instance, "lockCommand");
		wallet ("work", "");
		list.setSelectedIndex (1, true);
		// A wallet without a PIN opens directly on SELECT.
		assertEquals ("work", ((RecordListScreen) press (List.SELECT_COMMAND)).storeName);
	}

	@Test
	public void openWalletMovesTheTrialStartBackToItsHeader () throws Exception {
		firstWallet ("new", "");
		long now = EvlaRen.instance.timestamp;
		EvlaRen.instance.timestamp = now - 3 * DAY;
		// "old" is made while the trial start is three days earlier, so its header holds now minus
		// 3 days.
		wallet ("old", "");
		EvlaRen.instance.timestamp = now;
		open (0, null);
		assertEquals (now, EvlaRen.instance.timestamp);
		press (RecordListScreen.instance, "lockCommand");
		open (1, null);
		// Opening a wallet sets the trial start to the value in that wallet's header: now for
		// "new", now minus 3 days for "old".
		assertEquals (now - 3 * DAY, EvlaRen.instance.timestamp);
	}

	@Test
	public void deleteWalletAsksFirst () throws Exception {
		RecordStoreList list = firstWallet ("home", "");
		assertTrue (press (list, "cmdDelete") instanceof Form);
		assertSame (list, press (list, "cmdCancelDelete"));
		assertEquals (1, list.size ());
		press (list, "cmdDelete");
		assertSame (list, press (list, "cmdConfirmDelete"));
		assertEquals (0, list.size ());
		// Only the settings store remains once the wallet is deleted.
		assertEquals (1, RecordStore.listRecordStores ().length);
	}

	@Test
	public void aboutGoesBack () throws Exception {
		RecordStoreList list = firstWallet ("home", "");
		assertTrue (press (list, "cmdAbout") instanceof Form);
		assertSame (list, press (list, "cmdInfo"));
	}

	@Test
	public void registerRefusesAWrongCodeAndOneThatIsNoNumber () throws Exception {
		RecordStoreList list = firstWallet ("home", "");
		CodeEntryForm form = (CodeEntryForm) press (list, "cmdHelp");
		type (0, "1");
		type (1, "2");
		press (form, "okCommand");
		// Code "2" is refused, and so is an empty code in the next step, which is not a number.
		assertSame (form, error ());
		type (1, "");
		press (form, "okCommand");
		assertSame (form, error ());
		assertNotEquals (510L, EvlaRen.instance.timestamp);
		assertSame (list, press (form, "cancelCommand"));
	}

	@Test
	public void exitSavesTheTrialStart () throws Exception {
		firstWallet ("home", "");
		long trialStart = EvlaRen.instance.timestamp - 3 * DAY;
		EvlaRen.instance.timestamp = trialStart;
		// Exit ends the MIDlet, and the moved trial start is saved on the way out.
		assertNull (press (EvlaRen.instance.list, "cmdExit"));
		restart ();
		// After a restart in the same emulator, the trial start read back is the moved value.
		assertEquals (trialStart, EvlaRen.instance.timestamp);
		// The entries screen has its own Exit command.
		assertNull (press (open (0, null), "exitCommand"));
	}
}
