/*
 * Describes a simulation world element: grid size, agent count, layout and motion flags, and the
 * linked cell and agent models. indexLabel maps a flat pin index onto four sections taken from
 * those models, and appendLink uses it to name the local side of each link. appendSpec writes the
 * world's properties after the base element's.
 */
package nova.xml.script;

public class SimWorldSpec extends ModelElement implements AgentHolder, Labeled {

	public int rows, cols, count;
	public boolean hexLayout, discreteMotion;
	public String cell = "NONE";
	public String agent = "NONE";
	public Model cellModel, agentModel;

	public SimWorldSpec(int id, String name, String key, String x, String y, String width, String height,
						int rows, int cols, int count, boolean hexLayout, boolean discreteMotion)
	{
		super(name, key, id, x, y, width, height);
		this.rows = rows;
		this.cols = cols;
		this.count = count;
		this.hexLayout = hexLayout;
		this.discreteMotion = discreteMotion;
	}

	/**
	 * Sections run as agent inputs (with Init_Count first), cell inputs, agent outputs (with AData
	 * first), then cell outputs. With 2 agent inputs and 1 cell input, index 0 is Init_Count, 1–2
	 * are the agent inputs, 3 is the cell input and 4 is AData. A null model contributes no
	 * entries to its section.
	 */
	@Override
	public String indexLabel(int index)
	{
		// first calculate the section sizes
		int agentIns = (agentModel==null?0:agentModel.inputVars.size())+1;// +1 for the Init_Count slot
		int cellIns = cellModel==null?0:cellModel.inputVars.size();
		int agentOuts =1+(agentModel==null?0:agentModel.outputVars.size()); // +1 for the AData slot
		int cellOuts = cellModel==null?0:cellModel.outputVars.size();

		// now iterate through the sections
		// agent model inputs
		if (index == 0) return "Init_Count";
		if (index < agentIns) return ((TermSpec) agentModel.inputVars.get(index - 1)).getFullName();
		// Each subtraction rebases index so the next section starts at zero.
		index -= agentIns;
		// cell model inputs
		if (index < cellIns) return ((TermSpec) cellModel.inputVars.get(index)).getFullName();
		index -= cellIns;
		// agent model outputs
		if (index == 0) return "AData";
		if (index < agentOuts)
			return ((TermSpec) agentModel.outputVars.get(index + agentIns - 2)).getFullName();
		index -= agentOuts;
		// cell model outputs
		if (index < cellOuts)
			return ((TermSpec) cellModel.outputVars.get(index + cellIns)).getFullName();
		return null; // N.B. invalid!
	}

	public Model getCellModel() { return cellModel; }

	public Model getAgentModel() { return agentModel; }

	/**
	 * Writes one "key: 'value'" line keyed by this world's label for index. A Labeled element
	 * gives "fullName.label" for linkID, a PluginNode gives its own formatted label, and anything
	 * else gives just its full name.
	 */
	@Override
	public void appendLink(ModelElement element, int linkID, int index, StringBuffer buffer, int tab)
	{
		String iLabel = indexLabel(index);
		buffer.append(ScriptWriter.indent(tab));

		if(element instanceof Labeled ) {
			String label = ((Labeled)element).indexLabel( linkID );
			buffer.append( String.format("%s: '%s.%s',\n", iLabel, element.getFullName(), label ));
		}
		else if( element instanceof PluginNode ) {
			String label = ((PluginNode)element).formatLabel( linkID );
			buffer.append( String.format("%s: '%s',\n", iLabel, label ));
		}
		else buffer.append( String.format("%s: '%s',\n", iLabel, element.getFullName() ));
	}

	/**
	 * The AgentHolder name accessors read and write the cell field, while setAgent and getAgent
	 * hold the separate agent field.
	 */
	@Override
	public void setAgentName( String name ) { cell = name; }
	@Override
	public String getAgentName() { return cell; }
	public void setAgent(String name) { agent = name; }
	public String getAgent() { return agent; }

	@Override
	public String typeName() { return "SimWorld"; }

	@Override
	public void appendSpec(StringBuffer buffer, int depth) {
		super.appendSpec(buffer, depth);
		// Count and dimensions are written bare; rows and cols come out as integers inside one
		// nested object.
		buffer.append(indent(depth)).append("count: "+count+",\n");
		buffer.append(indent(depth)).append(String.format("dimension: {rows: %d, cols: %d},\n", rows, cols));

		buffer.append(indent(depth)).append("agent: " + formatValue(agent, depth, true) + ",\n");
		buffer.append(indent(depth)).append("cell: " + formatValue(cell, depth, true) + ",\n");

		// The two flags are turned into words: true gives "discrete" and "hexagonal", false gives
		// "continuous" and "cartesian".
		buffer.append(indent(depth)).append("motion: " + quoteValue(discreteMotion?"discrete":"continuous", depth) + ",\n");
		buffer.append(indent(depth)).append("layout: " + quoteValue(hexLayout?"hexagonal":"cartesian", depth) + ",\n");

		appendInputs(buffer, depth);
	}
}
