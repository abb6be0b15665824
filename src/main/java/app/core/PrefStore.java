/*
 * Keeps string preferences in memory and persists them to record 1 of the record store named
 * Prefs. The single instance loads that record when it is first requested. The typed getters and
 * putters all go through the one string table: booleans are stored as text and ints as decimal.
 * Puts mark the table dirty, and save writes it back only when it is dirty or forced.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PrefStore {
    
    private boolean dirty;
    private MIDlet midlet;
    private Hashtable values = new Hashtable();
    private static PrefStore instance = null;
    
    /**
     * Only the first call's midlet is used. Later calls return the same instance whatever they
     * pass, and a failed first load leaves instance null, so the next call tries again.
     */
    public static synchronized PrefStore getInstance(final MIDlet midlet) throws IOException, RecordStoreException {
        if (instance == null) {
            instance = new PrefStore(midlet);
        }
        return instance;
    }
    
    private  PrefStore(final MIDlet midlet) throws IOException, RecordStoreException {
        this.midlet = midlet;
        load();
    }
    
    private boolean hasKey(final String key) {
        return getRaw(key) != null;
    }
    
    private synchronized String getRaw(final String key) {
        return (String) values.get(key);
    }
    
    public  boolean getBoolean(final String key,final boolean defaultValue) {
        final String v = getRaw(key);
        if (v != null) {
            // Only the exact text "true" or "1" counts as true. Any other stored text, such as
            // "yes", gives false rather than the default.
            return v.equals("true") || v.equals("1");
        } else {
            return defaultValue;
        }
    }
    
    public  int getInt(final String key,final int defaultValue) {
        final String v = getRaw(key);
        if (v != null) {
            try {
                // A stored "12" gives 12. Text that does not parse, such as "abc", falls back to
                // the default instead of throwing.
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
    
    public  String getString(final String key,final String defaultValue) {
        final String v = getRaw(key);
        return (v != null ? v : defaultValue);
    }
    
    private synchronized void load() throws IOException, RecordStoreException {
        
        RecordStore store = null;
        DataInputStream in = null;
        // Reset before reading, so a reload never mixes old entries with the stored ones.
        dirty = false;
        values.clear();
        try {
            
            store = RecordStore.openRecordStore("Prefs", true);
            
            // On a fresh store an empty record is added so that record 1 exists. save opens the
            // store without creating it and overwrites record 1, so it depends on this step having
            // run once.
            if (store.getNumRecords() == 0) {
                store.addRecord(null, 0, 0);
            } else {
                byte[] data = store.getRecord(1);
                // In MIDP a record with no data reads back as null, as the empty placeholder does,
                // so a never-saved store loads as an empty table.
                if (data != null) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                    in = new DataInputStream(bis);                     
                    
                    // The record layout is an int count followed by that many UTF key and value
                    // pairs. For example, {snd=true} is stored as 1, "snd", "true". The count is
                    // tested before it is decremented, so the loop runs exactly count times, and
                    // zero or a negative count runs none.
                    for (int size = in.readInt(); size-- > 0;) {
                        String key = in.readUTF();
                        String value = in.readUTF();
                        values.put(key, value);
                    }
                }
            }
        } finally {
            // Close failures are swallowed. A read error from the body still propagates once these
            // cleanups have run.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
                
            }
            if (store != null) {
                try {
                    
                    store.closeRecordStore();
                    
                } catch (Exception ignored) {
                }
            }            
        }
    }
    
    public synchronized void save(final boolean force) throws IOException, RecordStoreException {
        // Unchanged data is not rewritten unless the caller forces it, as GameScreen.quit does.
        if (dirty || force) {
            RecordStore store = null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            try {
                
                // Entries are written in Hashtable enumeration order, which is not fixed. load
                // puts each pair back by key, so the order does not matter.
                out.writeInt(values.size());
                
                for (Enumeration e = values.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    String value = values.get(key).toString();
                    out.writeUTF(key);
                    out.writeUTF(value);
                }
                byte[] data = bos.toByteArray();
                
                
                // Opening with create set to false makes a missing store throw a
                // RecordStoreException, which propagates after the finally block.
                store = RecordStore.openRecordStore("Prefs", false);
                store.setRecord(1, data, 0, data.length);
                
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ignored) {
                    }
                }
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception ignored) {
                    }
                }
            }            
        }
    }
    
    public void putBoolean(final String key,final boolean value) {
        putString(key, value ? "true" : "false");
    }
    
    public void putInt(final String key,final int value) {
        putString(key, Integer.toString(value));
    }
    
    public synchronized boolean putString(final String key,final String value) {
        // Returns false without marking dirty when either argument is null, which Hashtable rejects.
        if (key == null || value == null) {
            return false;
        }
        values.put(key, value);
        dirty = true;
        return true;
    }
}
