/*
 * Runs a chain of screens through one listener. Detail on the help form opens a second form with
 * exit and home commands. Home ensures the record store exists and opens a details form. Detail
 * from there opens an AddForm. The same detailCommand object serves two forms, so the displayable
 * passed in tells them apart. Any command other than detail or home ends the app.
 */
package evlaren;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener {
    private Command detailCommand = new Command(unscramble(""), Command.OK, 1);
    private Command homeCommand = new Command(unscramble(""), Command.OK, 2);

    public HelpForm() {
        super(unscramble(""));
        append(unscramble(""));

        addCommand(detailCommand);
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == detailCommand) {
            // Only on the help form itself does detail open the second form; on the details form
            // built below it leads to AddForm.
            if (disp == this) {
                Form more = new Form(unscramble(""));
                more.addCommand(new Command(unscramble(""), Command.EXIT, 1));
                more.addCommand(homeCommand);
                more.setCommandListener(this);
                more.append(unscramble(""));
                EvlaRen.show(more);
            } else
                EvlaRen.show(new AddForm());
            return;
        }
        if (cmd == homeCommand) {
            // Called each time home is chosen, before the details form is built and shown.
            EvlaRen.ensureRecordStore();
            Form details = new Form(unscramble(""));
            details.addCommand(detailCommand);
            details.setCommandListener(this);
            details.append(unscramble(""));
            EvlaRen.show(details);
            return;
        }
        // Reached by the inline EXIT command, which no field holds for comparison.
        EvlaRen.exit();
    }

    // Decodes an obfuscated literal by XOR-ing each char with a rotating five-value key
    private static String unscramble(String s) {
        char[] c = s.toCharArray();
        int i = 0;
        while (i < c.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 12;
                    break;
            }
            c[i] = (char) (c[i] ^ key);
            i++;
        }
        return new String(c);
    }
}
