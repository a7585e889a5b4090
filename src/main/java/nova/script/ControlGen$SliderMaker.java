/*
 * Builds slider controls from a script schema: the constructor reads the lo, hi, value and dec
 * numbers from the params map once, and each newInstance call creates a new Slider from those
 * stored values under the current control name.
 */
package nova.script;

import java.util.Map;

import nova.script.host.Control;
import nova.script.host.Slider;

import org.mozilla.javascript.Context;

public class ControlGen$SliderMaker extends Generator
{
    final ControlGen owner;
    private Map params;

    public ControlGen$SliderMaker(ControlGen owner, String controlName, Map params)
    {
        this.owner = owner;
        this.params = params;
        sliderParse(controlName);
    }

    // Name under which this class is reported to the script engine
    @Override
    public String getClassName()
    {
        return "SliderMaker";
    }

    private Double lo, hi, value;
    private Integer dec;
    private String controlName;

    private void sliderParse(String controlName)
    {
        this.controlName = controlName;

        // Each of the four keys must be present and numeric: a missing key throws
        // NullPointerException and a non-number throws ClassCastException, so construction fails.
        this.lo = ((Number) params.get("lo")).doubleValue();
        this.hi = ((Number) params.get("hi")).doubleValue();
        this.value = ((Number) params.get("value")).doubleValue();
        this.dec = ((Number) params.get("dec")).intValue();
    }

    @Override
    public Control newInstance(String controlName)
    {
        // The given name replaces the stored one, so later no-argument calls use it too.
        this.controlName = controlName;
        return newInstance();
    }

    @Override
    public Control newInstance()
    {
        Context.enter();
        Slider s = Slider.newSlider(controlName, lo, hi, dec, value);
        Context.exit();
        return s;
    }
}
