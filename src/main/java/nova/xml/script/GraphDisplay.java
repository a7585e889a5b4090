package nova.xml.script;

public class GraphDisplay extends TableDisplaySpec
{
    public Integer order2;
    public String label;
    public Double rangeMin;
    public Double rangeMax;

    public GraphDisplay(ModelElement source, int column, String target, Double min, Double max, String label,
        Integer order)
    {
        // super receives label, while this class's label field stores target.
        super(source, column, label);

        this.order2 = order;

        this.label = target;
        this.rangeMin = min;
        this.rangeMax = max;
    }

    // use this to create with no input var...

    public GraphDisplay(int rowId, int column, String label, Double min, Double max, String displayLabel, int order)
    {
        // There is no source, so GraphInfo leaves this display out when writing.
        super(null, column, displayLabel);
        this.row = rowId;
        this.order2 = order;
        this.label = label;
        this.rangeMin = min;
        this.rangeMax = max;
    }

    ////

    public String typeName() { return "GraphDisplay"; }
}
