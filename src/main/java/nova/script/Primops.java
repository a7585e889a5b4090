/*
 * Simulation primitives exposed to Rhino scripts. Most operations are a Java method ending in "_"
 * plus a jsFunction_ or jsStaticFunction_ wrapper that converts script values with
 * Context.jsToJava; UNIFORM, BINOMIAL, MULTINOMIAL and POISSON exist only as wrappers. Clock-based
 * primitives read currentClock, which push and pop manage as a stack of nested clocks, with the
 * main clock kept off that stack. All random primitives draw from one shared Random, so SEED makes
 * a run repeatable. Static tables group primitive names and property names, and the getters merge
 * chosen groups into sorted, duplicate-free arrays.
 */
package nova.script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Stack;

import javax.swing.JOptionPane;

import nova.script.host.Clock;
import nova.script.host.Iterable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Primops  extends ScriptableObject {

    /**
     * Holds the clocks that enclose the current one. The top entry is the immediate super clock.
     */
    public Stack clockStack = new Stack() ;

    /**
     * Never pushed onto clockStack, and pop leaves it current once it is.
     */
    private Clock mainClock = null;

    private Clock currentClock = null;
    
    /**
     * Shared by RANDOM, NORMAL, UNIFORM, BINOMIAL, MULTINOMIAL and POISSON.
     */
    public Random random = new Random();


    /**  Map names into grouped lists */
    public static String[][] nameTable = 
    { // 0
	{ "ALERT",             
	  "BASEDIR",
	  "BINOMIAL",
	  "MULTINOMIAL",
	  "COS",
	  "COLUMNSPLIT",
	  "COSWAVE",
	  "COUNT",
	  "CLOCK",
	  "CSVTOMAT",
	  "DATA_RECORDING",
	  "DELAY",
	  "DERIVN",
	  "DISTANCE",
	  "DT",
	  "LOAD",
	  "Math.",
	  "NORMAL",
	  "POISSON",
	  "OPENREAD",
	  "OPENWRITE",
	  "MULTIBINOMIAL",
	  "PULSE",
	  "RANDOM",
	  "READFILE",
	  "RECONFIGURE",
	  "ROWSTOOBJS",
	  "SEED",
	  "SIN",
	  "SINWAVE",
	  "SIMEND",
	  "SIMMETHOD",
	  "SIMSTART",
	  "STEP",
	  "TIME",
	  "TRANSPOSE",
	  "TOTAL",
	  "UNIFORM",
	  "_.",
	  "FLIP",
	  "RANDOM_MOVE",
	  "WRANDOM_MOVE",
	  "TERMINATE"
	},
	// 1 
	{ "SUPERCLOCK",
	  "SUPERTIME"
	},
	// 2
	{ "BLOCK",
          "WBLOCK",
          "CELL",
          "CELLS",
	  "CELL_VALUE",
          "RING",
          "WRING",
          "WRAP",
          "CELLRING",
          "CELLWRING",
          "CELLBLOCK",
          "CELLWBLOCK",
	  "COUNT_CELLS",
	  "SOME_CELL",
	  "ALL_CELLS",
	  "NO_CELLS",
	},
	// 3
	{ "HEXRING",
	  "HEXBLOCK",
	  "HEXPATH",
	  "HEXMOVE"
	},
	// 4 
	{ "AGE", 
	  "MYAGE",
	  "AGENT" ,
	  "AGENTS_AT", 
	  "AGENT_COUNT" ,
	  "AGENT_IDS",
	  "AGENT_VALUE",
	  "AGENTS" ,
	  "CELL_COORDS",
  	  "CREATE" ,
	  "KILL", 
	  "LOCATION", 
	  "MOVE", 
	  "SET_HEADING",
	  "CWRAP",
	  "LWRAP",
	  "COUNT_AGENTS",
	  "ALL_AGENTS",
	  "NO_AGENT",
	  "SOME_AGENT",
	},
	// 5
	{ "AGENT", 
	  "AGENTS_AT", 
	  "AGENT_COUNT" ,
	  "AGENT_IDS",
	  "AGENT_VALUE",
	  "AGENTS" ,
  	  "CREATE" ,
	  "KILL", 
	  "MYAGENTS", 
	  "MYAGENT_COUNT"
	},
	// 6
	{ "CELL",
	  "CELLS",
	  "CELL_VALUE",
	  "MYCELL",
	  "AGENTRING",
	  "AGENTWRING",
	  "AGENTBLOCK",
	  "AGENTWBLOCK"
	  
	},
	// 7
	{ "CONNECTIONS_IN",
	  "CONNECTIONS_OUT",
	  "NODE",
	  "NODE_COUNT",
	  "NODE_VALUE",
	  "NODES",
	  "INFLOW",
	  "OUTFLOW"
	  
	},
	// 8
	{ "NETMOVE",
	  "NODE_NEIGHBORS"
	  
	}
    };

    /**
     * Property names grouped by index, read the same way nameTable is.
     */
    public static String[][] propNameTable =
    { // 0
	{ "Self",
	  "Super"
	},
	// 1
	{ "coords",
	  "rows",
	  "cols"
	},
	// 2
	{ "myId",
	  "birth",
	  "rows",
	  "cols"
	},
	// 3
	{ "myId",
	  "count"
	}
    };

    /**
     * Merges the listed groups, keeping each name once, and sorts them. Example: {2, 3} gives
     * birth, cols, count, myId, rows. An index outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] getPropNames(int[] a) {
	HashSet names = new HashSet();
	for (int i = 0; i < a.length; i++) {
	    names.addAll(Arrays.asList(propNameTable[a[i]]));
	}
	String[] result = (String[]) names.toArray(new String[0]);
	Arrays.sort(result);
	return result;
    }

    /**
     * Union of every group, sorted.
     */
    public static String[] getPropNames() {
	HashSet names = new HashSet();
	for (String[] a : propNameTable) {
	    names.addAll(Arrays.asList(a));
	}
	String[] result = (String[]) names.toArray(new String[0]);
	Arrays.sort(result);
	return result;
    }

    /**
     * Returns the table's own row, so a change made by the caller changes the table.
     */
    public static String[] getPropNames(int ref) {
	return propNameTable[ref];
    }
	
    /**
     * Names shared by several requested groups, such as AGENT in groups 4 and 5, appear once in
     * the result.
     */
    public static String[] getNames(int[] a) {
	HashSet names = new HashSet();
	for (int i = 0; i < a.length; i++) {
	    names.addAll(Arrays.asList(nameTable[a[i]]));
	}
	String[] result = (String[]) names.toArray(new String[0]);
	Arrays.sort(result);
	return result;
    }

    public static String[] getNames() {
	HashSet names = new HashSet();
	for (String[] a : nameTable) {
	    names.addAll(Arrays.asList(a));
	}
	String[] result = (String[]) names.toArray(new String[0]);
	Arrays.sort(result);
	return result;
    }

    /**
     * Like getPropNames(int), this hands out the live row.
     */
    public static String[] getNames(int ref) {
	return nameTable[ref];
    }
	
    public String getClassName() {
	return "Primops";
    }

    public Object getDefaultValue(Class hint) {
	return this.toString();
    }

    /**
     * Script-side construction does no setup; all state comes from the field initialisers.
     */
    public void jsConstructor() {
    }

    /**
     * Drops all nesting. mainClock and the random generator's state are kept.
     */
    public void reset() {
	clockStack.clear();
	currentClock = null;
    }

    /**
     * Stops the current clock, then pops and stops each stacked clock, so the stack ends empty
     * while currentClock stays assigned.
     */
    public void stop() {
        if (currentClock != null) {
	    currentClock.stop();
	}
	while (!clockStack.isEmpty()) {
	    Clock c = (Clock) clockStack.pop();
	    c.stop();
	}
    }

    /**
     * Example: current is null and push(A) leaves the stack empty with A current. push(B) stacks A
     * and makes B current, and pop restores A. Pushing mainClock makes it current without saving
     * the previous clock.
     */
    public void push(Clock obj) {
	if (obj != mainClock) {
	    if (currentClock != null) {
		clockStack.push(currentClock);		
	    }
	}
	currentClock = obj;
    }

    /**
     * When the stack is empty, pop leaves no current clock, and the clock-based primitives then
     * return their defaults.
     */
    public void pop() {
	if (currentClock ==  mainClock) {
	    return;
	} 
	if (clockStack.empty()) {
	    currentClock = null;
	} else {
	    currentClock = (Clock) (clockStack.pop());
	}
    }

    ///
    /// clock operations
    ///
 
    public Double TIME_() {
	// Returns 0 when no clock is current, as DT, SIMSTART, SIMEND and TERMINATE also do.
	return ((currentClock == null)? 0 : (currentClock.time));
    }

    /**
     * Unlike TIME_, this has no fallback, so a current clock must be set; the same holds for
     * GLOBALTIME_.
     */
    public Double SUPERTIME_() {
	return currentClock.getSuperTime();
    }

     public Double GLOBALTIME_() {
	return currentClock.getGlobalTime();
    }

    public Double DT_() {
	return (currentClock == null)? 0 : (currentClock.dt); 
    }

    public void SET_DT_(Double value) {
	if (currentClock != null) {
	    currentClock.setDt(value);
	}
    }

    public Double SIMSTART_() {
	return (currentClock == null)? 0 : (currentClock.startTime);
    }

    public Double SIMEND_() {
	return (currentClock == null)? 0 : (currentClock.endTime);
    }

    public String SIMMETHOD_() {
	return (currentClock == null)? "":(currentClock.method.toString());
    }

    public Double TERMINATE_() {
	// Returns whatever the current clock's terminate() returns.
	return (currentClock == null)? (0):(currentClock.terminate());
    }

    public Object STEP_(Object x, Double n) {
	// Time must be strictly greater than n. Example: with n=5, time 5 gives 0.0 and time 5.5 gives
	// x.
	if (currentClock.time > n )
	    return x;
	else 
	    return 0.0;
    }

    public Object CLOCK_() {
	return currentClock;
    }

    public Object SUPERCLOCK_() {
	// With no enclosing clock, the current clock counts as its own super clock.
	return (clockStack.empty())? currentClock : (clockStack.peek());
    }

    ///
    /// Utility
    ///

    public static Double DISTANCE_(Double u, Double v, Double x, Double y) {
	// (u, v) is the first point and (x, y) the second. Example: (0, 0, 3, 4) gives 5.
	return Math.sqrt(Math.pow((x-u),2) + Math.pow((y-v),2));
    }

    public static Double SIN_(Double phase) {
	return Math.sin(phase);
    }

    public static Double COS_(Double phase) {
	return Math.cos(phase);
    }

    public Double RANDOM_() {
	return random.nextDouble();
    }

    public Double NORMAL_(Double mean, Double sd) {
	// Scales and shifts a standard Gaussian draw, so sd=0 always returns mean.
	return mean + (random.nextGaussian() * sd);
    }

    public void SEED_(Double seed) {
	// The fractional part is truncated, so 3.7 and 3 seed the generator identically.
	random.setSeed(seed.longValue());
    }

    public Double COSWAVE_(Double A, Double T) {
	// T is the period. Example: A=2, T=4, time 1 gives 2·cos(π/2), about 0.
	return A * Math.cos(2 * Math.PI * currentClock.time.doubleValue() / 
			    T.doubleValue());
    }

    public Double SINWAVE_(Double A, Double T) {
	return A * Math.sin(2 * Math.PI * currentClock.time.doubleValue() / 
			    T.doubleValue());
    }

    public Object DELAY_(Object X, Double delay, Double init) {
	// Before the delay has elapsed, init is returned. After that, X must be an Iterable.State,
	// asked for its value delay units back. Example: delay 2 at time 5 reads valueAt(3).
	if (currentClock.time.doubleValue() < delay.doubleValue()) 
	    return init;
	else 
	    return ((Iterable.State) X).
		valueAt(currentClock.time.doubleValue() - delay.doubleValue());
    }

    public Object PULSE_(Double value, Double first, Double interval) {
	double clock = currentClock.time.doubleValue() - first.doubleValue();
	// A zero interval means a single pulse, firing only when time equals first exactly.
	if (interval.doubleValue() == 0.0) {
	    if (clock == 0.0) {
		return value;
	    } else {
		return 0.0;
	    }
	} else {
	    if (clock >= 0.0) {
		// Example: first=1 and interval=2. At time 3, clock is 2 and the remainder is 0, so value
		// is returned; at time 4 the remainder is 1, so 0.0. The test is exact floating-point
		// equality.
		if ((clock % interval.doubleValue()) == 0.0) {
		    return value;
		}
	    } 
	    return 0.0;
	}
    }

    public String READFILE_(String path, NSConsole console) {
	try {
	    String baseDir = console.getBaseDir();
	    // Paths starting with "/" are used as given; any other path is resolved against the
	    // console's base directory.
	    BufferedReader reader = path.startsWith("/")?
		new BufferedReader(new FileReader(new File(path))) :
		new BufferedReader(new FileReader(new File(baseDir, path)));

	    StringBuffer buffer = new StringBuffer();
	    String line;
	    // The file is closed however the read ends.
	    try (reader) {
		while((line=reader.readLine()) != null) {
		    // Every line gets "\n", so the result ends with a newline even when the file does not.
		    buffer.append(line + "\n");
		}
	    }
	    return buffer.toString();
	} catch (Exception e) {
	    // Rhino's reportRuntimeError makes the script error, which is thrown.
	    throw Context.reportRuntimeError(e.getMessage());
	}
    }

    public void ALERT_(String msg, NSConsole console) {
	// The dialog is modal and attached to the console frame, so the calling script waits until it
	// is dismissed.
	JOptionPane.showMessageDialog(console.getFrame(),
				      msg,
				      "Alert",
				      JOptionPane.INFORMATION_MESSAGE);
    }	

    ///
    /// javascript wrappers
    /// 

    public Double jsFunction_TIME_() {
	return TIME_();
    }	

    public Double jsFunction_SUPERTIME_() {
	return SUPERTIME_();
    }	

    public Double jsFunction_GLOBALTIME_() {
	return GLOBALTIME_();
    }	

    public Object jsFunction_CLOCK_() {
	return CLOCK_();
    }	

    public Object jsFunction_SUPERCLOCK_() {
	return SUPERCLOCK_();
    }	

    public Double jsFunction_DT_() {
	return DT_();
    }	

    public Double jsFunction_SIMSTART_() {
	return SIMSTART_();
    }	

    public Double jsFunction_SIMEND_() {
	return SIMEND_();
    }	

    public String jsFunction_SIMMETHOD_() {
	return SIMMETHOD_();
    }	

    public Double jsFunction_TERMINATE_() {
	return TERMINATE_();
    }	

    public void jsFunction_SETDT_(Object dt) {
	// Scripts see this as SETDT_, without the underscore the Java method has between SET and DT.
	SET_DT_((Double)Context.jsToJava(dt, Double.class));
    }	

    public Object jsFunction_STEP_(Object x, Object n) {
	return STEP_(x, (Double) Context.jsToJava(n, Double.class));
    }

    public static Double jsStaticFunction_DISTANCE_(Object u, Object v, 
						    Object x, Object y) {
	return DISTANCE_((Double)Context.jsToJava(u, Double.class),
			(Double)Context.jsToJava(v, Double.class),
			(Double)Context.jsToJava(x, Double.class),
			(Double)Context.jsToJava(y, Double.class));
    }	

    public static Double jsStaticFunction_SIN_(Object phase) {
	return SIN_((Double)Context.jsToJava(phase, Double.class));
    }	

    public static Double jsStaticFunction_COS_(Object phase) {
	return COS_((Double)Context.jsToJava(phase, Double.class));
    }	

    public Double jsFunction_COSWAVE_(Object A, Object T) {
	return COSWAVE_((Double)Context.jsToJava(A, Double.class),
			(Double)Context.jsToJava(T, Double.class));
    }	

    public Double jsFunction_SINWAVE_(Object A, Object T) {
	return SINWAVE_((Double)Context.jsToJava(A, Double.class),
			(Double)Context.jsToJava(T, Double.class));
    }	

    public Object jsFunction_DELAY_(Object X, Object delay, Object init) {
	Double d, i;
	d =  (Double) Context.jsToJava(delay, Double.class);
	try {
	    // A value that cannot be converted to a number becomes 0.0; the delay argument has no such
	    // fallback.
	    i =  (Double) Context.jsToJava(init, Double.class);
	} catch (Exception e) {
	    i = 0.0;
	}
	return DELAY_(X, d, i);
    }	

    public Object jsFunction_PULSE_(Object value, Object first, Object interval) {
	return PULSE_((Double) Context.jsToJava(value, Double.class),
		      (Double) Context.jsToJava(first, Double.class),
		      (Double) Context.jsToJava(interval, Double.class));
    }

    public Double jsFunction_NORMAL_(Object mean, Object sd) {
	return NORMAL_((Double) Context.jsToJava(mean, Double.class),
		       (Double) Context.jsToJava(sd, Double.class));
    }	

    public void jsFunction_SEED_(Object seed) {
	SEED_((Double) Context.jsToJava(seed, Double.class));
    }	

     public Double jsFunction_RANDOM_() {
	return RANDOM_();
    }	

    public Double jsFunction_UNIFORM_(Object a, Object b) {
	Double a1 = (Double) Context.jsToJava(a, Double.class);
	Double b1 = (Double) Context.jsToJava(b, Double.class);
	// Example: a=2, b=6 and a draw of 0.25 gives 3. The draw is below 1, so the result stays in
	// [a, b) when a < b.
	return a1 + (RANDOM_() * (b1-a1));
    }

    public Double jsFunction_BINOMIAL_(Object n, Object p) {
	Integer n1 = (Integer) Context.jsToJava(n, Integer.class);
	Double p1 = (Double) Context.jsToJava(p, Double.class);
	int sum = 0;
	// n trials, each counted when a uniform draw falls below p. An n of zero or less gives 0.
	for (int i = 0; i < n1.intValue(); i++) {
	    if (RANDOM_() < p1.doubleValue()) sum += 1;
	}	    
	return new Double(sum);
    }

    public Object jsFunction_MULTINOMIAL_ (Object samples, Object probs) {
	Integer samples1 = (Integer) Context.jsToJava(samples, Integer.class);
	Object[] probs1;
	try {
	    // Only a script array is accepted, and each entry must be a number.
	    probs1 = ((NativeArray) probs).toArray();
	} catch (Exception e) {
	    throw new RuntimeException(String.format("Error: %s is an improper argument", 
						probs.toString()));
	}

	int dim = probs1.length;
	Double[] probs2 = new Double[dim];
	for (int i = 0; i < dim; i++) {
	    probs2[i] = ((Number) probs1[i]).doubleValue();
	}
	Object[] counts = new Object[dim];
	for (int i = 0; i < dim; i++) {
	    counts[i] = 0.0;
	}
	// Each sample walks the probabilities, subtracting until the draw falls inside one. Example:
	// probs [0.2, 0.5, 0.3] and a draw of 0.6 leaves 0.4, which is below 0.5, so counts[1] rises.
	// If the probabilities sum to less than 1, the leftover mass is counted nowhere.
	for (int i = 0; i < samples1.intValue(); i++) {
	    double rand = RANDOM_();
	    for (int j = 0; j < dim; j++) {
		if (rand < probs2[j]) {
		    counts[j] = ((Double) counts[j])+ 1.0;
		    break;
		} else {
		    rand = rand - probs2[j].doubleValue();
		}
	    }
	}
	// The enter/exit pair gives newArray a Context even on a thread without one. The array is
	// built in the engine's top scope.
	Context ctx = Context.enter();
	Scriptable results = ctx.newArray(Engine.topScope, counts);
	Context.exit();
	return results;
    }

    public Double jsFunction_POISSON_(Object mu) {	
	// Multiplies uniform draws until the product is no longer above e^-mu, then returns the number
	// of draws minus one. Example: mu=0 makes L=1, so the first draw stops the loop and the result
	// is 0.
	Double L = Math.exp(-(Double) Context.jsToJava(mu, Double.class));
	int k = 0;
	double p = 1;
	do {
	    k++;
	    p = p * RANDOM_();
	} while (p > L);
	return new Double(k-1);
    }

    public String jsFunction_READFILE_(Object path, Object console) {
	return READFILE_((String) Context.jsToJava(path, String.class),
			 (NSConsole) Context.jsToJava(console, NSConsole.class));
    }

    public void jsFunction_ALERT_(Object msg, Object console) {
	ALERT_((String) Context.jsToJava(msg, String.class),
	       (NSConsole) Context.jsToJava(console, NSConsole.class));
    }

    /// 
    /// java wrappers
    ///

    public Clock getMainClock() {
	return mainClock;
    }
    
    public void setMainClock(Clock main) {
	this.mainClock = main;
    }

    public Clock getClock() {
	// Falls back to mainClock when no clock is current, so this returns null only if neither is
	// set.
	return (currentClock == null)? mainClock : (currentClock);
    }

}
