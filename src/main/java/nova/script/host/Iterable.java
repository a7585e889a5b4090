/*
 * Abstract base for components whose value advances once per clock step through a pluggable
 * numerical integrator. reset(Clock) stores the clock, derives a step count from the step size,
 * and picks the integration method. It then keeps or replaces the integrator so that it matches
 * that method. iterate chooses per step between replaying history backwards through valueAt,
 * integrating forwards, or swapping the scope once the clock has passed its top. Subclasses supply
 * the value hooks (process, setCrib, setValue, setCurrent, resetIterable, valueAt) that the
 * integrators and iterate rely on.
 */
package nova.script.host;

import nova.script.Engine;
import nova.script.NSScope;
import nova.script.util.Preferences;

import org.mozilla.javascript.Script;

public abstract  class Iterable extends NSComponent implements Preferences {

     protected Integer stepLimit = 5;
     protected int steps;

     public Boolean flagged = false;
     protected Clock.Method method;
     protected Integrator integrator = null;

     public Iterable(){
         super();
     }

     public Iterable(String name) {
        super(name);
    }

    @Override
    protected void reset(Clock clock) {
        // Must run first: it stores the clock in this.clock, which every following line reads.
        super.reset(clock);
        // Truncates toward zero, so a step size of 0.25 gives 25 and a step size of 0.001 gives 0.
        steps = (int) (100 * this.clock.stepSize);
        // Sequence components are always integrated discretely, whatever method the clock
        // requests.
        method = ((this instanceof Sequence) ? Clock.Method.DISCRETE : this.clock.method);

        // Each case keeps the current integrator when it is already of the matching kind and
        // re-initialises it for this component and clock; otherwise a new one of that kind
        // replaces it. A method value outside these four cases leaves the integrator as it was.
        switch (method) {
            case EULER:
                if (!(integrator instanceof Integrator.Euler)) {
                    integrator = new Integrator.Euler(this, this.clock);
                } else {
                    integrator.init(this, this.clock);
                }

                break;

            case RK4:
                if (!(integrator instanceof Integrator.RK4)) {
                    integrator = new Integrator.RK4(this, this.clock);
                } else {
                    integrator.init(this, this.clock);
                }

                break;

            case RK2:
                if (!(integrator instanceof Integrator.RK2)) {
                    integrator = new Integrator.RK2(this, this.clock);
                } else {
                    integrator.init(this, this.clock);
                }

                break;

            case DISCRETE:
                if (!(integrator instanceof Integrator.Discrete)) {
                    integrator = new Integrator.Discrete(this, this.clock);
                } else {
                    integrator.init(this, this.clock);
                }

                break;
        }
    }

     
     
     
    abstract Object process(Clock clock, NSScope scope);



     
     
     
    abstract void setCrib(Clock clock, Double v, NSScope scope);

     
     
     
    abstract void setValue(Clock clock, Object v, NSScope scope);

     
     
     
    abstract void setCurrent(Object v, NSScope scope);

     
     
     
    abstract Exception resetIterable(Clock clock, NSScope scope);

     
     
     
    abstract Object valueAt(Double time);

     
     
     
    @Override
    public boolean reset(Clock clock, NSScope scope) {
        // Success means the subclass reset produced no exception; the exception itself is
        // discarded here.
        return this.resetIterable(clock, scope) == null;
    }

     
     
     
    /**
     * The context argument is ignored; this overload exists only to forward to the two-argument
     * reset.
     */
    public Exception resetIterable(Clock clock, NSScope scope, Object context) {
        return this.resetIterable(clock, scope);
    }

     
     
     
    public void iterate(NSScope scope) {
        // Reverse playback is tested first, so a reversed clock never integrates; the current
        // value is set from the recorded value at reverseTime.
        if (clock.isReverse()){
            setCurrent(valueAt(clock.reverseTime), scope);
          }else  if (clock.time <= clock.getTop()) {
            integrator.integrate(scope);
        } else {
            scope.swap();
        }
    }

     
     
     
    /**
     * Compiled initial-value scripts are cached in the enclosing Capsule under this component's
     * name and code text, so recompiling happens only on a cache miss. Outside a Capsule every
     * call compiles afresh.
     */
    public Script getInitial(String code) {
        Script script = null;

        if (simulator instanceof Capsule) {
            script = ((Capsule) simulator).getCompToInitial(name, code);

            if (script == null) {
                script = Engine.compile(code);
                ((Capsule) simulator).putCompToInitial(name, code, script);
            }
        } else {
            script = Engine.compile(code);
        }

        return script;
    }

    public int getPinType(int pinNo) {
        return 0;
    }

    /**
     * Called by the capsule once a step is committed, after every integrator has run.
     */
    void commit(Clock clock, NSScope scope) {
    }

    /**
     * Lets an object expose its value at a given time, in the same form as valueAt.
     */
    public interface State {
        public Object valueAt(Double time);
    }
}
