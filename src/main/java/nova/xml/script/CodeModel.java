/*
 * Holds a code block's source and the input, output and state names parsed from text, numbering
 * its ports for the chips that use it.
 */
package nova.xml.script;

public class CodeModel extends ModelElement
{
    public String[] inputNames;
    public String[] outputNames;
    public String[] stateNames;
    public String source;
    public Boolean cacheable;    // can be null
    public Boolean post;

    public CodeModel(String name, String inputsText, String outputsText, String stateText, String source, Boolean cacheable, boolean post)
    {
        super(name);
        this.inputNames = nova.visual.doc.CodeModel.splitNames(inputsText);
        this.outputNames = nova.visual.doc.CodeModel.splitNames(outputsText);
        this.stateNames = nova.visual.doc.CodeModel.splitNames(stateText);
        this.source = source;
        this.cacheable = cacheable;
        this.post = post;
    }

    // inputs come first, then outputs

    public String indexLabel(int index)
    {
        // With inputs a and b, index 2 gives the first output name; an index past both arrays
        // throws ArrayIndexOutOfBoundsException.
        return (index < inputNames.length) ? inputNames[index] : outputNames[index - inputNames.length];
    }

    public String typeName()
    { return "CodeModel"; }
}
