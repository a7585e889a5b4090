package nova.script.host;

import nova.script.NSScope;

import org.mozilla.javascript.Context;

/**
 * Advances one Iterable over a clock step. The clock runs the step in stages (1 for EULER and
 * DISCRETE, 2 for RK2, 4 for RK4) and sets clock.stage before each pass. Stage values go to the
 * scope with setCrib, which the next stage reads; the last stage hands the step's value to
 * setValue, which the capsule commits after the step.
 */
public abstract class Integrator {

    protected Iterable iterable;
    protected Clock clock;
    protected double x0;

    public Integrator(Iterable iterable, Clock clock) {
        init(iterable, clock);
    }

    public void init(Iterable iterable, Clock clock) {
        this.iterable = iterable;
        this.clock = clock;
    }

    public abstract void integrate(NSScope scope);

    protected double dt() {
        return clock.dt.doubleValue();
    }

    protected double base() {
        return Context.toNumber(iterable.valueAt(clock.currentTime));
    }

    protected double rate(NSScope scope) {
        return Context.toNumber(iterable.process(clock, scope));
    }

    /**
     * One explicit step: the value at t plus dt times the rate, handed to setValue.
     */
    protected void eulerStep(NSScope scope) {
        x0 = base();
        iterable.setValue(clock, x0 + dt() * rate(scope), scope);
    }

    public static class Euler extends Integrator {

        public Euler(Iterable iterable, Clock clock) {
            super(iterable, clock);
        }

        public void integrate(NSScope scope) {
            if (clock.stage != 0) return;
            eulerStep(scope);
        }
    }

    /**
     * Heun's method: stage 0 at t, stage 1 at t + dt.
     */
    public static class RK2 extends Integrator {
        private double k1;

        public RK2(Iterable iterable, Clock clock) {
            super(iterable, clock);
        }

        public void integrate(NSScope scope) {
            if (clock.stage == 0) {
                x0 = base();
                k1 = rate(scope);
                iterable.setCrib(clock, x0 + dt() * k1, scope);
            } else if (clock.stage == 1) {
                double k2 = rate(scope);
                iterable.setValue(clock, x0 + dt() * (k1 + k2) / 2, scope);
            }
        }
    }

    /**
     * Classic fourth order: stages at t, t + dt/2, t + dt/2 and t + dt.
     */
    public static class RK4 extends Integrator {
        private double k1, k2, k3;

        public RK4(Iterable iterable, Clock clock) {
            super(iterable, clock);
        }

        public void integrate(NSScope scope) {
            double h = dt();
            switch (clock.stage) {
                case 0:
                    x0 = base();
                    k1 = rate(scope);
                    iterable.setCrib(clock, x0 + h * k1 / 2, scope);
                    break;
                case 1:
                    k2 = rate(scope);
                    iterable.setCrib(clock, x0 + h * k2 / 2, scope);
                    break;
                case 2:
                    k3 = rate(scope);
                    iterable.setCrib(clock, x0 + h * k3, scope);
                    break;
                case 3:
                    double k4 = rate(scope);
                    iterable.setValue(clock, x0 + h * (k1 + 2 * k2 + 2 * k3 + k4) / 6, scope);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A Sequence takes its next value as is; a stock or variable adds dt times its rate.
     */
    public static class Discrete extends Integrator {

        public Discrete(Iterable iterable, Clock clock) {
            super(iterable, clock);
        }

        public void integrate(NSScope scope) {
            if (clock.stage != 0) return;
            if (iterable instanceof Sequence) {
                iterable.setValue(clock, iterable.process(clock, scope), scope);
            } else {
                eulerStep(scope);
            }
        }
    }
}
