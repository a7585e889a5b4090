package nova.script.host;

/**
 * Network home for agents: move, place or remove agents by node.
 */
public interface Simulator$AgentHomeNodes
{
	public void moveAgentToNode(AgentWrapper agent, int nodeId);
	public void initAgentInNode(AgentWrapper agent, int nodeId);
	public void removeAgentFromNode(AgentWrapper agent);
	public int getNodeCount();
}
