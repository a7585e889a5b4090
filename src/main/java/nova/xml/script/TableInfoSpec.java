package nova.xml.script;

import java.util.Vector;

public class TableInfoSpec extends ModelElement
{
	public Boolean visible, editable, sortable;
	public int width;
	public Vector displays = new Vector();

	public TableInfoSpec( String name, Boolean visible, Boolean editable, Boolean sortable, int width )
	{
		super( name );
		this.visible = visible;
		this.editable = editable;
		this.sortable = sortable;
		this.width = width;
	}

	@Override
	public String typeName() { return "TableInfo"; }

	@Override
	public void appendSpec( StringBuffer b, int d )
	{
		// collect the display names
		Vector displayNames = new Vector();
		for( TableDisplaySpec spec : (Vector<TableDisplaySpec>) displays )
			if( spec.source != null )
				displayNames.add( ScriptWriter.formatTarget( spec ) );

		b.append( indent( d ) ).append( "{" + ( name == null ? "" : "title: '" + nova.xml.DocumentWriter.escape( name ) + "', " ) + "display: " );
		b.append( "[" );
		boolean first = true;
		for( String name : (Vector<String>) displayNames )
		{
			if( first ) first = false;
			else b.append( ", " );
			b.append( "'" + name + "'" );
		}
		b.append( "]},\n" );
	}
}
