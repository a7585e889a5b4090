/*
 * Chooses and holds the maker for a display schema. The constructor resolves the schema, maps its
 * "specifies" string to a DisplayType and builds a table, graph or plugin maker, and both
 * newInstance methods delegate to that maker. getScenarioProp is the shared helper the makers use
 * to pull one property from every page.
 */
package nova.script;

import java.util.Map;
import java.util.Vector;

import nova.script.host.Display;
import nova.script.host.DisplayType;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

public class DisplayGen extends Generator
{
    public DisplayType displayType;
    public Generator maker = null;

    public DisplayGen(Object obj)
    {
        this(null, obj);
    }

    public DisplayGen(String name, Object obj)
    {
        if (obj instanceof String)
        {
            // A string argument names a schema registered in the global __classreg__ map.
            obj = ((Map) Engine.getGlobal("__classreg__")).get(obj);
            if (obj == null) throw Context.reportRuntimeError("DisplayGen: argument not found");
        }
        Map schema = (Map) obj;
        String dt = (String) schema.get("specifies");
        try
        {
            displayType = Enum.valueOf(DisplayType.class, dt.toUpperCase());
        }
        catch (Exception e)
        {
            // A missing or unknown "specifies" value falls back to RASTER, which gets no maker.
            displayType = DisplayType.RASTER;
        }

        // Only TABLE, GRAPH and PLUGIN set a maker. For any other type, maker stays null and
        // newInstance gives null.
        switch (displayType)
        {
            case TABLE:
                maker = new DisplayGen$TableMaker(this, name, schema);
                break;
            case GRAPH:
                maker = new DisplayGen$GraphMaker(this, name, schema);
                break;
            case PLUGIN:
                maker = new DisplayGen$VPluginMaker(this, name, schema);
                break;
        }
    }

    @Override
    public String getClassName()
    {
        return "DisplayGen";
    }

    @Override
    public Display newInstance()
    {
        return maker == null ? null : (Display) maker.newInstance();
    }

    @Override
    public Display newInstance(String name)
    {
        return maker == null ? null : (Display) maker.newInstance(name);
    }

    // Converts JS data vectors to Java objects if necessary

    Vector getScenarioProp(Object[] pages, String prop)
    {
        Vector propList = new Vector();
        for (Object page : pages)
        {
            // Every page must be a Map; a page that lacks the property adds null, so list
            // positions stay aligned with page indices.
            Object obj = ((Map) page).get(prop);
            if (obj instanceof String)
            {
                obj = NSUtil.stringToArray((String) obj);
            }
            // Script arrays, including those made from strings, become Java Object arrays; other
            // non-null values pass through unchanged.
            obj = (obj == null) ? null
                    : ((obj instanceof NativeArray) ? new ComponentProxy.ArrayConverter().toJava(obj, Object.class).toArray()
                    : obj);
            propList.add(obj);
        }
        return propList;
    }
}
