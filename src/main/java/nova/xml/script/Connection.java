/*
 * Records one directed link from a source element's port to a target element's port; appendInputs
 * reads these to write a target's inputs block.
 */
package nova.xml.script;

public class Connection extends ModelElement
{
    public ModelElement target;
    public int targetPort;

    public int sourcePort;
    public ModelElement source;

    public Connection(ModelElement target, int targetPort, ModelElement source, int sourcePort)
    {
        this.target = target;
        this.targetPort = targetPort;
        this.source = source;
        this.sourcePort = sourcePort;
    }

    public String toString()
    { return "[" + source.toString() + "=>" + target.toString() + "]"; }

    public String typeName()
    { return "Connection"; }
}
