/*
 * Base class for track players. It holds the raw data of each track and an enabled flag, and
 * subclasses do the playing and report state. Turning the player off pauses it through the
 * subclass, and the one-argument play starts a track once as a new play.
 */
package app.core;

public abstract class AbstractPlayer {
    
    private boolean enabled = true;
    private byte[][] tracks= new byte[0][];
    
    public  abstract void play(final int track,final int count,final boolean newPlay);
    public  abstract void stop();
    public  abstract void resume();
    public  abstract void pause();
    public  abstract void setVolume(int volume);
    public  abstract int getCurrentTrack();
    public  abstract boolean isPlaying();
    public  AbstractPlayer(final byte[][] tracks){
        this.tracks = tracks;
    }
    public  int getTrackCount(){
        return tracks.length;
    }
    public  byte[][] getTracks(){
        return tracks;
    }
    public  byte[] getTrack(final int track){
        // Out-of-range indexes, whether negative or at least the track count, give null instead of
        // throwing.
        return (track>=0 && track<tracks.length) ? tracks[track] : null;
    }
    public  boolean isEnabled() {
        return enabled;
    }
    public  void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            pause();
        }
    }
    public  void play(final int track){
        play(track,1,true);
    }
    public  abstract int getState();
}
