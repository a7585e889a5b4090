package nova.script.util;

import nova.common.ValueQuery;

/**
 * A component whose values are read by pin name, as a plug-in pin reads them.
 */
public interface PinnedValueProvider {

    Object getValue(Double time, String name, ValueQuery query);
}
