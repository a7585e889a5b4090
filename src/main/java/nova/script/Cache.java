package nova.script;

import nova.script.host.Clock;

// Keeps the value of one component for the current clock state: the owner computes it at most
// once per clock marker, that is once per integration stage.
public class Cache {

    public interface Cacheable {
        Object cacheValue(Object time, Object... args);
    }

    private final Cacheable owner;

    private Object value = null;

    private boolean computing = false;

    // NaN (no value yet) matches no clock marker.
    private double marker = Double.NaN;

    private double lastVisit = Double.NaN;

    public Cache(Cacheable owner) {
        this.owner = owner;
    }

    public void reset() {
        computing = false;
        value = null;
        marker = Double.NaN;
        lastVisit = Double.NaN;
    }

    // A component that reads itself while it is being computed gets its previous value instead
    // of recursing.
    public Object getValue(Clock clock, NSScope scope) {
        double m = clock == null ? 0.0 : clock.marker();
        if (m == marker) return value;
        if (computing) return value;
        computing = true;
        try {
            Object v = owner.cacheValue(clock, scope);
            value = v;
            marker = m;
            lastVisit = clock == null ? 0.0 : clock.time.doubleValue();
            return v;
        } finally {
            computing = false;
        }
    }

    public Object mostRecentValue() {
        return value;
    }

    public double lastVisit() {
        return lastVisit;
    }
}
