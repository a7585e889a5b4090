package nova.visual.util;

import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nova.script.NSConsole;
import nova.script.host.Clock;

// Shows a run on the control strip: the progress bar and the time slider follow the clock from
// start to end, and with the timeline on (the default) the slider can be dragged back over the
// recorded steps while the run is stopped.
public class RunManager implements ChangeListener {

    private final JSlider slider;

    private final JProgressBar bar;

    private final NSConsole console;

    private boolean enabled = false, running = false, timeline = true, updating = false;

    private double start = 0.0, end = 1.0;

    public RunManager(JSlider slider, JProgressBar bar, NSConsole console) {
        this.slider = slider;
        this.bar = bar;
        this.console = console;
        slider.addChangeListener(this);
    }

    public void activate() {
        enabled = true;
        running = false;
        show(bar.getMinimum());
        bar.setVisible(true);
        slider.setVisible(true);
        slider.setEnabled(timeline);
    }

    public void deactivate() {
        enabled = false;
        running = false;
        show(0);
        bar.setVisible(false);
        slider.setVisible(false);
    }

    public void start() {
        running = true;
        show(bar.getMinimum());
        slider.setEnabled(false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTimeline(boolean on) {
        timeline = on;
        slider.setEnabled(on && !running);
    }

    // Called by the clock at init: the span the bar and slider map onto.
    public void setRange(double start, double end) {
        this.start = start;
        this.end = end > start ? end : start + 1.0;
        progress(start);
    }

    // Called by the clock after each step, from any thread but between steps: the shown model's
    // views take the step's values and repaint.
    public void progress(final double time) {
        final int pos = toPosition(time);
        if (console.getFrame() != null && console.getFrame().getActiveDocument() != null)
            console.getFrame().getActiveDocument().update();
        if (SwingUtilities.isEventDispatchThread()) show(pos);
        else SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                show(pos);
            }
        });
    }

    // Called by the clock when a run ends or is stopped.
    public void stopped() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                running = false;
                slider.setEnabled(timeline);
            }
        });
    }

    private int toPosition(double time) {
        double f = (time - start) / (end - start);
        f = Math.max(0.0, Math.min(1.0, f));
        return bar.getMinimum() + (int) Math.round(f * (bar.getMaximum() - bar.getMinimum()));
    }

    private void show(int pos) {
        updating = true;
        bar.setValue(pos);
        slider.setValue(Math.max(slider.getMinimum(), Math.min(slider.getMaximum(), pos)));
        updating = false;
    }

    // A drag of the time slider replays the recorded values at that time.
    public void stateChanged(ChangeEvent e) {
        if (updating || !timeline || running || slider.getValueIsAdjusting()) return;
        Clock clock = console.getTopClock();
        if (clock == null) return;
        double f = (slider.getValue() - slider.getMinimum())
                / (double) (slider.getMaximum() - slider.getMinimum());
        clock.replayTo(start + f * (end - start));
        bar.setValue(slider.getValue());
    }
}
