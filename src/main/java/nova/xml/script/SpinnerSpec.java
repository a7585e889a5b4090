/*
 * Describes a spinner element with two parallel value ranges, a match range and an expression
 * range. Each has its own low, high, value and decimals, and the expression side adds a base
 * value. appendSpec writes all nine after the base element's properties.
 */
package nova.xml.script;

public class SpinnerSpec extends ModelElement
{
	/**
	 * The match* fields feed the m-prefixed keys and the expr* fields feed the e-prefixed keys.
	 */
	public Double matchLow, matchHigh, matchValue, expressionBase;
	public Double exprLow, exprHigh, exprValue;
	public Integer matchDecimals, exprDecimals;

	/**
	 * The superclass takes its arguments in (name, key, id, ...) order, not in this
	 * constructor's order.
	 */
	public SpinnerSpec(int id, String name, String key, String x, String y, String width, String height, Double matchLow, Double matchHigh, Double matchValue,
					   Integer decimals, Double eLow, Double eHigh, Double eValue, Integer eDecimals, Double expressionBase)
	{
		super(name, key, id, x, y, width, height);

		this.matchLow = matchLow;
		this.matchHigh = matchHigh;
		this.matchValue = matchValue;
		// The constructor parameter decimals becomes matchDecimals; eDecimals becomes
		// exprDecimals.
		this.matchDecimals = decimals;

		this.exprLow = eLow;
		this.exprHigh = eHigh;
		this.exprValue = eValue;
		this.exprDecimals = eDecimals;

		this.expressionBase = expressionBase;
	}

	@Override
	public String typeName() { return "Spinner"; }

	/**
	 * Formatter prints "null" for a null argument, so an unset field comes out as, for example,
	 * "mdec: null". Values get three decimals, so 0.25 becomes "0.250".
	 */
	@Override
	public void appendSpec(StringBuffer buffer, int depth)
	{
		super.appendSpec(buffer, depth);

		buffer.append( indent( depth ) ).append(String.format("mlo: %1.3f,\n", matchLow));
		buffer.append( indent( depth ) ).append(String.format("mhi: %1.3f,\n", matchHigh));
		buffer.append( indent( depth ) ).append(String.format("mvalue: %1.3f,\n", matchValue));
		buffer.append( indent( depth ) ).append(String.format("mdec: %d,\n", matchDecimals));

		buffer.append( indent( depth ) ).append(String.format("elo: %1.3f,\n", exprLow));
		buffer.append( indent( depth ) ).append(String.format("ehi: %1.3f,\n", exprHigh));
		buffer.append( indent( depth ) ).append(String.format("evalue: %1.3f,\n", exprValue));
		buffer.append( indent( depth ) ).append(String.format("edec: %d,\n", exprDecimals));
		buffer.append( indent( depth ) ).append(String.format("ebase: %1.3f,\n", expressionBase));
	}
}
