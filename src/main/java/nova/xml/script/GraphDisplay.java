package nova.xml.script;

public class GraphDisplay extends TableDisplaySpec
{
    public Integer color;
    public String scale;
    public Double rangeMin;
    public Double rangeMax;

    public GraphDisplay(ModelElement source, int column, String scale, Double min, Double max, String alias,
        Integer color)
    {
        // The alias becomes the display label, while scale is kept here.
        super(source, column, alias);

        this.color = color;

        this.scale = scale;
        this.rangeMin = min;
        this.rangeMax = max;
    }

    // use this to create with no input var...

    public GraphDisplay(int rowId, int column, String scale, Double min, Double max, String displayLabel, int color)
    {
        // There is no source, so GraphInfo leaves this display out when writing.
        super(null, column, displayLabel);
        this.row = rowId;
        this.color = color;
        this.scale = scale;
        this.rangeMin = min;
        this.rangeMax = max;
    }

    ////

    public String typeName() { return "GraphDisplay"; }
}
