package nova.script.store;

import java.util.Map;
import java.util.TreeMap;

/**
 * A short history of values by time. It keeps the newest entries up to its size; a read at a time
 * between entries gives the latest value at or before that time.
 */
public class MiniStore {

    private final TreeMap<Double, Double> entries = new TreeMap<Double, Double>();
    private int history = 10;

    public synchronized void clear() {
        entries.clear();
    }

    public synchronized void setHistory(int size) {
        history = Math.max(1, size);
        trim();
    }

    public synchronized void put(double time, double value) {
        entries.put(time, value);
        trim();
    }

    /**
     * Null when the time is before the oldest kept entry, or nothing is kept.
     */
    public synchronized Object get(Double time) {
        if (time == null) return null;
        Map.Entry<Double, Double> e = entries.floorEntry(time);
        return e == null ? null : e.getValue();
    }

    private void trim() {
        while (entries.size() > history) entries.pollFirstEntry();
    }
}
