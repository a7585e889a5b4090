package nova.script.util;

/**
 * A start position for one agent, given by an agent count script.
 */
public class AgentSpotter {

    public double x;
    public double y;

    public AgentSpotter(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "[AgentSpotter " + x + ", " + y + "]";
    }
}
