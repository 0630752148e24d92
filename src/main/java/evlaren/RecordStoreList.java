/*
 * Shows record store names in an implicit list and handles its commands: creating, opening and
 * deleting stores, plus about, help and exit screens. Opening a store reads record 1, passes it
 * through EvlaRen.xorBytes, then reads a long timestamp and a UTF PIN from it. A non-empty PIN
 * sends the user to an unlock form before RecordListScreen is shown. The fields openStore,
 * storedPin and passwordField carry state from the open step to the later unlock or close command,
 * which then clears them. The time-limit checks compare EvlaRen.instance.timestamp against the
 * current time and against 510.
 */
package evlaren;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class RecordStoreList extends List
    implements CommandListener
{
    /**
     * Menu commands for this list; their priorities, 1 to 5, set their order on the menu, and
     * every label passes through decrypt.
     */
    private Command cmdOpen = new Command(decrypt(""), Command.SCREEN, 1);
    private Command cmdExit = new Command(decrypt(""), Command.SCREEN, 2);
    private Command cmdNew = new Command(decrypt(""), Command.SCREEN, 3);
    private Command cmdDelete = new Command(decrypt(""), Command.SCREEN, 4);
    private Command cmdAbout = new Command(decrypt(""), Command.SCREEN, 5);
    /**
     * Package-visible, unlike the other commands, and added to the list only when the timestamp is
     * not 510.
     */
    Command cmdHelp = new Command(decrypt(""), Command.SCREEN, 6);
    /**
     * These commands go on the forms built in commandAction, which registers this object as their
     * listener, so pressing them comes back here.
     */
    private Command cmdConfirmDelete = new Command(decrypt(""), Command.OK, 1);
    private Command cmdCancelDelete = new Command(decrypt(""), Command.CANCEL, 2);
    private Command cmdUnlock = new Command(decrypt(""), Command.OK, 1);
    private Command cmdClose = new Command(decrypt(""), Command.CANCEL, 2);
    private Command cmdInfo = new Command(decrypt(""), Command.OK, 1);
    /**
     * Store opened by the open step and kept for the following unlock or close command; each
     * branch that finishes with it resets it to null.
     */
    private RecordStore openStore;
    /**
     * PIN read from record 1 and compared with passwordField's text on unlock.
     */
    private String storedPin;
    private TextField passwordField;

    public RecordStoreList()
    {
        super(decrypt(""), List.IMPLICIT);
        addCommand(cmdOpen);
        addCommand(cmdExit);
        addCommand(cmdNew);
        addCommand(cmdDelete);
        addCommand(cmdAbout);
        if(EvlaRen.instance.timestamp != 510L)
            addCommand(cmdHelp);
        setCommandListener(this);
    }

    /**
     * Adds a store name with no image; the name is later passed to openRecordStore and
     * deleteRecordStore, so it must match the store name exactly.
     */
    void addItem(String s)
    {
        append(s, null);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // When Entry.flag is zero, each branch below handles one command and then returns, so at
        // most one branch runs per call.
        int i = Entry.flag;
        if(i == 0 && command == cmdNew)
        {
            // 510 marks an unrestricted version; otherwise the trial lasts 15 days
            if(EvlaRen.instance.timestamp != 510L)
            {
                if(System.currentTimeMillis() - EvlaRen.instance.timestamp >= 1296000000L)
                {
                    Alert alert = new Alert(decrypt(""), decrypt(""), null, AlertType.ERROR);
                    // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
                    alert.setTimeout(-2);
                    EvlaRen.show(alert);
                    return;
                }
                // In the time-limited mode the list may hold at most two entries before new ones
                // are refused.
                if(size() >= 2)
                {
                    Alert alert = new Alert(decrypt(""), decrypt(""), null, AlertType.ERROR);
                    alert.setTimeout(-2);
                    EvlaRen.show(alert);
                    return;
                }
            }
            EvlaRen.show(new AddForm());
            if(i == 0)
                return;
        }
        if(i == 0 && command == cmdExit)
        {
            EvlaRen.exit();
            if(i == 0)
                return;
        }
        if(i != 0 || command == cmdAbout)
        {
            Form form = new Form(decrypt(""));
            form.append(decrypt(""));
            form.append(decrypt(""));
            // The third line adds extra text in front only when the timestamp is not 510.
            form.append((new StringBuffer()).append(EvlaRen.instance.timestamp == 510L ? "" : decrypt("")).append(decrypt("")).toString());
            form.addCommand(cmdInfo);
            form.setCommandListener(this);
            EvlaRen.show(form);
            if(i == 0)
                return;
        }
        if(i != 0 || command == cmdDelete)
        {
            // Delete asks for confirmation first; the selected index is read again when the
            // confirm command arrives.
            int index = getSelectedIndex();
            if(i == 0)
            {
                if(index < 0)
                    return;
                Form form = new Form(decrypt(""));
                form.append(decrypt("") + getString(index) + decrypt(""));
                form.addCommand(cmdConfirmDelete);
                form.addCommand(cmdCancelDelete);
                form.setCommandListener(this);
                EvlaRen.show(form);
                if(i == 0)
                    return;
            }
        }
        if(i == 0 && command == cmdHelp)
        {
            EvlaRen.show(new CodeEntryForm());
            if(i == 0)
                return;
        }
        if(i != 0 || command == cmdOpen || command == List.SELECT_COMMAND)
        {
            int index = getSelectedIndex();
            if(i == 0)
                if(index < 0)
                    return;
            try
            {
                // Passing false makes an unknown name fail instead of creating a new store; that
                // failure is handled in the catch below.
                openStore = RecordStore.openRecordStore(getString(index), false);
                int j1 = 512;
                // Record 1 is copied into a fixed 512-byte buffer; the stream wraps the same
                // array, so it reads the bytes after xorBytes has changed them in place.
                byte abyte0[] = new byte[j1];
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                openStore.getRecord(1, abyte0, 0);
                EvlaRen.xorBytes(abyte0);
                long l1 = datainputstream.readLong();
                // Keeps the smaller of the two timestamps: with an instance value of 2000 and a
                // record value of 1000, j1 is 1, so the instance takes 1000.
                j1 = EvlaRen.instance.timestamp < l1 ? -1 : ((EvlaRen.instance.timestamp == l1) ? 0 : 1);
                if(i == 0 && j1 > 0)
                    EvlaRen.instance.timestamp = l1;
                // An empty PIN skips the unlock form and the store opens straight away.
                j1 = (storedPin = datainputstream.readUTF()).length();
                if(i == 0)
                    if(j1 > 0)
                    {
                        Form form = new Form(decrypt(""));
                        passwordField = new TextField(decrypt(""), null, 16, TextField.NUMERIC | TextField.PASSWORD);
                        form.append(passwordField);
                        form.addCommand(cmdUnlock);
                        form.addCommand(cmdClose);
                        form.setCommandListener(this);
                        EvlaRen.show(form);
                        if(i == 0)
                            return;
                    }
                datainputstream.close();
                bytearrayinputstream.close();
                storedPin = null;
                if(i != 0)
                {
                    openStore = null;
                    return;
                }
                j1 = EvlaRen.instance.timestamp < 510L ? -1 : ((EvlaRen.instance.timestamp == 510L) ? 0 : 1);
                // The store opens directly when the timestamp is exactly 510 or when fewer than 15
                // days have passed; otherwise the alert is shown and the list screen follows it.
                if(j1 == 0 || System.currentTimeMillis() - EvlaRen.instance.timestamp < 1296000000L)
                {
                    EvlaRen.show(new RecordListScreen(openStore));
                    // RecordListScreen now holds the store, so the field is dropped without
                    // closing the store.
                    openStore = null;
                    return;
                }
                Alert alert1 = new Alert(decrypt(""), decrypt(""), null, AlertType.ERROR);
                alert1.setTimeout(-2);
                EvlaRen.showAlert(alert1, new RecordListScreen(openStore));
                openStore = null;
                return;
            }
            catch(Exception exception)
            {
                try
                {
                    // openStore may still be null if openRecordStore itself failed; the empty
                    // catch absorbs that case.
                    openStore.closeRecordStore();
                }
                catch(Exception e)
                {
                }
                EvlaRen.show(new Alert(decrypt(""), decrypt(""), null, AlertType.ERROR));
            }
            if(i == 0)
                return;
        }
        if(i == 0 && command == cmdUnlock)
        {
            // compareTo returns 0 only for identical strings, so the entered digits must match the
            // stored PIN exactly.
            if(passwordField.getString().compareTo(storedPin) == 0)
            {
                int k1 = EvlaRen.instance.timestamp < 510L ? -1 : ((EvlaRen.instance.timestamp == 510L) ? 0 : 1);
                if(k1 != 0 && System.currentTimeMillis() - EvlaRen.instance.timestamp >= 1296000000L)
                {
                    Alert alert2 = new Alert(decrypt(""), decrypt(""), null, AlertType.ERROR);
                    alert2.setTimeout(-2);
                    EvlaRen.showAlert(alert2, new RecordListScreen(openStore));
                    openStore = null;
                    return;
                }
                EvlaRen.show(new RecordListScreen(openStore));
            }
            else
            {
                // A wrong PIN closes the store and returns to this list, so the user must open the
                // store again to retry.
                EvlaRen.showAlert(new Alert(decrypt(""), decrypt(""), null, AlertType.ERROR), this);
                try
                {
                    openStore.closeRecordStore();
                }
                catch(Exception e)
                {
                }
            }
            openStore = null;
            passwordField = null;
            storedPin = null;
            if(i == 0)
                return;
        }
        if(i != 0 || command == cmdClose)
        {
            try
            {
                openStore.closeRecordStore();
            }
            catch(Exception e)
            {
            }
            openStore = null;
            passwordField = null;
            storedPin = null;
            EvlaRen.show(this);
            if(i == 0)
                return;
        }
        if(i == 0)
        {
            if(command == cmdConfirmDelete)
            {
                int index = getSelectedIndex();
                if(i == 0)
                    if(index < 0)
                        return;
                try
                {
                    // The store is deleted before its list entry; if the deletion throws, the
                    // entry stays and an alert is shown.
                    RecordStore.deleteRecordStore(getString(index));
                    delete(index);
                }
                catch(Exception e)
                {
                    EvlaRen.showAlert(new Alert(decrypt(""), decrypt(""), null, AlertType.ERROR), this);
                    return;
                }
                EvlaRen.show(this);
                if(i == 0)
                    return;
            }
            if(command == cmdCancelDelete)
            {
                EvlaRen.show(this);
                if(i == 0)
                    return;
            }
        }
        // Dismissing the about form returns to this list.
        if(i != 0 || command == cmdInfo)
            EvlaRen.show(this);
    }

    /**
     * XORs each character with a key picked by its index modulo 5 from five fixed values, then
     * returns the result; running it twice restores the input. The flag l alternates between a
     * bound check and an XOR step, so a three-character input runs check, XOR 0, check, XOR 1,
     * check, XOR 2, check, and stops.
     */
    private static String decrypt(String s)
    {
        char ac[] = s.toCharArray();
        int j = ac.length;
        int l = 0;
        if(j != 1)
            l = 1;
        // ac1 aliases ac, so the XOR changes the same array that becomes the returned string.
        char ac1[] = ac;
        int k = 0;
        do
        {
            if(l != 0)
            {
                if(k >= j)
                    break;
                l = 0;
            }
            else
            {
                int i1;
                switch(k % 5)
                {
                case 0:
                    i1 = 121;
                    break;

                case 1:
                    i1 = 115;
                    break;

                case 2:
                    i1 = 107;
                    break;

                case 3:
                    i1 = 40;
                    break;

                default:
                    i1 = 17;
                    break;
                }
                ac1[k] = (char)(ac1[k] ^ i1);
                k++;
                if(j != 0)
                    l = 1;
            }
        } while(true);
        return new String(ac);
    }
}
