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

		// Omitted when empty. Every page must be a TableInfoSpec and is nested four spaces deeper.
		if (pages.size() > 0) {
			buffer.append(indent(depth)).append("pages: [\n");
			for (TableInfoSpec i : (Vector<TableInfoSpec>) pages)
				i.appendSpec(buffer, depth + 4);
			buffer.append(indent(depth)).append("],\n");
		}
	}
}
