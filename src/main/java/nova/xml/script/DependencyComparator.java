package nova.xml.script;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

class DependencyComparator implements Comparator
{
    final Model m_model;
    final HashMap m_rank = new HashMap();

    DependencyComparator(Model model) { m_model = model; }

    /**
     * The longer chain of connections leading out of an element to elements of its own kind comes
     * first, so an element that links into another comes before it; equal chains compare as 0.
     * Each element's chain is measured once, so the order stays consistent even along a loop.
     */
    public int compareDependency(ModelElement a, ModelElement b)
    {
        return Integer.compare(rank(b), rank(a));
    }

    private int rank(ModelElement e)
    {
        Integer known = (Integer)m_rank.get(e);
        if (known != null)
            return known;
        m_rank.put(e, 0); // an element met again along a loop counts as 0
        int r = 0;
        for (Iterator i = e.outgoing.iterator(); i.hasNext(); )
        {
            ModelElement t = ((Connection)i.next()).target;
            if (t.getClass() == e.getClass())
                r = Math.max(r, 1 + rank(t));
        }
        m_rank.put(e, r);
        return r;
    }

    public int compare(Object a, Object b)
    {
        return compareDependency((ModelElement)a, (ModelElement)b);
    }
}
