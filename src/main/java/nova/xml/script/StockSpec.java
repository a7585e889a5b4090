package nova.xml.script;

import java.util.Vector;

public class StockSpec extends ModelElement
{
	public int history;
	public String label;
	public String repeaterNormal;
	public String initialValue;
	public Boolean nonNegative;
	public Vector successors = new Vector();
	public Vector predecessors = new Vector();

	/**
	 * The superclass takes its arguments in (name, key, id, ...) order, not in this
	 * constructor's order.
	 */
	public StockSpec(int id, String name, String key, String x, String y, String width, String height,
					 Boolean nonNegative, String history, String repeaterNormal, String initialValue)
	{
		super(name, key, id, x, y, width, height);
		this.nonNegative = nonNegative;
		// A null history means 0. Non-numeric text throws NumberFormatException here.
		this.history = history==null?0:Integer.parseInt(history);
		this.repeaterNormal = repeaterNormal;
		this.initialValue = initialValue;
	}

	@Override
	public String typeName() { return "Stock"; }

	@Override
	public void appendSpec(StringBuffer buffer, int depth) {
		buffer.append(indent(depth)).append("specifies: 'Sequence',\n");

		// append the initialValue
		if( initialValue != null )
			buffer.append(indent( depth )).append( "initial: " + quoteValue( initialValue, depth ) + ",\n" );

		// append the history, if positive
		if (history > 0)
			buffer.append(indent(depth)).append("history: "+ history +",\n");

		// append the nonNegative flag
		buffer.append(indent(depth)).append("nonNegative: "+ nonNegative +",\n");

		// return early if there's no flow
		if( successors.size() ==  0 ) return;

		// append flow contents
		FlowSpec flowArrow = (FlowSpec)successors.elementAt(0);
		buffer.append(indent(depth))
				.append("next: " + quoteValue(flowArrow.expression, depth) + ",\n");
	}
}
