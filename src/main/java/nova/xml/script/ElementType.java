/*
 * Enumerates the XML element kinds, each paired with alias strings. Most drawable kinds take their
 * alias from the matching DocType label, so those names follow that enum; the rest use fixed
 * literal strings.
 */
package nova.xml.script;

import nova.visual.DocType;

public enum ElementType
{
	PROJECT( "project" ),
	MODEL( "model" ),
	STOCK( DocType.STOCK.getLabel() ),
	TERM( DocType.TERM.getLabel() ),
	COMMAND( DocType.COMMAND.getLabel() ),
	CHIP( DocType.CHIP.getLabel() ),
	DINPUT( DocType.DINPUT.getLabel() ),
	DOUTPUT( DocType.DOUTPUT.getLabel() ),
	FLOW( DocType.FLOW.getLabel() ),
	SLIDER( DocType.SLIDER.getLabel() ),
	SPINNER( DocType.SPINNER.getLabel() ),
	ARROW( DocType.ARROW.getLabel() ),
	TABLE( DocType.TABLE.getLabel() ),
	GRAPH( DocType.GRAPH.getLabel() ),
	PLUGIN( DocType.PLUGIN.getLabel() ),
	/**
	 * Unlike its neighbours, this one uses a fixed literal instead of a DocType label.
	 */
	GRIDPLUGIN( "GridPlugin" ),
	CELLMATRIX( DocType.CELLMATRIX.getLabel() ),
	NODENETWORK( DocType.NODENETWORK.getLabel() ),
	AGENTVECTOR( DocType.AGENTVECTOR.getLabel() ),
	SIMWORLD( DocType.SIMWORLD.getLabel() ),
	NETWORLD( DocType.NETWORLD.getLabel() ),
	CODEMODEL( DocType.CODEMODEL.getLabel() ),
	CODECHIP( DocType.CODECHIP.getLabel() ),
	LABEL( DocType.LABEL.getLabel() ),
	GRAPHFUNCTION( "graphfunction" ),
	DATAPOINT( "datapoint" ),
	SOURCECLOUD( "sourceCloud" ),
	TARGETCLOUD( "targetCloud" ),
	DISPLAYS( "displays" ),
	DISPLAYINFO( "displayInfo" ),
	GRAPHINFO( "graphInfo" ),
	GRAPHDISPLAY( "graphDisplay" ),
	REPEATERMAP( "repeatermap" ),
	ADHOCREPEATERINFO( "adhocrepeaterinfo" ),
	DISTRIBREPEATERINFO( "distribrepeaterinfo" ),
	INCREMENTALREPEATERINFO( "incrementalrepeaterinfo" ),
	REPEATERVALUE( "repeatervalue" ),
	INDEXEDOBJ( "indexedobj" ),
	TABLEDISPLAY( "tabledisplay" ),
	PROPERTIES( "properties" ),
	PHANTOM( "phantom" ),
	ENTRY( "entry" ),
	FONT( "font" ),
	BGCOL( "bgcol" ),
	FGCOL( "fgcol" ),
	CONNECTION( "connection" ),
	COMMENT( "comment" ),
	INITIALIZER( "initializer" ),
	INFO( "info" ),
	CODEMODELPALLET( "codemodelpallet" );

	/**
	 * Holds the constructor's varargs; every constant here passes exactly one alias, so each array
	 * has length one.
	 */
	String[] aliases;

	/**
	 * The varargs array is stored as given, without a copy.
	 */
	ElementType( String... aliases ) { this.aliases = aliases; }
}
