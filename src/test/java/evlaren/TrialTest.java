/*
 * Tests the limits that apply while unregistered: a third wallet and a fourth entry are refused,
 * and once 15 days have passed since the trial start, new wallets, new entries and edits are
 * refused while opening and viewing show an alert first. Each refusal is an error alert, and
 * dismissing it shows the screen that was under it.
 */
package evlaren;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import static evlaren.Phone.*;
import static org.junit.Assert.*;

// the limits while unregistered
public class TrialTest {
	@Test
	public void aThirdWalletIsRefused () throws Exception {
		firstWallet ("a", "");
		RecordStoreList list = wallet ("b", "");
		press (list, "cmdNew");
		// Two wallets already exist, so New shows an error and dismissing it returns to the list.
		assertSame (list, error ());
	}

	@Test
	public void aFourthEntryIsRefused () throws Exception {
		firstWallet ("a", "");
		RecordListScreen screen = open (0, null);
		entry ("1", "");
		entry ("2", "");
		entry ("3", "");
		press (screen, "newCommand");
		assertSame (screen, error ());
		// The list still holds exactly three entries.
		assertEquals (3, screen.size ());
	}

	@Test
	public void afterFifteenDaysNewWalletsAndEntriesAreRefusedAndOpeningAndViewingAlertFirst () throws Exception {
		RecordStoreList list = firstWallet ("a", "1");
		wallet ("b", "");
		open (0, "1");
		entry ("card", "");
		press (RecordListScreen.instance, "lockCommand");
		// Moving the trial start back by 15 days of milliseconds puts the trial at its end.
		EvlaRen.instance.timestamp -= 15 * DAY;

		press (list, "cmdNew");
		assertSame (list, error ());
		// Index 1 is wallet "b", which has no PIN, so the alert comes straight after Open.
		list.setSelectedIndex (1, true);
		press (list, "cmdOpen");
		assertTrue (error () instanceof RecordListScreen);
		press (RecordListScreen.instance, "lockCommand");
		list.setSelectedIndex (0, true);
		press (list, "cmdOpen");
		type (0, "1");
		press (list, "cmdUnlock");
		// With a PIN, the alert comes after the unlock and dismissing it shows the list screen.
		RecordListScreen screen = (RecordListScreen) error ();
		press (screen, "newCommand");
		assertSame (screen, error ());
		press (screen, "editCommand");
		assertSame (screen, error ());
		press (screen, "openCommand");
		// Viewing is still allowed, but only after an alert.
		assertTrue (error () instanceof Form);
	}
}
