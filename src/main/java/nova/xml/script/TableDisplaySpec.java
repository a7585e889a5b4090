/*
 * Describes one table column, either tied to a source element or given by row and column, along
 * with its display label.
 */
package nova.xml.script;

public class TableDisplaySpec extends ModelElement
{
	public ModelElement source;
	public String displayLabel;
	public int row;
	public int column;

	/**
	 * The row-based form leaves source null, and TableInfoSpec skips such entries when writing.
	 */
	public TableDisplaySpec( int row, int column, String displayLabel )
	{
		this.row = row;
		this.column = column;
		this.displayLabel = displayLabel;
	}

	/**
	 * The source-based form leaves row at 0.
	 */
	public TableDisplaySpec(ModelElement source, int column, String displayLabel)
	{
		this.source = source;
		this.column = column;
		this.displayLabel = displayLabel;
	}

	@Override
	public String typeName() { return "TableDisplay"; }
}
