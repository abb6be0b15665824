/*
 * A form screen whose OK and back commands both switch the display back to the screen passed in at
 * construction. It adds no items of its own.
 */
package app.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MessageForm extends Form implements CommandListener {
    
    public static final String OK_LABEL = "確定";
    public static final String BACK_LABEL = "返回";
    
    private  Display display;
    private  Displayable returnTo;
    
    private  Command okCommand;
    private  Command backCommand;
    
    public  MessageForm(final String label,final Display display,final Displayable returnTo) {
        super(label);
        this.display = display;
        this.returnTo = returnTo;
        // The form listens to itself, so the two commands added below are handled by
        // commandAction.
        setCommandListener(this);
        okCommand = new Command(OK_LABEL, Command.SCREEN, 5);
        backCommand = new Command(BACK_LABEL, Command.CANCEL, 1);
        addCommand(okCommand);
        addCommand(backCommand);
    }
    
    public  void commandAction(final Command c,final Displayable d) {
        // Both commands lead to the same place. Any other command added to this form is ignored
        // here.
        if (c == backCommand || c == okCommand) {
            display.setCurrent(returnTo);
        }
    }
}
