/*
 * Builds spinner controls from a script schema that has a main set and an extra set of values. The
 * constructor converts each expected key of the params map once, and each newInstance call passes
 * the stored values to Spinner.newSpinner under the current control name.
 */
package nova.script;

import java.util.Map;

import nova.script.host.Control;
import nova.script.host.Spinner;

import org.mozilla.javascript.Context;

public class ControlGen$SpinnerMaker extends Generator
{
    final ControlGen owner;
    private Map params;

    public ControlGen$SpinnerMaker(ControlGen owner, String controlName, Map params)
    {
        this.owner = owner;
        this.params = params;
        spinnerParse(controlName);
    }

    // Name under which this class is reported to the script engine
    @Override
    public String getClassName()
    {
        return "SpinnerMaker";
    }

    /**
     * Note use of Double objects here to support null conversion! That is,
     * "double" causes null to be transformed to 0.0.
     */

    private Double mainLo, mainHi, mainValue;
    private Double extraBase, extraLo, extraHi, extraValue;
    private Integer mainDec, extraDec;
    private String controlName;

    private void spinnerParse(String controlName)
    {
        //Convenient way to convert between nulls and Javascript nulls
        this.controlName = controlName;
        // Unlike the slider maker, no key is required here, so a key absent from the map reaches
        // Spinner.newSpinner as null.
        this.mainLo = (Double) Context.jsToJava(params.get("mlo"), Double.class);
        this.mainHi = (Double) Context.jsToJava(params.get("mhi"), Double.class);
        this.mainValue = (Double) Context.jsToJava(params.get("mvalue"), Double.class);
        this.mainDec = (Integer) Context.jsToJava(params.get("mdec"), Integer.class);
        this.extraBase = (Double) Context.jsToJava(params.get("ebase"), Double.class);
        this.extraLo = (Double) Context.jsToJava(params.get("elo"), Double.class);
        this.extraHi = (Double) Context.jsToJava(params.get("ehi"), Double.class);
        this.extraValue = (Double) Context.jsToJava(params.get("evalue"), Double.class);
        this.extraDec = (Integer) Context.jsToJava(params.get("edec"), Integer.class);
    }

    @Override
    public Control newInstance(String controlName)
    {
        // The maker keeps a single name, so replacing it here also changes what later no-argument
        // calls use.
        this.controlName = controlName;
        return newInstance();
    }

    @Override
    public Control newInstance()
    {
        // Context.enter makes a Rhino context current on this thread for the factory call, and
        // Context.exit releases it afterwards.
        Context.enter();
        Spinner s = Spinner.newSpinner(controlName, mainLo, mainHi, mainDec, mainValue, extraBase, extraLo, extraHi, extraDec, extraValue);
        Context.exit();
        return s;
    }
}
