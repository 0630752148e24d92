/*
 * Lists one implicit choice per row of Entry.labels. On selection it builds a blank Entry of that
 * type and opens it in an EditForm, and back returns to the shared RecordListScreen.
 */
package evlaren;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class TopicList extends List implements CommandListener {
    private Command selectCommand = new Command(unscramble(""), Command.OK, 1);
    private Command backCommand = new Command(unscramble(""), Command.CANCEL, 2);

    public TopicList() {
        super(unscramble(""), List.IMPLICIT);
        // Row i shows labels[i][0], so a list index doubles as the entry type used below.
        for (int i = 0; i < Entry.labels.length; i++)
            append(Entry.labels[i][0], null);
        addCommand(selectCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable disp) {
        // An IMPLICIT list delivers List.SELECT_COMMAND when an item is chosen directly, so both
        // commands end up here.
        if (cmd == selectCommand || cmd == SELECT_COMMAND) {
            int type = getSelectedIndex();
            // getSelectedIndex returns -1 when the list is empty, and the method then does
            // nothing.
            if (type < 0) return;
            Entry e = new Entry();
            e.type = type;
            e.recordId = -1;
            e.index = -1;
            // The value array is sized per type by Entry.fieldCount. Only its first slot is set
            // here, to a prefix followed by the type's label.
            e.values = new String[Entry.fieldCount(type)];
            e.values[0] = unscramble("") + Entry.labels[type][0];
            EvlaRen.show(new EditForm(e));
        }
        if (cmd == backCommand) {
            EvlaRen.show(RecordListScreen.instance);
        }
    }

    // Decodes an obfuscated literal by XOR-ing each char with a rotating five-value key
    private static String unscramble(String s) {
        char[] c = s.toCharArray();
        int i = 0;
        while (i < c.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 42;
                    break;
            }
            c[i] = (char) (c[i] ^ key);
            i++;
        }
        return new String(c);
    }
}
