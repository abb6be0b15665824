/*
 * Counts ticks at a fixed period on a background timer and calls a listener on each one. A pause
 * flag skips ticks without stopping the schedule.
 */
package app.core;

import java.util.Timer;
import java.util.TimerTask;

public class TickTimer extends Timer {
    
    private TickTask task;
    private TickListener listener;
    private long period = 1000L;
    private long ticks = 0L;
    private boolean paused = true;
    
    
    public  TickTimer(final long period) {
        this.period = period;
    }
    
    
    public  void start() {
        ticks = 0L;
        paused = false;
        // Only the first start after construction or after stop schedules a task. Later starts
        // just reset the count and unpause. The first tick comes one period after scheduling.
        if (task == null) {
            task = new TickTask(this);
            schedule(task, period, period);
        }
        
    }
    
    public  void pause() {
        paused = true;
    }
    
    /**
     * Does nothing before start or after stop, because there is no task to run.
     */
    public  void resume() {
        if (task != null) {
            paused = false;
        }
    }
    
    public  void stop() {
        if (task != null) {
            task.cancel();
        }
        task = null;
        paused = true;
    }
    
    public  void setListener(final TickListener listener) {
        this.listener = listener;
    }
    
    
    public  long getTicks() {
        return ticks;
    }
    
    
    private static class TickTask extends TimerTask {
        private final TickTimer owner;
        private TickTask(TickTimer owner) {
            this.owner = owner;
        }
        
        public void run() {
            // Paused periods still fire but neither count nor notify, so ticks counts only the
            // unpaused periods since start. onTick runs on the timer's own thread.
            if (owner.paused) {
                return;
            }
            owner.ticks++;
            
            if (owner.listener != null) {
                owner.listener.onTick();
            }
        }
    }
    
}
