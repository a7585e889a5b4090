/*
 * Describes an instance of a sub-model as a script component, referencing its base Model and, when
 * clocked, its clock settings. Port names and the keys from keyFor both come from that Model's
 * indexLabel. appendSpec writes its inputs block through this class's appendLink.
 */
package nova.xml.script;

public class Chip extends ModelElement implements Labeled
{
    public Model model;

    public Double clockPeriod;
    public Double clockOffset;
    public Double clockPhase;
    public String clockUnit;
    public Boolean clocked;
    public Boolean soft;

    public Chip(int order, String name, String key, String x, String y, String width, String height,
        Model model, Boolean clocked, boolean soft, String period, String offset, String phase, String unit)
    {
        super(name, key, order, x, y, width, height);

        this.model = model;
        this.clocked = clocked;
        this.soft = soft;

        // convert back from milliseconds

        clockPeriod = (period == null) ? null : Double.valueOf(Double.parseDouble(period) / 1e3);
        // Like the period, each text is divided by 1000, so "2500" becomes 2.5; text that is not a
        // number throws NumberFormatException.
        clockOffset = (offset == null) ? null : Double.valueOf(Double.parseDouble(offset) / 1e3);
        clockPhase = (phase == null) ? null : Double.valueOf(Double.parseDouble(phase) / 1e3);

        clockUnit = unit;
    }

    public Model getModel()
    { return model; }

    public String getFullName()
    {
        // Unlike the inherited rule, a name equal to the type name gets no suffix, and only a
        // positive id adds one. A chip named Chip with key 0 stays Chip, while key 3 gives Chip_3.
        return name + (numericId > 0 ? "_" + instanceKey : "");
    }

    public String indexLabel(int index)
    {
        return model.indexLabel(index);
    }

    ////

    // sources outside the chip are referenced through Super
    public void appendLink(ModelElement other, int srcIndex, int destIndex, StringBuffer buf, int level)
    {
        String label = model.indexLabel(destIndex);

        buf.append(ScriptWriter.indent(level));

        if (other instanceof Labeled)
        {
            String otherLabel = ((Labeled)other).indexLabel(srcIndex);

            String str = String.format("%s: 'Super.%s.%s',\n", label, other.getFullName(), otherLabel);

            buf.append(str);
        }

        else if (other instanceof PluginNode)
        {
            // Plugin sources are not prefixed with Super.
            String s = String.format("%s: '%s',\n", label, ((PluginNode)other).formatLabel(srcIndex));

            buf.append(s);
        }

        else
        {
            String str = String.format("%s: 'Super.%s',\n", label, other.getFullName());

            buf.append(str);
        }
    }

    public String typeName()
    { return "Chip"; }

    public String indexText(int index)
    { return model.indexLabel(index); }

    public String keyFor(Integer key)
    {
        String index = indexText(key.intValue());
        // With full name Pump_3 and port label rate, the key is Pump_3.rate.
        return getFullName() + "." + index;
    }

    public void appendSpec(StringBuffer buf, int level)
    {
        // The type line is written here instead of by the inherited appendSpec, choosing
        // ClockedChip or Chip. clocked must not be null, since it is unboxed.
        buf.append(indent(level)).append("specifies: \"" +
            (clocked.booleanValue() ? "Clocked" : "") + "Chip\",\n");

        buf.append(indent(level)).append("base: " + quoteValue(model.getFullName(), level) + ",\n");

        if (clocked)
        {
            if (soft) buf.append(indent(level)).append("soft: true,\n");

            // %f prints six decimals, so a 2.5 period appears as 2.500000.
            buf.append(indent(level)).append(
                String.format("clock: [%f, %f, %f, \"%s\"],\n",
                    clockPeriod, clockOffset, clockPhase, clockUnit));
        }

        this.appendInputs(buf, level);
    }
}
