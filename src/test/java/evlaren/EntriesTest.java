/*
 * Tests for the entries screen of an open wallet, driven through the Phone helpers as a user
 * would. Each test starts a fresh emulator, makes a wallet with firstWallet, opens it from index 0
 * and adds entries with entry, which uses the first topic. Commands are pressed by the field that
 * holds them and fire on whatever screen is current. The tests check the list items, and also the
 * wallet's record store, where record 1 is the header and entries follow it.
 */
package evlaren;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static evlaren.Phone.*;
import static org.junit.Assert.*;

// the entries of an open wallet
public class EntriesTest {
	@Test
	public void listReadsTheEntriesAndSkipsARecordThatCannotBeRead () throws Exception {
		firstWallet ("home", "");
		open (0, null);
		entry ("card", "1");
		// A raw two-byte record is written straight into the store between the two entries, so it
		// cannot be read back as an entry.
		RecordStore store = RecordStore.openRecordStore ("home", false);
		store.addRecord (new byte[] {1, 2}, 0, 2);
		store.closeRecordStore ();
		entry ("bank", "2");
		// Locking and opening again makes the list be built from the store rather than from the
		// items added in this session.
		press (RecordListScreen.instance, "lockCommand");

		RecordListScreen screen = open (0, null);
		// Two items, not three, because the two-byte record is skipped.
		assertEquals (2, screen.size ());
		assertEquals ("card", screen.getString (0));
		assertEquals ("bank", screen.getString (1));
	}

	@Test
	public void addEntryPicksOneOfFifteenTopics () throws Exception {
		firstWallet ("home", "");
		RecordListScreen screen = open (0, null);
		TopicList topics = (TopicList) press (screen, "newCommand");
		assertEquals (15, topics.size ());
		// Back returns the same screen instance, not a new list.
		assertSame (screen, press (topics, "backCommand"));
		topics = (TopicList) press (screen, "newCommand");
		topics.setSelectedIndex (2, true);
		// SELECT on the topic list opens the edit form for topic 2, with one item per field of
		// that topic.
		EditForm form = (EditForm) press (List.SELECT_COMMAND);
		assertEquals (Entry.fieldCount (2), form.size ());
		assertSame (screen, press (form, "cancelCommand"));
		// Cancel adds nothing to the list.
		assertEquals (0, screen.size ());

		entry ("card", "1234");
		assertEquals ("card", screen.getString (0));
		Entry entry = new Entry ();
		// Record 2 is the first entry, since record 1 holds the wallet header.
		assertTrue (entry.deserialize (RecordStore.openRecordStore ("home", false).getRecord (2)));
		// entry types the title into item 0 and the field into item 1, so values[1] holds "1234".
		assertEquals ("1234", entry.values[1]);
	}

	@Test
	public void viewShowsTheEntryDescribed () throws Exception {
		firstWallet ("home", "");
		RecordListScreen screen = open (0, null);
		entry ("card", "1234");
		Form form = (Form) press (screen, "openCommand");
		// The view shows the field value followed by a newline.
		assertEquals ("1234\n", ((StringItem) form.get (0)).getText ());
		// The back command held by the list screen is fired while the view form is shown.
		assertSame (screen, press (screen, "backCommand"));
		// SELECT on the list opens the same kind of view form.
		assertTrue (press (List.SELECT_COMMAND) instanceof Form);
	}

	@Test
	public void editRewritesTheRecordAndTheItem () throws Exception {
		firstWallet ("home", "");
		RecordListScreen screen = open (0, null);
		entry ("card", "1234");
		EditForm form = (EditForm) press (screen, "editCommand");
		type (0, "bank");
		assertSame (screen, press (form, "saveCommand"));
		assertEquals ("bank", screen.getString (0));
		press (screen, "lockCommand");
		// The new title survives a lock and reopen, so the record itself was rewritten.
		assertEquals ("bank", open (0, null).getString (0));
	}

	@Test
	public void editAfterDeletingAnEarlierEntryReplacesItsOwnItem () throws Exception {
		firstWallet ("home", "");
		RecordListScreen screen = open (0, null);
		entry ("v0", "");
		entry ("w0", "");
		press (screen, "deleteCommand");
		// One of the two entries is deleted, so the remaining item and its record are no longer at
		// the same positions as when they were added.
		press (screen, "confirmDeleteCommand");
		EditForm form = (EditForm) press (screen, "editCommand");
		type (0, "renamed");
		assertSame (screen, press (form, "saveCommand"));
		// Saving must not add an item or overwrite some other item: one item stays and it carries
		// the new title.
		assertEquals (1, screen.size ());
		assertEquals ("renamed", screen.getString (0));
		press (screen, "lockCommand");
		assertEquals ("renamed", open (0, null).getString (0));
	}

	@Test
	public void deleteEntryAsksFirst () throws Exception {
		firstWallet ("home", "");
		RecordListScreen screen = open (0, null);
		entry ("card", "1234");
		assertTrue (press (screen, "deleteCommand") instanceof Form);
		assertSame (screen, press (screen, "cancelCommand"));
		press (screen, "deleteCommand");
		assertSame (screen, press (screen, "confirmDeleteCommand"));
		assertEquals (0, screen.size ());
		// Only the header record is left in the store.
		assertEquals (1, RecordStore.openRecordStore ("home", false).getNumRecords ());
	}

	@Test
	public void changePinNeedsItTwice () throws Exception {
		firstWallet ("home", "1");
		RecordListScreen screen = open (0, "1");
		Form form = (Form) press (screen, "changePinCommand");
		type (0, "2");
		type (1, "3");
		// New PIN "2" and confirmation "3" differ, so an error alert covers the form.
		press (screen, "confirmCommand");
		assertSame (form, error ());
		// Only the confirmation is typed again; item 0 still holds "2".
		type (1, "2");
		assertSame (screen, press (screen, "confirmCommand"));
		press (screen, "lockCommand");
		// Opening with the new PIN succeeds, so the PIN was stored.
		assertEquals ("home", open (0, "2").storeName);
	}

	@Test
	public void lockGoesBackToTheWalletList () throws Exception {
		firstWallet ("home", "");
		assertSame (EvlaRen.instance.list, press (open (0, null), "lockCommand"));
	}
}
