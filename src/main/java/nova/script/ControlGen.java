/*
 * Chooses and holds the maker for a control schema. The constructor resolves the schema, reads its
 * "specifies" type and creates the matching slider or spinner maker, and both newInstance methods
 * delegate to that maker.
 */
package nova.script;

import java.util.Map;

import nova.script.host.Control;
import nova.script.host.Control$ControlType;

import org.mozilla.javascript.Context;

public class ControlGen extends Generator
{
    public Control$ControlType controlType;
    public Generator maker = null;

    @Override
    public String getClassName()
    {
        return "ControlGen";
    }

    public ControlGen(String controlName, Object obj)
    {
        if (obj instanceof String)
        {
            // A string argument is a key into the global __classreg__ map of registered schemas.
            obj = ((Map) Engine.getGlobal("__classreg__")).get(obj);
            if (obj == null) throw Context.reportRuntimeError("ControlGen: argument not found");
        }
        Map schema = (Map) obj;
        String ct = (String) schema.get("specifies");
        try
        {
            controlType = Enum.valueOf(Control$ControlType.class, ct.toUpperCase());
        }
        catch (Exception e)
        {
            // Fallback used when "specifies" is missing (ct is null, so toUpperCase throws) or
            // names no constant: "spinner" becomes SPINNER, while "knob" becomes SLIDER.
            controlType = Control$ControlType.SLIDER;
        }

        switch (controlType)
        {
            case SLIDER:
                maker = new ControlGen$SliderMaker(this, controlName, schema);
                break;
            case SPINNER:
                maker = new ControlGen$SpinnerMaker(this, controlName, schema);
                break;
        }
    }

    @Override
    public Control newInstance()
    {
        return (Control) maker.newInstance();
    }

    @Override
    public Control newInstance(String controlName)
    {
        return (Control) maker.newInstance(controlName);
    }
}
