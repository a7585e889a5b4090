package nova.xml.script;

import java.util.Comparator;
import java.util.Iterator;

class DependencyComparator implements Comparator
{
    final Model m_model;

    DependencyComparator(Model model) { m_model = model; }

    /**
     * Returns -1 when a has a connection into b, otherwise 1. It never returns 0.
     */
    public int compareDependency(ModelElement a, ModelElement b)
    {
        // if a links into b then a comes first
        for (Iterator i = a.outgoing.iterator(); i.hasNext(); )
            if (b.equals(((Connection)i.next()).target))
                return -1;

        return 1;
    }

    public int compare(Object a, Object b)
    {
        return compareDependency((ModelElement)a, (ModelElement)b);
    }
}
