/*
 * An implicit list screen that keeps its entries unique by label and hands the chosen label to a
 * StringCallback. OK and back commands are offered only if they were allowed at construction. Back
 * returns to the given screen, while OK and the list's select action pass the selected label to
 * the listener. An enabled flag set by the owner makes every command do nothing.
 */
package app.core;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class SelectionList extends List implements CommandListener {
    
    public static final String MENU_TITLE = "選單";
    public static final String OK_LABEL = "確定";
    public static final String BACK_LABEL = "返回";
    public static final String PAUSE_LABEL = "暫停";
    public static final String CONTINUE_LABEL = "繼續";
    
    private Display display;
    private Displayable returnTo;
    private StringCallback listener;
    
    /**
     * When false, commandAction ignores all commands, back included.
     */
    private boolean enabled = true;
    private Command okCommand ;
    private Command backCommand;
    /**
     * These two flags are permissions fixed at construction. setOkEnabled and setBackEnabled can
     * show a command only if its flag was true.
     */
    private boolean okEnabled = true;
    private boolean backEnabled = true;
    
    public SelectionList(final String title,final Display display,final Displayable returnTo, final boolean okEnabled,final boolean backEnabled) {
        super(title, Choice.IMPLICIT);
        okCommand = new Command(OK_LABEL, Command.SCREEN, 5);
        backCommand = new Command(BACK_LABEL, Command.CANCEL, 1);
        this.display = display;
        this.returnTo = returnTo;
        setCommandListener(this);
        this.okEnabled = okEnabled;
        this.backEnabled = backEnabled;
        setOkEnabled(this.okEnabled);
        setBackEnabled(backEnabled);
    }
    
    public SelectionList(final Display display,final Displayable returnTo, final boolean okEnabled,final boolean backEnabled) {
        this(MENU_TITLE, display, returnTo, okEnabled, backEnabled);
    }
    
    /**
     * A command refused at construction stays off: true adds it only if okEnabled was true, and
     * false always removes it.
     */
    public void setOkEnabled(final boolean enabled) {
        if (enabled && okEnabled) {
            addCommand(okCommand);
        } else {
            removeCommand(okCommand);
        }
    }
    
    public void setBackEnabled(final boolean enabled) {
        if (enabled && backEnabled) {
            addCommand(backCommand);
        } else {
            removeCommand(backCommand);
        }
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public void setListener(final StringCallback listener) {
        this.listener = listener;
    }
    
    /**
     * With no listener set, even back does nothing.
     */
    public void commandAction(final Command c,final Displayable d) {
        if (!enabled || listener == null) {
            return;
        }
        // SELECT_COMMAND is what an implicit list fires when an entry is chosen directly. It is
        // treated the same as OK.
        if (c == okCommand || c == List.SELECT_COMMAND) {
            listener.onItemSelected(this.getString(getSelectedIndex()));
        } else {
            if (c == backCommand) {
                display.setCurrent(returnTo);
            }
        }
    }
    
    /**
     * Items are paired up to the shorter array's length, and later duplicate labels are dropped.
     * For example, labels {A,B,A} with three images give the list A,B.
     */
    public void setItems(final String[] labels, final Image[] images) {
        clearItems();
        for (int i = 0; i < labels.length && i < images.length; i++) {
            addItemIfAbsent(labels[i], images[i]);
        }
    }
    
    public void clearItems() {
        while (size() > 0) {
            delete(0);
        }
    }
    
    /**
     * Renames oldLabel's entry in place, keeping its position. If oldLabel is absent, newLabel is
     * appended unless it is already present.
     */
    public void putItem(String oldLabel, String newLabel, Image image) {
        int index = indexOfItem(oldLabel);
        if (index >= 0) {
            set(index, newLabel, image);
        } else {
            addItemIfAbsent(newLabel, image);
        }
    }
    
    public void addItemIfAbsent(final String label, Image image) {
        if (indexOfItem(label) == -1) {
            append(label, image);
        }
    }
    
    public void prependItemIfAbsent(final String label, Image image) {
        if (indexOfItem(label) == -1) {
            insert(0, label, image);
        }
    }
    
    public void insertItemIfAbsent(final int position, final String label,final Image image) {
        if (indexOfItem(label) == -1) {
            insert(position, label, image);
        }
    }
    
    public void removeItem(final String label) {
        int index = indexOfItem(label);
        if (index >= 0) {
            delete(index);
        }
    }
    
    /**
     * Linear scan that returns the first entry whose text equals the label, or -1. Every IfAbsent
     * method relies on this to keep labels unique.
     */
    public int indexOfItem(final String label) {
        for (int i = 0; i < size(); i++) {
            if (getString(i).equals(label)) {
                return i;
            }
        }
        return -1;
    }
    
    public Display getDisplay() {
        return display;
    }
    
    public Displayable getReturnTo() {
        return returnTo;
    }
}
