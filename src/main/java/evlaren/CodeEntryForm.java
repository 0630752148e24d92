/*
 * Shows a two-field numeric form whose OK command derives an expected code from the first number
 * and checks it against the second. On a match it sets the shared EvlaRen instance's timestamp,
 * removes the help command from its list and shows an info alert that stays until dismissed. On a
 * mismatch or unparsable input it shows an error alert. Cancel returns to the shared list.
 */
package evlaren;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class CodeEntryForm extends Form implements CommandListener {
    private Command okCommand = new Command(unscramble(""), Command.OK, 1);
    private Command cancelCommand = new Command(unscramble(""), Command.CANCEL, 2);

    /**
     * Each field takes at most 8 digits, the same width as the derived code, which always ends in
     * 0..99999999.
     */
    TextField firstField = new TextField(unscramble(""), null, 8, TextField.NUMERIC);
    TextField secondField = new TextField(unscramble(""), null, 8, TextField.NUMERIC);

    public CodeEntryForm() {
        super(unscramble(""));
        append(firstField);
        append(secondField);

        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == okCommand) {
            boolean b = false;
            int nl = 0, tc = 0;
            // Empty or unparsable text makes parseInt throw, so b stays false, the check is
            // skipped and the error alert is shown.
            try {
                nl = Integer.parseInt(firstField.getString());
                tc = Integer.parseInt(secondField.getString());
                b = true;
            } catch (Exception e) {
            }
            boolean ac = b;
            if (ac) {
                // Derive the expected code from the first field and compare it with the second one
                int step = 1;
                int factor = 9;
                // Odd inputs step by 1 and even ones by their low three bits. For example, nl=6
                // gives step 6 and factor 9, nl=2 gives step 2 and factor 4, and nl=0 gives step
                // 0, so only the hash line changes nl.
                if ((nl & 1) == 0)
                    step = nl & 7;
                if ((nl & 7) < 4)
                    factor = 4;
                for (int i = 0; i < 9; i++) {
                    nl += step;
                    for (int ii = 0; ii < step; ii++) {
                        nl += step;
                        if ((nl & 1) == 1)
                            nl *= factor;
                        else
                            factor += step;
                    }
                    // Multiplication binds before XOR; the 28-bit mask caps the value at
                    // 268435455, and the modulo then bounds it to eight digits.
                    nl = ((nl * 311 ^ 0xb250) & 0xFFFFFFF) % 100000000;
                }
                if (tc != nl)
                    ac = false;
            }
            if (ac) {
                EvlaRen.instance.timestamp = 510;
                EvlaRen.instance.list.removeCommand(EvlaRen.instance.list.cmdHelp);
                Alert alert = new Alert(unscramble(""),
                        unscramble(""),
                        null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                EvlaRen.showAlert(alert, EvlaRen.instance.list);
            } else
                EvlaRen.show(new Alert(unscramble(""),
                        unscramble(""), null, AlertType.ERROR));
        }
        if (cmd==cancelCommand) {
            EvlaRen.show(EvlaRen.instance.list);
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
                    key = 36;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 90;
                    break;
            }
            // Position i uses key i % 5, and the array keeps its length.
            c[i] = (char) (c[i] ^ key);
            i++;
        }
        return new String(c);
    }
}
