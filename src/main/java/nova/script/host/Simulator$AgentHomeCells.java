package nova.script.host;

/**
 * Grid home for agents: move, place or remove agents by cell.
 */
public interface Simulator$AgentHomeCells
{
	public void moveAgentToCell(AgentWrapper agent, int row, int col);
	public void initAgentInCell(AgentWrapper agent, int row, int col);
	public void removeAgentFromCell(AgentWrapper agent);
	public int getRows();
	public int getCols();
}
