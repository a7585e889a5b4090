/*
 * Describes a term element with an expression, flags, an optional plugin reference and a sort
 * order. compareTo orders terms by sortOrder. appendSpec writes the kind label and set flags, then
 * the expression. A missing expression is first looked up from a plugin node in the current model.
 */
package nova.xml.script;

public class TermSpec extends ModelElement implements Comparable {

	public Boolean property = false, batched = false;

	public double minValue = 0;
	public double maxValue = 0;
	public double stepSize = 0;

	public String expression, graphTerm;
	// names the plugin node to pull the expression from when it is missing
	public String expressionRef = null;


	public TermSpec(int id
		, String name
		, String key
		, String x
		, String y
		, String width
		, String height
		, String expression
		, Boolean termGraphTerm
		, String expRef ) {
		super(name, key, id, x, y, width, height);
		this.expression = expression;
		expressionRef = expRef;
		// termGraphTerm is unboxed here, so it must not be null; the flag is kept as the string
		// "true" or "false".
		graphTerm = Boolean.toString(termGraphTerm);
	}

	/**
	 * The result is the difference of the orders, e.g. 3 against 5 gives -2; the default order is
	 * -1.
	 */
	public int compareOrder(TermSpec that) { return this.sortOrder - that.sortOrder; }

	public TermKind termKind = TermKind.Plain;
	public int sortOrder = -1;

	@Override
	public String typeName() { return "Term"; }

	@Override
	public void appendSpec( StringBuffer buffer, int depth )
	{
		buffer.append( indent( depth ) ).append( "specifies: '" + termKind.label + "',\n" );
		if( Boolean.parseBoolean( graphTerm ) )
			buffer.append( indent( depth ) ).append( "graphterm: true,\n" );
		if( property )
			buffer.append( indent( depth ) ).append( "property: true,\n" );

		// a missing expression is pulled from the plugin node named by expressionRef
		if( expression == null && expressionRef != null && currentModel != null ){
			// Once a match fills expression, later calls skip this search. If no node matches,
			// expression stays null and no exp line is written.
			for( PluginNode node : (Iterable<PluginNode>) currentModel.plugins )
				if( node.className.equals( expressionRef ) ){
					expression = node.findTarget( getFullName() );
					break;
				}
		}

		if( expression != null )
			buffer.append( indent( depth ) ).append( "exp: " + quoteValue( expression, depth ) + ",\n" );
	}

	public int depth = -1;

	/**
	 * Any argument that is not a TermSpec throws ClassCastException.
	 */
	@Override
	public int compareTo( Object o ) {
		return compareOrder( (TermSpec) o );
	}
}
