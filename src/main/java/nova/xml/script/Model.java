/*
 * Holds one model's run settings and, in per-kind lists, the elements it contains, along with the
 * input and output maps that indexLabel numbers as ports. Times arrive as millisecond text and are
 * stored in seconds. sortByDependency and sortVariables reorder a list in place, using
 * DependencyComparator and OrderComparator.
 */
package nova.xml.script;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

public class Model extends ModelElement
{
    public String modelName;
    public String modelLabel;
    public String method;
    public double startTime;
    public double stopTime;
    public double stepTime;
    public int steps;
    public int dri;
    public boolean mainModel;
    public String extraText = null;
    public Vector stocks = new Vector();
    public Vector sequences = new Vector();
    public Vector terms = new Vector();
    public Vector flows = new Vector();
    public Vector commands = new Vector();
    public Vector postCommands = new Vector();
    public Vector tables = new Vector();
    public Vector graphs = new Vector();
    public Vector sliders = new Vector();
    public Vector spinners = new Vector();
    public Vector chips = new Vector();
    public Vector plugins = new Vector();
    public Vector cellMatrices = new Vector();
    public Vector nodeNetworks = new Vector();
    public Vector agentVectors = new Vector();
    public Vector simWorlds = new Vector();
    public Vector netWorlds = new Vector();
    public Vector codeChips = new Vector();
    public Vector constants = new Vector();
    /**
     * indexLabel reads inputs at Integer keys 0 upward and reads outputs at the same index it was
     * given, so output keys continue after the input count.
     */
    public Hashtable inputVars = new Hashtable();
    public Hashtable outputVars = new Hashtable();

    public Hashtable variables;
    public Vector sortedVars = new Vector();    // terms sorted by depth


    // @param modelName The name of this model.
    // @param startTimeText Start time in milliseconds.
    // @param stopTimeText  Stop time in milliseconds.
    // @param stepTimeText  Step time in milliseconds.

    public Model(String modelName, String label, String key, String startTimeText, String stopTimeText,
        String stepTimeText, String stepsText, String methodText, String driText, boolean mainModel)
    {
        super(label, key);

        this.modelName = modelName;

        // A start time of "1500" is stored as 1.5.
        startTime = Double.parseDouble(startTimeText) / 1e3;
        stopTime = Double.parseDouble(stopTimeText) / 1e3;
        stepTime = Double.parseDouble(stepTimeText) / 1e3;
        // steps and dri must be integer text, or NumberFormatException is thrown.
        steps = Integer.parseInt(stepsText);
        method = methodText;
        dri = Integer.parseInt(driText);
        this.mainModel = mainModel;
    }

    public void sortByDependency(Collection list)
    {
        // The list must hold only ModelElements and accept clear and addAll, since it is refilled
        // in sorted order.
        ModelElement[] array = (ModelElement[])list.toArray(new ModelElement[0]);
        // A new comparator on each call measures every element's chain afresh, and the object sort
        // keeps elements of equal rank in their old order.
        Arrays.sort(array, new DependencyComparator(this));

        list.clear();
        list.addAll(Arrays.asList(array));
    }

    public void sortVariables()
    {
        TermSpec[] array = (TermSpec[])sortedVars.toArray(new TermSpec[0]);
        // Deeper terms come first, and terms of equal depth keep their old order.
        Arrays.sort(array, new OrderComparator(this));

        sortedVars.clear();
        sortedVars.addAll(Arrays.asList(array));
    }

    ////

    // inputs come first, then outputs

    public String indexLabel(int index)                       // linked states
    {
        // With 2 inputs and 3 outputs, index 1 reads input key 1, index 3 reads output key 3, and
        // index 5 gives null.
        return (index < inputVars.size()) ?
            ((TermSpec)inputVars.get(index)).getFullName() :
            (index - inputVars.size() < outputVars.size()) ?
            ((TermSpec)outputVars.get(index)).getFullName() :
            null;
    }

    public String typeName()
    { return "Model"; }
}
