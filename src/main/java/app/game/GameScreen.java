/*
 * Abstract game canvas that owns a menu, a one-second ticker and the preferences, and paints
 * through one off-screen image. A subclass draws each frame in render and starts its game in
 * onLoaded. startThread runs a loop that forces paints until paint has created the shared buffer,
 * then calls onLoaded on that thread. setPaused ties the pause flag, the ticker and the pause and
 * resume commands together, and showNotify, hideNotify, setActive and setMenuEnabled all go
 * through it. Drawing done from other threads through getGraphics becomes visible on flush.
 */
package app.game;

import app.core.PrefStore;
import app.core.SelectionList;
import app.core.StringCallback;
import app.core.TickListener;
import app.core.TickTimer;
import app.core.Util;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends Canvas implements Runnable,StringCallback,TickListener,CommandListener {
    
    public static final String PHONE_VENDOR = "SONY";
    public static final String PHONE_MODEL = "T610";
    
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    
    public static final int KEY_SOFT_3 = -10;
    public static final int KEY_PHONE_OFF = -11;
    
    
    /**
     * This fixed size places images and fills the splash, while the off-screen buffer takes the
     * canvas's real size.
     */
    public static final  int SCREEN_WIDTH = 128;
    public static final  int SCREEN_HEIGHT = 127;
    public static final int TICK_PERIOD_MS = 1000;
    
    public static final boolean FLAG_ENABLED = true;
    public static final boolean FLAG_SHOW_TITLE = true;
    public static final boolean FLAG_LOW_MEMORY = false;
    public static final boolean FLAG_SPLASH = true;
    public static final boolean FLAG_CAN_PAUSE = true;
    
    
    private MIDlet midlet;
    private SelectionList menu;
    private TickTimer ticker;
    private PrefStore prefs;
    /**
     * These are static, so every instance shares one buffer and its graphics. They are made at the
     * first paint and never replaced.
     */
    private static Graphics graphics;
    private static Image buffer;
    private boolean paused = false;
    private boolean active = true;
    
    
    private static Image splashImage;
    private static Image titleImage;
    private static Image pauseImage;
    
    private static final String SPLASH_PATH = "/png/splash.png";
    private static final String TITLE_PATH = "/png/title.png";
    private static final String PAUSE_PATH = "/png/pause.png";
    private static final long SPLASH_DURATION_MS = 3000L;
    
    private static final int BAR_HEIGHT = 5;
    private static final int COLOR_WHITE = 0xFFFFFF;
    private static final int COLOR_RED = 0xFF0000;
    
    
    private Command menuCommand = new Command(SelectionList.MENU_TITLE, Command.SCREEN, 2);
    private Command pauseCommand = new Command(SelectionList.PAUSE_LABEL, Command.SCREEN, 1);
    private Command resumeCommand = new Command(SelectionList.CONTINUE_LABEL, Command.SCREEN, 1);
    
    
    public  abstract void render(final Graphics g);
    public  abstract void onLoaded();
    
    public  GameScreen(final MIDlet midlet){
        this.midlet = midlet;
        // The menu returns to this canvas. Its OK command is refused here and can never be added
        // later, so items are picked through the list's select action, which reaches this screen's
        // onItemSelected.
        menu = new SelectionList(getDisplay(), this, false,true);
        menu.setListener(this);
        // Ticks reach this screen's onTick on the timer thread.
        ticker = new TickTimer(TICK_PERIOD_MS);
        ticker.setListener(this);
        
        try {
            this.setCommandListener(this);
        } catch (Exception ex) {}
        
    }
    
    /**
     * The platform calls this when the canvas becomes visible, and hideNotify when it is hidden.
     * Leaving for the menu therefore pauses the ticker, and coming back resumes it.
     */
    public  void showNotify() {
        setPaused(false);
    }
    
    public  void hideNotify() {
        setPaused(true);
    }
    
    /**
     * Unlike showNotify, this resumes only when this canvas really is the current screen;
     * otherwise the pause stays.
     */
    public  void resumeIfShown(){
        if (getDisplay().getCurrent() == this) {
            setPaused(false);
        }
    }
    
    public  void pauseGame(){
        this.setPaused(true);
    }
    
    /**
     * Preferences are saved with force, so they are written even if unchanged. A save failure is
     * ignored so shutdown still goes on. The ticker's task is stopped and the timer cancelled
     * before the MIDlet reports that it is destroyed.
     */
    public void quit() {
        try {
            if (prefs != null) {
                prefs.save(true);
            }
        } catch (Exception ex) {}
        ticker.stop();
        ticker.cancel();
        midlet.notifyDestroyed();
    }
    
    /**
     * Re-applies the current pause flag so the inactive rule and the command set update at once.
     * Going inactive clears the pause.
     */
    public  void setActive(final boolean active) {
        this.active = active;
        setPaused(paused);
    }
    
    public  boolean isPaused() {
        return paused;
    }
    
    /**
     * While the screen is inactive it can never be paused, and neither pause nor resume is
     * offered. The ticker always follows the resulting flag. Synchronized, like setMenuEnabled,
     * because the loader thread and the event thread both change the commands.
     */
    public synchronized void setPaused(final boolean paused) {
        if (!active) {
            this.paused = false;
        } else {
            this.paused = paused;
        }
        if (this.paused) {
            ticker.pause();
        } else {
            ticker.resume();
        }
        // The commands follow both the flag and the menu. When active with the menu enabled, a
        // running game shows pause and a paused one shows resume. When inactive or with the menu
        // disabled, neither is shown.
        if (active && menu.isEnabled()) {
            if (!this.paused) {
                this.removeCommand(resumeCommand);
                this.addCommand(pauseCommand);
            } else{
                this.removeCommand(pauseCommand);
                this.addCommand(resumeCommand);
            }
        } else {
            this.removeCommand(resumeCommand);
            this.removeCommand(pauseCommand);
        }
    }    
    public  MIDlet getMidlet() {
        return midlet;
    }
    
    public  Display getDisplay() {
        return Display.getDisplay(midlet);
    }
    
    public  SelectionList getMenu() {
        return menu;
    }    
    public  TickTimer getTickTimer() {
        return ticker;
    }
    
    /**
     * Opened lazily. If opening fails, the error is dropped, null is returned, and the next call
     * tries again.
     */
    public  PrefStore getPrefs() {
        if (prefs == null) {
            try {
                prefs = PrefStore.getInstance(midlet);
            } catch (Exception ex) {}
        }
        return prefs;
    }
    /**
     * Flushes after every command so that a change of pause state shows or removes its overlay at
     * once.
     */
    public  void commandAction(final Command c, final Displayable d) {
        if (c == menuCommand) {
            showMenu();
        } else {
            if (c == pauseCommand) {
                setPaused(true);
            } else {
                if (c == resumeCommand) {
                    setPaused(false);
                }
            }
        }
        flush();
    }
    /**
     * Does nothing when the menu is disabled or already on screen. Otherwise the first item is
     * selected before the menu is shown.
     */
    public  void showMenu() {
        if (getMenu().isEnabled() && !getMenu().isShown()) {
            getMenu().setSelectedIndex(0, true);
            getDisplay().setCurrent(getMenu());
        }
    }
    /**
     * Calls setPaused with the unchanged flag so the pause and resume commands are added or
     * removed to match the menu's new state.
     */
    public synchronized void setMenuEnabled(final boolean enabled) {
        if (enabled) {
            addCommand(menuCommand);
        } else {
            removeCommand(menuCommand);
        }
        menu.setEnabled(enabled);
        setPaused(paused);
    }
    /**
     * Needs getGraphics to exist, meaning the first paint has happened, as it has by the time
     * onLoaded runs. A negative value shows the splash for three seconds and blocks the caller. A
     * value above 100 releases both images. Anything else draws the title with a progress bar.
     */
    public  void drawSplash(final int percentLoaded) {
        if (splashImage == null) {
            splashImage = Util.loadImage(SPLASH_PATH);
        }
        if (titleImage == null) {
            titleImage = Util.loadImage(TITLE_PATH);
        }
        getGraphics().setColor(COLOR_WHITE);
        getGraphics().fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);        
        // A width above 1 tells a real splash apart from the 1x1 fallback. With the fallback, a
        // negative value drops to the last branch, where the bar's width comes out negative and
        // nothing is filled.
        if (percentLoaded < 0 && splashImage.getWidth()>1) {
            try {
                getGraphics().drawImage(splashImage, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.VCENTER | Graphics.HCENTER);
                flush();                
                Thread.sleep(SPLASH_DURATION_MS);
            } catch (Exception ignored) {}
        } else if (percentLoaded > 100) {
            // The images are static, so clearing them frees them for all instances. A later call
            // would load them again.
            this.splashImage = null;
            this.titleImage = null;
        } else {
            
            getGraphics().drawImage(this.titleImage, (SCREEN_WIDTH >> 1), (SCREEN_HEIGHT >> 1), Graphics.VCENTER | Graphics.HCENTER);
            
            // progress bar along the bottom edge
            getGraphics().setColor(COLOR_WHITE);
            getGraphics().fillRect(0,(SCREEN_HEIGHT - BAR_HEIGHT),SCREEN_WIDTH,BAR_HEIGHT);
            getGraphics().setColor(COLOR_RED);
            // The red fill sits one pixel inside the white strip. For example, 50 percent gives
            // (128*50)/100-2 = 62 pixels wide, and 100 percent gives 126.
            getGraphics().fillRect(1,(SCREEN_HEIGHT - BAR_HEIGHT + 1) , ((SCREEN_WIDTH*percentLoaded)/100)-2, BAR_HEIGHT-2);
            
            
            flush();            
            
        }
    }
    
    
    
    
    public  void paint(final Graphics g) {
        // All drawing, including drawing from other threads through getGraphics, goes to an
        // off-screen image made at the first paint; each paint then copies it to the screen.
        if (graphics == null) {
            buffer = Image.createImage(getWidth(), getHeight());
            graphics = buffer.getGraphics();
        }
        
        if (graphics != null) {
            render(graphics);
            // The pause image is drawn into the buffer after render so that it overlays the frame.
            // It is loaded once and kept.
            if (paused) {
                if (pauseImage == null) {
                    pauseImage = Util.loadImage(PAUSE_PATH);
                }
                if (pauseImage != null) {
                    graphics.drawImage(pauseImage, (SCREEN_WIDTH >> 1), (SCREEN_HEIGHT >> 1), Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    
    
    /**
     * serviceRepaints blocks until the pending paint has run, so the buffer reaches the screen
     * before this returns. run relies on this to trigger the first paint.
     */
    public  void flush() {
        repaint();
        serviceRepaints();
    }
    
    public  Graphics getGraphics() {
        return graphics;
    }
    
    /**
     * Starts run on a new thread, which waits for the buffer and then calls onLoaded.
     */
    public void startThread(){
        new Thread(this).start();
    }
    
    public void run() {
        try {
            
            // Polls every 100 ms until the first paint has made graphics, then runs onLoaded
            // on this thread.
            while(graphics==null){
                flush();
                Thread.sleep(100);
            }
            // Any exception, including one from onLoaded, is swallowed and the thread ends.
            this.onLoaded();
            
        } catch (Exception ex) {}
    }
    
    
    
    
}
