package nova.visual;

import nova.script.host.Clock;

/**
 * Puts run settings (start, end, step in display units, and the method) into the control strip.
 */
public class SettingsRunner implements Runnable {

    private final NVFrame frame;
    private final Double start, end, step;
    private final Clock.Method method;

    public SettingsRunner(NVFrame frame, Double start, Double end, Double step, Clock.Method method) {
        this.frame = frame;
        this.start = start;
        this.end = end;
        this.step = step;
        this.method = method;
    }

    public void run() {
        frame.getToolsPanel().setValues(start, end, step, method);
    }
}
