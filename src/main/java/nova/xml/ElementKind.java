/*
 * Lists each element kind of a project file with the tag names stored for it. The constructor
 * takes any number of names, and every constant here passes exactly one.
 */
package nova.xml;

import nova.visual.DocType;

/**
 * Element kinds of a project file with the tag names that identify them; tags match ignoring
 * case. Most names are DocType labels.
 */
public enum ElementKind
{
	PROJECT( "project" ),
	SCRIPT( "script" ),
	MODEL( "model" ),
	/**
	 * Labels read from DocType are fixed when this enum is initialized, so these tags follow
	 * whatever DocType returns.
	 */
	STOCK( DocType.STOCK.getLabel() ),
	TERM( DocType.TERM.getLabel() ),
	COMMAND( DocType.COMMAND.getLabel() ),
	TABLE( DocType.TABLE.getLabel() ),
	GRAPH( DocType.GRAPH.getLabel() ),
	SLIDER( DocType.SLIDER.getLabel() ),
	SPINNER( DocType.SPINNER.getLabel() ),
	DINPUT( DocType.DINPUT.getLabel() ),
	DOUTPUT( DocType.DOUTPUT.getLabel() ),
	CHIP( DocType.CHIP.getLabel() ),
	CODEMODEL( DocType.CODEMODEL.getLabel() ),
	CODECHIP( DocType.CODECHIP.getLabel() ),
	CELLMATRIX( DocType.CELLMATRIX.getLabel() ),
	/**
	 * CellNetwork is a literal, unlike the neighbouring constants, which take DocType labels.
	 */
	CELLNETWORK( "CellNetwork" ),
	NODENETWORK( DocType.NODENETWORK.getLabel() ),
	AGENTVECTOR( DocType.AGENTVECTOR.getLabel() ),
	SIMWORLD( DocType.SIMWORLD.getLabel() ),
	NETWORLD( DocType.NETWORLD.getLabel() ),
	FLOW( DocType.FLOW.getLabel() ),
	ARROW( DocType.ARROW.getLabel() ),
	CONNECTION( "connection" ),
	LABEL( DocType.LABEL.getLabel() ),
	FONT( "font" ),
	BGCOL( "bgcol" ),
	FGCOL( "fgcol" ),
	PHANTOM( "phantom" ),
	COMMENT( "comment" ),
	SOURCECLOUD( "sourceCloud" ),
	TARGETCLOUD( "targetCloud" ),
	DISPLAYS( "displays" ),
	DISPLAYINFO( "displayInfo" ),
	GRAPHINFO( "graphInfo" ),
	INDEXEDOBJ( "indexedobj" ),
	TABLEDISPLAY( "tabledisplay" ),
	GRAPHDISPLAY( "graphDisplay" ),
	PLUGIN( DocType.PLUGIN.getLabel() ),
	GRIDPLUGIN( "GridPlugin" ),
	PROPERTIES( "properties" ),
	ENTRY( "entry" ),
	INFO( "info" ),
	WEBROOT( "webroot" ),
	WEBNAME( "webname" );

	/**
	 * Package-private, and holds the varargs array exactly as the constructor received it.
	 */
	final String[] xmlNames;

	ElementKind( String... xmlNames ) { this.xmlNames = xmlNames; }
}
