package app.core;

public interface TickListener {
    
    /**
     * Called by TickTimer on its thread for each tick that falls while it is not paused.
     */
    void onTick();
    
}
