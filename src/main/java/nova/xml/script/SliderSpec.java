/*
 * Describes a slider element by its low, high and current values plus a decimals count, and writes
 * them after the base element's properties.
 */
package nova.xml.script;

public class SliderSpec extends ModelElement
{
	public Double low = 0.0;
	public Double high = 0.0;
	public Double value = 0.0;
	public Integer decimals;

	public SliderSpec(int id, String name, String key, String x, String y, String width, String height,
					  Double low, Double high, Double sliderValue, Integer decimals)
	{
		super(name, key, id, x, y, width, height);
		this.low = low;
		this.high = high;
		this.value = sliderValue;
		this.decimals = decimals;
	}

	@Override
	public String typeName() { return "Slider"; }

	/**
	 * Values always get three decimal places whatever decimals holds, so 2.5 becomes "2.500". A
	 * null decimals is written as "dec: null".
	 */
	@Override
	public void appendSpec(StringBuffer buffer, int depth)
	{
		super.appendSpec(buffer, depth);

		buffer.append(indent(depth)).append(String.format("lo: %1.3f,\n", low));
		buffer.append(indent(depth)).append(String.format("hi: %1.3f,\n", high));
		buffer.append(indent(depth)).append("dec: " + decimals+",\n");
		buffer.append(indent(depth)).append(String.format("value: %1.3f,\n", value));
	}
}
