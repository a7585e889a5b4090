package nova.xml.script;

import java.util.Comparator;
import java.util.Iterator;

class DependencyComparator implements Comparator
{
    final Model m_model;

    DependencyComparator(Model model) { m_model = model; }

    /**
     * Returns -1 when a has a connection into b, 1 when b has one into a, otherwise 0.
     */
    public int compareDependency(ModelElement a, ModelElement b)
    {
        // if a links into b then a comes first
        for (Iterator i = a.outgoing.iterator(); i.hasNext(); )
            if (b.equals(((Connection)i.next()).target))
                return -1;
        for (Iterator i = b.outgoing.iterator(); i.hasNext(); )
            if (a.equals(((Connection)i.next()).target))
                return 1;

        return 0;
    }

    public int compare(Object a, Object b)
    {
        return compareDependency((ModelElement)a, (ModelElement)b);
    }
}
