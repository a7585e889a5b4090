/*
 * Renders the code models behind a set of code chips as script object entries. The constructor
 * reduces the chips to their distinct CodeModels, and render writes one entry per model.
 * writeEntry lays out the name, a code function, the type, fields, results, timing and caching
 * flags. writeFunction wraps the model's source in a function with a var line for locals and an
 * object literal return. List formatting is delegated to the ScriptWriter held in context.
 */
package nova.xml.script;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

class FunctionWriter
{
    /**
     * Supplies writeList for the fields and results arrays.
     */
    final ScriptWriter context;

    /**
     * A HashSet, so chips sharing one model yield a single entry, and render's output order
     * follows hash iteration, not chip order.
     */
    HashSet functionSet;

    public FunctionWriter(ScriptWriter context, Vector chips)
    {
        this.context = context;
        functionSet = new HashSet();
        // collect the unique CodeModels
        for( CodeChipSpec chip : (Vector<CodeChipSpec>)chips )
            functionSet.add( chip.codeModel );
    }

    /**
     * Concatenates every model's entry at the given depth; gives an empty string when there were
     * no chips.
     */
    public String render(int depth)
    {
        StringBuffer b = new StringBuffer();
        for( CodeModel model : (HashSet<CodeModel>) functionSet )
            writeEntry( model, b, depth );
        return b.toString();
    }

    private void writeEntry(CodeModel model, StringBuffer b, int d)
    {
        // Properties sit at depth+4; the function body lines land at depth+10 and its closing
        // brace at depth+8.
        b.append( ScriptWriter.indent( d ) ).append( String.format( "%s: {\n", model.name ) );
        b.append( ScriptWriter.indent( d + 4 ) ).append( "code: " );
        writeFunction( b, model, d + 8 );
        // Models without state names are "dynamic" and get no fields line. cacheable must not be
        // null.
        b.append( ScriptWriter.indent( d + 4 ) ).append( "type: '" + (model.stateNames.length == 0 ? "dynamic" : "static") + "',\n" );
        // Only static models, those with state names, get a fields line.
        if( model.stateNames.length > 0 ){
            StringBuffer fieldDecl = new StringBuffer();
            context.writeList( Arrays.asList( model.stateNames ), fieldDecl, true, true );
            b.append( ScriptWriter.indent( d + 4 ) ).append( "fields: " + fieldDecl + ",\n" );
        }
        StringBuffer resultDecl =  new StringBuffer();
        // Results are written even when outputNames is empty.
        context.writeList( Arrays.asList( model.outputNames ), resultDecl, true, true );
        b.append( ScriptWriter.indent( d + 4 ) ).append( "results: " + resultDecl + ",\n" );
        b.append( ScriptWriter.indent( d + 4 ) ).append( "when: '" + (model.post ? "post" : "pre") + "',\n" );
        b.append( ScriptWriter.indent( d + 4 ) ).append( "cacheable: " + model.cacheable.toString() + ",\n" );
        b.append( ScriptWriter.indent( d ) ).append( String.format( "},\n" ) );
    }

    /**
     * For inputs [a,b] and outputs [b,c] this emits "function(a,b){", then "var c;", then the
     * source lines, then "return {b:b,c:c};".
     */
    private void writeFunction(StringBuffer b, CodeModel m, int d)
    {
        // divide the body text into lines
        StringTokenizer lines = new StringTokenizer( m.source, "\n" );
        b.append( String.format( Locale.US, "function(%s){\n", joinNames( m.inputNames ) ) );
        // add var statement for any outputs which are not also inputs
        if( m.outputNames.length > 0 ){
            // An output that is also an input is already a parameter, so only the others need
            // declaring.
            Vector inputs = new Vector(), locals = new Vector();
            inputs.addAll( Arrays.asList( m.inputNames ) );
            for( String name : m.outputNames ) {
                if( !inputs.contains( name ) ) locals.add( name );
            }
            if( locals.size() > 0 ) {
                b.append( ScriptWriter.indent( d + 2 ) ).append( String.format( Locale.US, "var %s;\n", joinNames( (String[])locals.toArray( new String[]{} ) ) ) );
            }
        }
        // add each line indented 1 level
        while( lines.hasMoreElements() ) {
            String line = lines.nextToken();
            b.append( ScriptWriter.indent( d + 2 ) + line + "\n" );
        }
        // With no outputs, no return statement is written at all.
        if( m.outputNames.length > 0 ) {
            b.append( ScriptWriter.indent( d + 2 ) + String.format( Locale.US, "return %s;\n", buildLiteral( m.outputNames ) ) );
        }
        b.append( ScriptWriter.indent( d ) + "},\n" );
    }

    /**
     * Joins with bare commas, e.g. [x,y] gives "x,y"; an empty array gives "".
     */
    private String joinNames(String[] names)
    {
        StringBuffer b = new StringBuffer();
        for( int i = 0; i < names.length; i++ )
        {
            b.append( names[i] );
            if( i < names.length - 1 ) b.append( "," );
        }
        return b.toString();
    }

    /**
     * Maps each name to itself in shorthand-free form, e.g. [x,y] gives "{x:x,y:y}".
     */
    private String buildLiteral(String[] names)
    {
        StringBuffer b = new StringBuffer( "{" );
        for( int i = 0; i < names.length; i++ )
        {
            b.append( String.format(Locale.US, "%s:%s", names[i], names[i] ) );
            if( i < names.length - 1 ) b.append( "," );
        }
        b.append( "}" );
        return b.toString();
    }


}
