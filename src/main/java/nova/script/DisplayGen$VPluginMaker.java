/*
 * Builds plugin displays from a schema. Construction reads the base, the in and out counts, the
 * labels, the inputs map and the unique and macro flags, and turns the labels into a script array.
 * Each newInstance call then passes these values to VPlugin.newVPlugin under the current name.
 */
package nova.script;

import java.util.Map;

import nova.script.host.Display;
import nova.script.host.VPlugin;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

public class DisplayGen$VPluginMaker extends Generator
{
    final DisplayGen owner;
    private Map params;

    public DisplayGen$VPluginMaker(DisplayGen owner, String pluginName, Map params)
    {
        this.owner = owner;
        this.params = params;
        vpluginParse(pluginName);
    }

    // Name under which this class is reported to the script engine

    @Override
    public String getClassName()
    {
        return "VPluginMaker";
    }

    private String pluginName, base;
    private NativeArray labels;
    private Integer inCount, outCount;
    private Map inputs;
    private boolean unique, macro;

    private void vpluginParse(String pluginName)
    {
        this.pluginName = pluginName;

        this.base = (String) params.get("base");

        Object ic = params.get("inCount");
        Object oc = params.get("outCount");
        Object labels = params.get("labels");
        // A single non-array label is wrapped in a one-element script array in the global scope,
        // so "x" becomes ["x"] and an absent label becomes [null]; Context.enter supplies the
        // context that newArray needs.
        if (labels instanceof NativeArray) this.labels = (NativeArray) labels;
        else {
            this.labels = (NativeArray) Context.enter().newArray(Engine.globalScope, new Object[] { labels });
            Context.exit();
        }

        // The counts stay null when the schema leaves them out, because jsToJava keeps the boxed
        // type.
        this.inCount = (Integer) Context.jsToJava(ic, Integer.class);
        this.outCount = (Integer) Context.jsToJava(oc, Integer.class);

        this.inputs = (Map) params.get("inputs");

        Object unq = params.get("unique");
        Object mcr = params.get("macro");
        // An absent flag means false; any other value is converted to Boolean.
        unique = (unq == null) ? false : (Boolean) Context.jsToJava(unq, Boolean.class);
        macro = (mcr == null) ? false : (Boolean) Context.jsToJava(mcr, Boolean.class);
    }

    @Override
    public Display newInstance(String pluginName)
    {
        this.pluginName = pluginName;
        return newInstance();
    }

    @Override
    public Display newInstance()
    {
        Context.enter();
        VPlugin p = VPlugin.newVPlugin(pluginName, base, 0, 0, inCount, outCount, labels, unique, macro, inputs);
        Context.exit();
        return p;
    }
}
