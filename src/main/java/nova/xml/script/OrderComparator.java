/*
 * Orders terms by descending depth, so a depth-3 term sorts before a depth-1 one.
 */
package nova.xml.script;

import java.util.Comparator;

class OrderComparator implements Comparator
{
    final Model m_model;

    OrderComparator(Model model) { m_model = model; }

    public int compareOrder(TermSpec a, TermSpec b)
    { return b.depth - a.depth; }

    public int compare(Object a, Object b)
    { return compareOrder((TermSpec)a, (TermSpec)b); }
}
