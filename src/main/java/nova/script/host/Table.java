package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import nova.common.Plottable;
import nova.common.ValueQuery;
import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

/**
 * Script table: per page a list of sources, whose values it sends as one row per step to the table
 * element of the document.
 */
public class Table extends ComponentProxy implements PropertyChangeListener, Display {

    private static NativeFunction newTableFunction = (NativeFunction) Engine.evalGlobal("newTable");

    public static Table newTable(String name) {
        return (Table) newTableFunction.call(Context.getCurrentContext(), Engine.scope, Engine.scope,
                new Object[]{name});
    }

    private nova.visual.doc.Table tableProxy;
    private double lastTime = Double.NaN;

    public Table() {
    }

    public Table(String name) {
        super(name);
    }

    @Override
    public String getClassName() {
        return "Table";
    }

    @Override
    public boolean reset(Clock clock, NSScope scope) {
        return reset(clock, scope, Simulator.ResetType.HARD);
    }

    /**
     * A reset other than SOFT restarts the rows, with the start values as the first row; a SOFT one
     * keeps the rows recorded so far.
     */
    @Override
    public boolean reset(Clock clock, NSScope scope, Simulator.ResetType resetType) {
        super.reset(clock);
        addVisibleCapsuleChangeListener();
        getDisplayables();
        tableProxy = dropProxy(tableProxy);
        findAProxy();
        if (resetType != Simulator.ResetType.SOFT) reset();
        strobe(null);
        return true;
    }

    private nova.visual.doc.Table dropProxy(nova.visual.doc.Table old) {
        if (old != null) old.setComponent((NSComponent) null);
        return null;
    }

    /**
     * The table element is taken when this is the only instance of its capsule or the visible one.
     */
    private void findAProxy() {
        if (simulator == null) return;
        if (capsule != null && !capsule.isUnique() && !capsule.isVisible()) {
            tableProxy = dropProxy(tableProxy);
            return;
        }
        nova.visual.doc.Table found = (nova.visual.doc.Table) findProxy(getMoniker(), simulator.getScenario(),
                nova.visual.doc.Table.class);
        if (found == tableProxy) return;
        dropProxy(tableProxy);
        tableProxy = found;
        if (tableProxy == null) return;
        tableProxy.setComponent(this);
        for (int page = 0; page < displayNames.size(); page++) {
            Vector names = (Vector) displayNames.elementAt(page);
            Object title = titleArray != null && page < titleArray.length ? titleArray[page] : null;
            tableProxy.setColumns(page, title == null ? null : title.toString(),
                    (String[]) names.toArray(new String[0]));
        }
    }

    @Override
    public void init(SimManagers.DisplayManager displayManager) {
    }

    @Override
    public void reset() {
        lastTime = Double.NaN;
        if (tableProxy != null) tableProxy.clear();
    }

    /**
     * Adds one row per page the first time it is strobed at a new step time, outside the inner stages
     * of a step, on the steps the clock records and not after the end time.
     */
    @Override
    public void strobe(Object snapshot) {
        if (tableProxy == null || clock == null || clock.currentTime == null) return;
        double now = clock.currentTime.doubleValue();
        if (clock.time != null && clock.time.doubleValue() != now || clock.ticker % clock.dri != 0) return;
        if (now > clock.endTime || (!Double.isNaN(lastTime) && now <= lastTime)) return;
        lastTime = now;
        for (int page = 0; page < displayables.size(); page++) {
            Vector sources = (Vector) displayables.elementAt(page);
            Object[] row = new Object[sources.size()];
            for (int i = 0; i < row.length; i++) {
                Object value = ValueQuery.toJava(((Plottable) sources.elementAt(i)).getValue(now));
                row[i] = value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
            }
            tableProxy.addRow(page, now, row);
        }
    }

    @Override
    public void show() {
    }

    @Override
    public void terminate() {
    }

    @Override
    public boolean isVisible() {
        return tableProxy != null && tableProxy.isShown();
    }

    @Override
    public boolean isPinned() {
        return tableProxy != null && tableProxy.isPinned();
    }

    @Override
    public void setPinned(boolean flag) {
        if (tableProxy != null) tableProxy.setPinned(flag);
    }

    @Override
    public int compareTo(Display display) {
        // Plug-ins go before tables, as before graphs.
        return display instanceof VPlugin ? 1 : 0;
    }

    @Override
    public Double currentValue() {
        return 0.0;
    }

    @Override
    public void delete() {
        tableProxy = dropProxy(tableProxy);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (capsule == null) return;
        if (capsule.isMe((String) event.getOldValue()) || capsule.isMe((String) event.getNewValue()))
            findAProxy();
    }

    @Override
    public String toString() {
        return String.format("[Object Table %s]", name);
    }
}
