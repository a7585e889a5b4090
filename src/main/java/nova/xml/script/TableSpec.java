package nova.xml.script;

import java.util.Vector;

public class TableSpec extends ModelElement
{
	public String title;
	public Vector pages = new Vector();

	/**
	 * Short form: the key, width, height and title are all
	 * "0".
	 */
	public TableSpec( int id, String name, String x, String y )
	{
		this( id, name, "0", x, y, "0", "0", "0");
	}

	public TableSpec(int id, String name, String key, String x, String y, String width, String height,
					 String title)
	{
		super(name, key, id, x, y, width, height);
		this.title = title;
	}

	@Override
	public String typeName() {
		return "Table"; }

	@Override
	public void appendSpec(StringBuffer buffer, int depth)
	{
		super.appendSpec(buffer, depth);

		// Written even when empty, since the runtime reads it. Every page must be a TableInfoSpec
		// and is nested four spaces deeper.
		buffer.append(indent(depth)).append("pages: [\n");
		for (TableInfoSpec i : (Vector<TableInfoSpec>) pages)
			i.appendSpec(buffer, depth + 4);
		buffer.append(indent(depth)).append("],\n");
	}
}
