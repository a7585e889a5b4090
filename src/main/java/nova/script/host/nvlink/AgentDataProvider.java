package nova.script.host.nvlink;

/**
 * What an agent view reads from one agent.
 */
public interface AgentDataProvider {

    int getAgentId();

    double getX();

    double getY();

    Double getHeading();

    Double getValue();

    Integer getCellRow();

    Integer getCellCol();

    int getNode();

    Double age();

    boolean isTrajChanged();

    void resetTrajChanged();
}
