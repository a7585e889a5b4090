package nova.xml.script;

/**
 * A model script split into its method, property and plain code parts.
 */
public class SectionText
{
    public final String methods;
    public final String properties;
    public final String code;

    public SectionText(String methods, String properties, String code)
    {
        this.methods = methods;
        this.properties = properties;
        this.code = code;
    }
}
