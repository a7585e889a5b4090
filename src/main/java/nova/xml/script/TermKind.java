/*
 * Lists the three term kinds, each with the label TermSpec writes as its "specifies" value.
 */
package nova.xml.script;

public enum TermKind { Plain( "Term" ), InData( "InPin" ), OutData( "OutPin" );
	String label;
	TermKind( String label ) { this.label = label; }
}
