package nova.script.host;

import java.util.Hashtable;
import java.util.Vector;

/**
 * What aggregates offer their displays and their agent bookkeeping.
 */
public final class SimManagers {

    private SimManagers() {
    }

    /**
     * The grid and the agent population a display of an aggregate reads.
     */
    public interface DisplayManager {

        int getRows();

        int getCols();

        Vector getAgentList();

        Hashtable getAgentTable();

        Vector getBirths();

        Vector getDeaths();
    }

    /**
     * Hands out agent ids.
     */
    public interface AgentManager {

        void resetIds();

        void resetIds(int next);

        int getNextId();
    }
}
