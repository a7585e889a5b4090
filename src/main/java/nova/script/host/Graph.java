/*
 * Binds a script object to a GraphDoc proxy found by moniker and keeps it only while shown,
 * pinned, or the container type is NONE. On reset the proxy gets one series per group of
 * displayables. Each series takes its label from the titles, a type from seriesNames (default
 * TIMESERIES) and a scatter flag. It also gets a display per plottable, colored by the plottable
 * or from a rotating palette. The proxy is then updated with the clock and reset type and moved to
 * the start time, and strobe moves it forward on each recorded step. A hidden proxy is also
 * dropped when isVisible is asked.
 */
package nova.script.host;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import nova.common.Plottable;
import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.visual.doc.GraphDoc;
import nova.visual.doc.SeriesType;
import nova.visual.doc.display.SeriesItem;
import nova.visual.view.display.GraphDisplay;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

/**
 *
 * Proxy JS object for GraphDoc.
 *
 */
public class Graph extends ComponentProxy
        implements PropertyChangeListener, Display {

    /**
     * Cycled modulo its length for plottables with no color of their own, so the seventh such
     * plottable in one series gets blue again.
     */
    public static Color[] palette = new Color[]{
            Color.blue,
            Color.red,
            Color.green,
            Color.magenta,
            Color.cyan,
            Color.black
    };

    private static NativeFunction newGraphFunction =
            (NativeFunction) Engine.evalGlobal("newGraph");

    public static Graph newGraph(String name) {
        return (Graph) newGraphFunction.call(Context.getCurrentContext(), Engine.scope,
                Engine.scope, new Object[]{name});
    }

    public Object labels;
    public Object seriesNames;
    public Object scatterFlags;

    private GraphDoc displayProxy;
    private int colorIndex = 0;
    private Vector titles;
    private Vector types;
    private Vector scatterValues;

    public Graph() {
        super();
    }

    public Graph(String name) {
        super(name);
    }

    @Override
    public String getClassName() {
        return "Graph";
    }

    @Override
    public boolean reset(Clock clock, NSScope scope) {
        return reset(clock, scope, Simulator.ResetType.HARD);
    }

    @Override
    public void terminate() {

    }

    /**
     * Drops the reference to the graph proxy.
     */
    private void dumpAProxy() {
        displayProxy = null;
    }

    /**
     * Looks up the Graph proxy for this component; it is dropped again when it is neither shown nor pinned and the
     * container has a container type.
     */
    private void findAProxy() {
        // The simulator is cast to Capsule to read its container type, so only a hidden, unpinned
        // proxy inside a container is dropped.
        displayProxy = (GraphDoc) findProxy(getMoniker(), simulator.getScenario(), GraphDoc.class);
        if (displayProxy == null) {
            return;
        }
        if (!displayProxy.isShown() && !displayProxy.isPinned() &&
                ((Capsule) simulator).containerType != Capsule.ContainerType.NONE) {
            displayProxy = null;
            return;
        }
    }

    @Override
    public boolean reset(Clock clock, NSScope scope, Simulator.ResetType resetType) {
        super.reset(clock);
        // The clock has the declared type Clock, so this test fails only for null.
        if (clock instanceof Clock == false)
            throw Context.reportRuntimeError("Error at " + this + ": " + clock
                    + " is not a Clock");
        this.clock = clock;

        addVisibleCapsuleChangeListener();
        findAProxy();
        // Without a proxy nothing is configured and reset reports false.
        if (displayProxy == null) return false;
        getDisplayables();
        colorIndex = 0;

        // displayables holds one Vector of plottables per series, and the three lists below are
        // read by the same series index.
        titles = new ArrayConverter().toJava(titleArray, String.class);
        types = new ArrayConverter().toJava(seriesNames, String.class);
        scatterValues = new ArrayConverter().toJava(scatterFlags, String.class);

        {
            // Set the number of series.
            int numOfSeries = displayables.size();
            // The count is set first so getSeries can return each index.
            displayProxy.setSeriesCount(numOfSeries);

            for (int seriesIndex = 0; seriesIndex < numOfSeries; seriesIndex++) {
                // Hook up data source for plots

                SeriesItem series = displayProxy.getSeries(seriesIndex);
                GraphDisplay display;
                String label = seriesIndex < titles.size() ?
                        (String) titles.elementAt(seriesIndex) :
                        null;
                // A series past the end of the titles keeps its current label.
                if (label != null) series.setLabel(label);

                // Type names are upper-cased, so "scatter" matches SCATTER.
                label = seriesIndex < types.size() && types.elementAt(seriesIndex) != null ?
                        ((String) types.elementAt(seriesIndex)).toUpperCase() : null;
                try {

                    // A name that is no SeriesType constant makes valueOf throw; the catch below
                    // then leaves that series' type unchanged.
                    SeriesType type = label == null ? null :
                            Enum.valueOf(SeriesType.class, label);
                    if (type != null) series.setType(type);
                    else series.setType(SeriesType.TIMESERIES);

                    if (type == SeriesType.SCATTER) {
                        // Parsed with Boolean(String), so only "true" in any case is true, and a
                        // missing entry counts as false.
                        Boolean value = seriesIndex < scatterValues.size() ?
                                new Boolean(((String) scatterValues.elementAt(seriesIndex))).booleanValue() :
                                false;
                        if (value != null) series.setScatter(value.booleanValue());
                    }

                } catch (IllegalArgumentException iae) {

                }

                // Every series starts its palette at the first color.
                colorIndex = 0;
                for (int displayIndex = 0; displayIndex < ((Vector) displayables.elementAt(seriesIndex)).size();
                     displayIndex++) {
                    Plottable plt = (Plottable) ((Vector) displayables.elementAt(seriesIndex)).elementAt(
                            displayIndex);

                    display = (GraphDisplay) series.getDisplay(displayIndex);

                    // An existing display is reused and only gets its source replaced; a new one
                    // is added only when none exists at this index.
                    if (display == null) {

                        Color c = null;
                        if (plt.getColor() == null) {
                            c = palette[colorIndex];
                            colorIndex = (colorIndex + 1) % palette.length;
                        } else {
                            c = plt.getColor();
                        }

                        display = new GraphDisplay(plt, getPinNo(), "AUTO", 0.0, 0.0, "", c, 2);
                        series.addDisplay(display);
                    }

                    display.setSource(plt);
                }
            }
        }
        // The proxy is updated with the clock, reset, then moved to the start time, in that order.
        displayProxy.update(clock, resetType);
        displayProxy.reset(resetType);
        displayProxy.updateTime(clock.startTime);
        return true;
    }

    @Override
    public void reset() {
        if (displayProxy != null) displayProxy.reset(Simulator.ResetType.HARD);
    }

    @Override
    public void strobe(Object index) {
        // Ignores strobes after the end time, on steps the clock does not record or while no proxy
        // or clock is set.
        if (displayProxy == null || clock == null || clock.time > clock.endTime || clock.ticker % clock.dri != 0) {
            return;
        }
        displayProxy.updateTime(clock.time);
    }

    public Object id() {
        return id;
    }

    public void setId(Object value) {
        // A nonexistent value is ignored; any other value that does not convert to a Long raises a
        // script error.
        if (nonExist(value)) return;
        Object converted = Context.jsToJava(value, Long.class);
        if (converted instanceof Long)
            setId((Long) converted);
        else
            throw Context.reportRuntimeError("Error at " + this + ": " + value
                    + " is not an integer");
    }

    public Object superId() {
        return superId;
    }

    public void setSuperId(Object value) {
        if (nonExist(value)) return;
        Object converted = Context.jsToJava(value, Long.class);
        if (converted instanceof Long)
            setSuperId((Long) converted);
        else
            throw Context.reportRuntimeError("Error at " + this + ": " + value
                    + " is not an integer");
    }

    public Object proxy() {
        return displayProxy;
    }

    @Override
    public void init(SimManagers.DisplayManager displayManager) {

    }

    @Override
    public void show() {

    }

    @Override
    public String toString() {
        // The name shows only while a proxy is held.
        return String.format("[Object Graph %s]", displayProxy == null ? "" : name);
    }

    @Override
    public Simulator getContainer() {
        return this.simulator;
    }

    @Override
    public boolean setContainer(Simulator scope) {
        super.setContainer(scope);
        // A new container means a new lookup; the result reports whether that proxy is shown.
        findAProxy();
        return this.isVisible();
    }

    @Override
    public boolean isVisible() {
        if (displayProxy == null) return false;
        // A proxy that is no longer shown is dropped here, so later calls also answer false until
        // findAProxy runs again.
        if (!displayProxy.isShown()) {
            displayProxy = null;
            return false;
        }
        return true;
    }

    @Override
    public boolean isPinned() {
        return displayProxy != null ? displayProxy.isPinned() : false;
    }

    @Override
    public void setPinned(boolean flag) {
        if (displayProxy != null) displayProxy.setPinned(flag);
    }

    @Override
    public int compareTo(Display display) {
        // VPlugin ranks above a graph, and every other display compares equal.
        if (display instanceof VPlugin) return 1; // Higher
        return 0;
    }

    @Override
    public Double currentValue() {
        return 0.0;
    }

    @Override
    public void delete() {
        dumpAProxy();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        String oldMoniker = (String) event.getOldValue();
        String newMoniker = (String) event.getNewValue();
        if (capsule.isMe(oldMoniker) || capsule.isMe(newMoniker))
            findAProxy();
    }
}
