/*
 * Describes one table page with display flags, a rate and a list of column displays. It writes
 * itself as a single object line holding an optional title and the targets of its sourced
 * displays.
 */
package nova.xml.script;

import java.util.Vector;

public class TableInfoSpec extends ModelElement
{
	/**
	 * These flags and rate are stored but not written by appendSpec.
	 */
	public Boolean compDisplay, collectDisplay, repeaterNormal;
	public int rate;
	/**
	 * Must hold only TableDisplaySpec entries, because appendSpec casts each one.
	 */
	public Vector displays = new Vector();

	public TableInfoSpec( String name, Boolean compDisplay, Boolean collectDisplay, Boolean repeaterNormal, int rate )
	{
		super( name );
		this.compDisplay = compDisplay;
		this.collectDisplay = collectDisplay;
		this.repeaterNormal = repeaterNormal;
		this.rate = rate;
	}

	@Override
	public String typeName() { return "TableInfo"; }

	/**
	 * For title "Sales" and two sourced displays this writes "{title: 'Sales', display: ['a',
	 * 'b']},". A null title drops the title part, and no sources gives "display: []".
	 */
	@Override
	public void appendSpec( StringBuffer b, int d )
	{
		// collect the display names
		Vector displayNames = new Vector();
		// Entries without a source have no target to format, so they are left out.
		for( TableDisplaySpec spec : (Vector<TableDisplaySpec>) displays )
			if( spec.source != null )
				displayNames.add( ScriptWriter.formatTarget( spec ) );

		b.append( indent( d ) ).append( "{" + ( name == null ? "" : "title: '" + nova.xml.DocumentWriter.escape( name ) + "', " ) + "display: " );
		b.append( "[" );
		boolean first = true;
		// This loop variable shadows the field name, which has already been written above.
		for( String name : (Vector<String>) displayNames )
		{
			if( first ) first = false;
			else b.append( ", " );
			b.append( "'" + name + "'" );
		}
		b.append( "]},\n" );
	}
}
