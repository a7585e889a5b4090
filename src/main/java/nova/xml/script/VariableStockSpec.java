package nova.xml.script;

import java.util.Vector;

public class VariableStockSpec extends ModelElement
{
	public Boolean nonNegative;
	public int history;
	public String repeaterNormal, sourceName, targetName, initialValue=null, primeValue=null;
	public Vector primeTerms = new Vector();
	public Vector terms = new Vector();
	public boolean isVariable = false;

	public VariableStockSpec(int id, String name, String key, String x, String y, String width, String height,
							 Boolean nonNegative, String history, String repeaterNormal, String initialValue)
	{
		super(name, key, id, x, y, width, height);
		this.nonNegative = nonNegative;
		// A null history means 0. Non-numeric text throws NumberFormatException.
		this.history = history==null?0:Integer.parseInt(history);
		this.repeaterNormal = repeaterNormal;
		this.initialValue = initialValue;
	}

	@Override
	public String typeName() { return "Stock"; }

	@Override
	public void appendSpec(StringBuffer b, int d)
	{
		b.append( indent( d ) ).append( "specifies: " + (isVariable?"'Variable'":"'Stock'") + ",\n" );

		// append the initialValue
		if( initialValue != null )
			b.append( indent( d ) ).append( "initial: " + quoteValue( initialValue, d ) + ",\n" );

		// append the nonNegative flag
		b.append( indent( d ) ).append( "nonNegative: " + nonNegative + ",\n" );

		// append the prime value, if any
		if( primeValue != null )
			b.append( indent( d ) ).append( "prime: " + quoteValue( primeValue, d ) + ",\n" );

		// append the history, if positive
		if( history > 0) b.append( indent( d ) ).append( String.format( "history: %d,\n", history ) );

		// return early if there's no prime flow or this is a stock
		if( !isVariable ) return;
		if( primeTerms.size() == 0 ) return;

		// append prime flow contents
		FlowSpec flowArrow = (FlowSpec)primeTerms.elementAt( 0 );
		b.append( indent( d ) ).append( "prime: " + quoteValue( flowArrow.expression, d ) + ",\n" );
	}
}
