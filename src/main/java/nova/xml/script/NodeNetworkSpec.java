package nova.xml.script;

/**
 * Element whose port names come from the node model rather than from its own list. The agent
 * name set through setAgentName is kept in node and written out as the node entry.
 */
public class NodeNetworkSpec extends ModelElement implements AgentHolder, Labeled {
	public String node = "";
	public String connector = "null";
	public String className;
	public int count;
	public Model model;
	
	public NodeNetworkSpec(int order, String name, String key, String x, String y, String width, String height, int count, String connector) {
		super(name, key, order, x, y, width, height);
		this.count = count;
		this.connector = connector;
	}
	
	@Override
	public String indexLabel(int index) {
		// model has to be assigned before any link is written, since every port label is
		// looked up here.
		return model.indexLabel(index);
	}
	
	public Model getModel() {
		return model;
	}

	@Override
	public void appendLink(ModelElement upstream, int sourcePort,int targetPort,StringBuffer buffer,int indent) 
	{
		String destName = indexLabel(targetPort);
		buffer.append(ScriptWriter.indent(indent));
		// A Labeled source is written as 'fullName.label'. For example, target "in" and source
		// "net.a" port "out" give in: 'net.a.out',
		if (upstream instanceof Labeled) {
			String sourceName = ((Labeled)upstream).indexLabel(sourcePort);
			buffer.append(String.format("%s: '%s.%s',\n",destName,upstream.getFullName(),sourceName));	
		} else if (upstream instanceof PluginNode) {
			String sourceName = ((PluginNode)upstream).formatLabel(sourcePort);
			buffer.append(String.format("%s: '%s',\n",destName,sourceName));
		} else
			buffer.append(String.format("%s: '%s',\n",destName,upstream.getFullName()));	
	}

	@Override
	public void setAgentName(String name) {
		node = name;
	}

	@Override
	public String getAgentName() {
		return node;
	}

	@Override
	public String typeName() { return "NodeNetwork"; }
	
	@Override
	public void appendSpec(StringBuffer buffer,int indent) {
		super.appendSpec(buffer,indent);
		buffer.append(indent(indent)).append("count: " + count + ",\n");
		// Without an initializer the node schema is the model's.
		String nodeName = (node != null && node.length() > 0) ? node : (model == null ? null : ScriptWriter.sanitizeName(model.getName()));
		if (nodeName != null) buffer.append(indent(indent)).append("node: " + nodeName + ",\n");
		buffer.append(indent(indent)).append("connector: " + quoteValue(connector,indent) + ",\n");
		appendInputs(buffer,indent);
	}
}
