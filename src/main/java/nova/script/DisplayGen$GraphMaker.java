/*
 * Builds graph displays from a schema whose "pages" array has one entry per page. Construction
 * collects each page's title, display, type and connectDots values through the owner's
 * getScenarioProp, and each newInstance creates a Graph and applies those lists to it.
 */
package nova.script;

import java.util.Map;
import java.util.Vector;

import nova.script.host.Display;
import nova.script.host.Graph;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

public class DisplayGen$GraphMaker extends Generator
{
    final DisplayGen owner;
    private Map params;

    public DisplayGen$GraphMaker(DisplayGen owner, String graphName, Map params)
    {
        this.owner = owner;
        this.params = params;
        graphParse(graphName);
    }

    @Override
    public String getClassName()
    {
        return "GraphMaker";
    }

    private Vector titles, displays, types, connectDots;
    private String graphName;

    private void graphParse(String graphName)
    {
        this.graphName = graphName;
        // "pages" must be a script array; a missing entry throws NullPointerException and any
        // other value fails the cast.
        Object[] pagev = ((NativeArray) params.get("pages")).toArray();
        titles = owner.getScenarioProp(pagev, "title");
        displays = owner.getScenarioProp(pagev, "display");
        types = owner.getScenarioProp(pagev, "type");
        connectDots = owner.getScenarioProp(pagev, "connectDots");
    }

    @Override
    public Display newInstance(String graphName)
    {
        // The given name replaces the stored one for later calls as well.
        this.graphName = graphName;
        return newInstance();
    }

    @Override
    public Display newInstance()
    {
        Context.enter();
        Graph t = Graph.newGraph(graphName);
        Context.exit();

        // Each list holds one entry per page, possibly null; types feed the series names and
        // connectDots the scatter flags.
        if (titles != null) t.setTitle(titles.toArray());
        if (displays != null) t.setDisplay(displays.toArray());
        if (connectDots != null) t.scatterFlags = connectDots.toArray();
        if (types != null) t.seriesNames = types.toArray();

        return t;
    }
}
