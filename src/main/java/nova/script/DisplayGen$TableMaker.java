/*
 * Builds table displays from a schema's "pages" array. Construction gathers each page's title and
 * display values through the owner's getScenarioProp, and each newInstance creates a Table under
 * the current name and sets those arrays on it.
 */
package nova.script;

import java.util.Map;
import java.util.Vector;

import nova.script.host.Display;
import nova.script.host.Table;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

public class DisplayGen$TableMaker extends Generator
{
    final DisplayGen owner;
    private Map params;

    public DisplayGen$TableMaker(DisplayGen owner, String tableName, Map params)
    {
        this.owner = owner;
        this.params = params;
        tableParse(tableName);
    }

    // Name under which this class is reported to the script engine
    @Override
    public String getClassName()
    {
        return "TableMaker";
    }

    private Vector titles, displays;
    private String tableName;

    private void tableParse(String tableName)
    {
        this.tableName = tableName;
        // A missing "pages" entry throws NullPointerException and a non-array value throws
        // ClassCastException.
        Object[] pagev = ((NativeArray) params.get("pages")).toArray();
        titles = owner.getScenarioProp(pagev, "title");
        displays = owner.getScenarioProp(pagev, "display");
    }

    @Override
    public Display newInstance(String tableName)
    {
        // The stored name persists for later no-argument calls.
        this.tableName = tableName;
        return newInstance();
    }

    @Override
    public Display newInstance()
    {
        Context.enter();
        Table t = Table.newTable(tableName);
        Context.exit();

        // Both arrays hold one entry per page, in page order.
        if (titles != null) t.setTitle(titles.toArray());
        if (displays != null) t.setDisplay(displays.toArray());
        return t;
    }
}
