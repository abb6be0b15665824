/*
 * Plays MIDI tracks through the media API. One player is made per track up front, and each is
 * realized and prefetched. The players are kept in a vector indexed like the track array, with
 * null for tracks that failed to load. play picks one and makes it current, and pause, stop,
 * resume and the state queries act on that current player only.
 */
package app.game;

import app.core.AbstractPlayer;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer extends AbstractPlayer {
    
    private Vector players = new Vector();
    private Player current;
    
    public  MidiPlayer(final byte[][] tracks) {
        super(tracks);
        for (int i = 0; i < getTrackCount(); i++) {
            // Reset on each pass so that a failure closes only this track's player. After the
            // loop, current is the last track's player or null, which getState reports until the
            // first play.
            current = null;
            try {
                current = Manager.createPlayer(new ByteArrayInputStream(getTracks()[i]), "audio/midi");
                current.realize();
                current.prefetch();
            } catch (Exception ignored) {
                // A player that was made but could not be realized or prefetched is closed.
                if (current != null) {
                    current.close();
                }
                current = null;
            }
            // Added even when null, so element i stays track i.
            players.addElement(current);
        }
        
    }
    
    public  void play(final int track,final int count,final boolean newPlay) {
        if (!isEnabled() || track < 0 || track >= getTrackCount()) {
            return;
        }
        if (newPlay) {
            // A new play stops the current player first. With newPlay false, the previous track
            // keeps sounding while the new one becomes current, and later pause or stop calls
            // reach only the new one.
            pause();
        }
        
        // The requested track's player must have loaded and not be playing already.
        Player next = (Player) players.elementAt(track);
        // A player that is already started fails the PREFETCHED check, so asking for a track that
        // is playing does nothing. A player halted by stop returns to PREFETCHED and can start
        // again.
        if (next != null && next.getState() == Player.PREFETCHED) {
            try {
                current = next;
                
                // Zero or negative counts map to -1, which the media API treats as endless
                // looping; setLoopCount rejects 0 itself. For example, a count of 3 plays the
                // track three times.
                current.setLoopCount(count <= 0 ? -1 : count);
                
                current.start();
            } catch (Exception ignored) {}
        }
    }
    
    /**
     * Stopping leaves the player prefetched, so resume or play can start it again. Errors are
     * ignored.
     */
    public  void pause() {
        try {
            if (current!=null) {
                current.stop();
            }
        } catch (Exception ignored) {}
    }
    public void stop() {
        try {
            if (current!=null) {
                current.stop();
            }
        } catch (Exception ignored) {}
    }
    
    public  void resume() {
        try {
            if (current!=null) {
                current.start();
            }
        } catch (Exception ignored) {}
    }
    
    public  void setVolume(final int volume) {
    }
    
    public  int getCurrentTrack() {
        return -1;
    }
    
    public  boolean isPlaying() {
        return (current != null && current.getState() == Player.STARTED);
    }
    
    /**
     * With no current player, as when the last track failed to load, this reports CLOSED.
     */
    public int getState(){
        return current != null ? current.getState() : Player.CLOSED;
    }
}
