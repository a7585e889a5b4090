package nova.xml.script;

import java.util.Vector;

public class TableSpec extends ModelElement
{
	public String title;
	public Vector pages = new Vector();

	/**
	 * Short form: from and to become min and max, and value, type, subsystem and title are all
	 * "0".
	 */
	public TableSpec( int id, String name, String from, String to )
	{
		this( id, name, "0", from, to, "0", "0", "0");
	}

	public TableSpec(int id, String name, String value, String min, String max, String typeStr, String subsystem,
					 String title)
	{
		super(name, value, id, min, max, typeStr, subsystem);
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
