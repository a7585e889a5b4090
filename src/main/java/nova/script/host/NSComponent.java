/*
 * Base for components that live in the Rhino script world as ScriptableObjects, holding the clock,
 * the containing simulator, the engine and the id and pin bookkeeping that the host simulators
 * share. Subclasses get their clock through reset(Clock) and their container through setContainer.
 * setContainer also sets the engine, but only when the container is a Capsule. Static helpers
 * coerce script values to Double and rewrite identifiers in code text. Compiled scripts are cached
 * per component name and code in the enclosing Capsule. Name helpers build dotted names by walking
 * the container chain.
 */
package nova.script.host;

import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import nova.script.Engine;
import nova.script.NSScope;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.UniqueTag;

public abstract class NSComponent extends ScriptableObject {

    protected Clock clock;
    protected Simulator simulator;
    public Engine engine;
    /**
     * Static but not final, so any code can reassign it for every component.
     */
    public static String CAPSULE_CLASS_NAME = "Capsule";
    public String name = null;
    public Capsule capsule = null;
    public Project project = null;
    public String comment = "";
    protected Integer id = -1;
    /**
     * A null value means getSuperId falls back to the component's own id.
     */
    protected Integer superId = null;
    protected Integer pinNo = -1;
    public boolean visibleListenerAdded = false;
    public boolean active = true;

    public NSComponent() {
        super();
    }

    /**
     * Captures whichever project is current at construction; the no-argument constructor leaves
     * project null.
     */
    protected NSComponent(String name) {
        this.name = name;
        this.project = Project.current;
    }

     
     
     
    public abstract Double currentValue();

     
     
     
    protected void setEngine(Engine engine) {
        this.engine = engine;
    }

     
     
     
    /**
     * Integer 3 becomes 3.0, true becomes 1.0 and a Clock becomes its time. Wrapped Java objects
     * are unwrapped and cast to Double. Other Numbers are cast to Double directly. Anything else
     * raises a script runtime error naming the value.
     */
    public static Double objToDouble(Object arg) {
        Double n = 0.0;

        if (arg instanceof NativeJavaObject) {
            n = (Double) ((NativeJavaObject) arg).unwrap();
        } else if (arg instanceof Number) {
            return (arg instanceof Integer) ? (Double) ((Integer) arg).doubleValue() : (Double) arg;
        } else if (arg instanceof Boolean) {
            return (Boolean) arg ? new Double(1.0) : new Double(0.0);
        } else if (arg instanceof Clock) {
            return objToDouble(((Clock) arg).time);
        } else {
            throw Context.reportRuntimeError(arg.toString() + " is not a number");
        }

        return n;
    }

    public void delete() {
    }

    /**
     * Registers at most once, and not at all without a console (a run without the GUI). The cast
     * requires the subclass to implement PropertyChangeListener.
     */
    protected void addVisibleCapsuleChangeListener() {
        // The guard flag keeps repeated resets from adding the same listener more than once.
        if (visibleListenerAdded || clock.getConsole() == null) {
            return;
        }
        clock.getConsole().addVisibleCapsuleChangeListener((PropertyChangeListener) this);
        visibleListenerAdded = true;
    }

    /**
     * Normalises numbers to Double through objToDouble and passes every other value through
     * unchanged.
     */
    public static Object dryClean(Object arg) {
        if (arg instanceof Number) {
            arg = objToDouble(arg);
        }

        return arg;
    }

     
     
     
    /**
     * The reset type is ignored by default; subclasses that distinguish hard and soft resets
     * override this.
     */
    public boolean reset(Clock clock, NSScope scope, Simulator.ResetType resetType) {
        return this.reset(clock, scope);
    }

     
     
     
    public abstract boolean reset(Clock clock, NSScope scope);

     
     
     
    protected void reset(Clock clock) {
        // Only records the clock; overriding resets call this first so that this.clock is
        // available.
        this.clock = clock;
    }

     
     
     
    public Object evaluate(Script script, NSScope s) {

        // Uses the Rhino Context already entered on this thread; the script runs against the given
        // scope.
        Context cx = Context.getCurrentContext();
        return script.exec(cx, s);
    }

    /**
     * Rebuilds the source token by token, keeping the delimiters because the tokenizer returns
     * them. Only whole tokens found in the set get the suffix. For example, with source "a+ab",
     * tokens {a} and suffix "_x", the result is "a_x+ab".
     */
    public static String termifier(String source, Set tokens, String suffix) {
        StringBuffer sb = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(source, " !@#$%^&*()+_-{}][;:'\"\\<>,.?/", true);

        while (tokenizer.hasMoreElements()) {
            String tok = tokenizer.nextToken();

            if (tokens.contains(tok)) {
                sb.append(tok).append(suffix);
            } else {
                sb.append(tok);
            }
        }

        return sb.toString();
    }

     
     
     
    public String name() {
        return name;
    }

     
     
     
    public abstract String getClassName();

     
     
     
    public String novaType() {
        return getClassName();
    }

     
     
     
    public boolean setContainer(Simulator s) {
        // The container is always recorded and true is always returned. The capsule and engine are
        // taken only when the container is a Capsule.
        simulator = s;

        if (s instanceof Capsule) {
            capsule = (Capsule) s;
            setEngine(simulator.engine);
        }

        return true;
    }

     
     
     
    public Simulator getContainer() {
        return simulator;
    }

     
     
     
    public void setPinNo(int pinNo) {
        this.pinNo = pinNo;
    }

     
     
     
    public Integer getPinNo() {
        return pinNo;
    }

     
     
     
    public Object getValue() {
        return null;
    }

     
     
     
    public void setId(Integer id) {
        this.id = id;
    }

     
     
     
    protected void setSuperId(Integer id) {
        this.superId = id;
    }

     
     
     
    public Integer getId() {
        return id;
    }

     
     
     
    public Integer getSuperId() {
        // Components without an explicit super id report their own id.
        return superId == null ? id : superId;
    }

    public void setProjectHost(Project project) {
        this.project = project;
    }

     
     
     
    protected Object[] getAuxArray(Map ancillaryData, String prop) {
        // Returns null both when the entry is missing or undefined and when it is present but not
        // an Object array.
        Object value = ancillaryData.get(prop);

        if (nonExist(value)) {
            return null;
        } else if (value instanceof Object[]) {
            return (Object[]) value;

        }

        return null;
    }

     
     
     
    protected Object getAuxElt(Map ancillaryData, String prop, Class classSpec) {
        return getAuxElt(ancillaryData, prop, classSpec, null);
    }

     
     
     
    /**
     * A null map returns null rather than defaultValue. A missing or undefined entry, or one that
     * Rhino cannot convert to classSpec, yields defaultValue.
     */
    protected Object getAuxElt(Map ancillaryData, String prop, Class classSpec, Object defaultValue) {
        Object result = null;

        if (ancillaryData == null) {
            return null;
        }

        Object value = ancillaryData.get(prop);

        if (nonExist(value)) {
            return defaultValue;
        } else {
            try {
                result = Context.jsToJava(value, classSpec);
            } catch (EvaluatorException e) {
                result = defaultValue;
            }
        }

        return result;
    }

     
     
     
    protected Boolean nonExist(Object value) {
        // Treats null, the JavaScript undefined value and any Rhino UniqueTag (such as NOT_FOUND)
        // as absent.
        return ((value == null)
                || (value.equals(Context.getUndefinedValue()) || (value instanceof UniqueTag)));
    }

     
     
     
    public Object getDefaultValue(Class classSpec) {
        return this.toString();
    }

    public void showInteractive() {
    };

    public String info(String options) {
        return "";
    }

    @Override
    public String toString() {
        // Produces text like "[Stock S 1a2b3c]": class name, raw name and the identity hash in
        // hex.
        return
                String.format("[%s %s %x]", getClassName(), name, hashCode());
    }

    /**
     * The cache key is the raw code text, while the stored script is compiled from the
     * DELAY-rewritten text, so the rewrite runs only on a cache miss.
     */
    public Script getCode(String code) {
        Script script = null;

        if (simulator instanceof Capsule) {
            script = ((Capsule) simulator).getCompToCode(name, code);

            if (script == null) {
                script = Engine.compile(delayArgs(code));
                ((Capsule) simulator).putCompToCode(name, code, script);
            }
        } else {
            script = Engine.compile(delayArgs(code));
        }

        return script;
    }

    /**
     * Matches only a bare identifier as DELAY's first argument. The word boundary keeps names that
     * merely end in DELAY from matching, and expressions such as DELAY(a+b, 1) are left as they
     * are.
     */
    private static final Pattern DELAY_ARG = Pattern.compile("\\bDELAY\\s*\\(\\s*([A-Za-z_$][\\w$]*)\\s*,");

    /**
     * DELAY reads the history of its first argument, so a component named there is passed as
     * itself: "DELAY(S, 2, 0)" becomes "DELAY(self.component('S'), 2, 0)".
     */
    static String delayArgs(String code) {
        // The plain substring test skips the regular expression for code without DELAY.
        return code.indexOf("DELAY") < 0 ? code : DELAY_ARG.matcher(code).replaceAll("DELAY(self.component('$1'),");
    }

    public String getQualifiedName() {
        // Recurses up the container chain and stops below the top-level simulator, so the root's
        // name never appears. For example, S in capsule C inside the root yields "C.S".
        String result;
        if (simulator != null && simulator.simulator != null) {
            String parent = simulator.getQualifiedName();
            result = String.format("%s.%s", parent, name);
        } else {
            result = name;
        }

        return result;
    }

    public String getSemiQualifiedName() {
        String result;
        // Unlike getQualifiedName, prepends only the immediate Capsule's namePrefix rather than
        // walking the whole chain.
        if (simulator != null && simulator.simulator != null && simulator instanceof Capsule) {
            String parent = ((Capsule) simulator).namePrefix;
            result = String.format("%s.%s", parent, name);
        } else {
            result = name;
        }

        return result;
    }

    
    /**
     * Returns the qualified name; getMoniker gives the raw name.
     */
    public String getName(){
    	return getQualifiedName();
    }
    
    public void setName(String name){
    	this.name = name;
    }
    
    public String getMoniker(){
    	return name;
    }

	public Object mostRecentValue() {
		return 0.0;
	}

	/**
	 * Implemented by components that accept inflows and outflows from other components.
	 */
	public interface Flowable {
		public void inFlowFrom(Object inflow);
		public void outFlowTo(Object outflow);
	}
}
