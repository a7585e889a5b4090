/*
 * Lets a script element set and read the name of the agent it holds.
 */
package nova.xml.script;

public interface AgentHolder
{
    public void setAgentName(String name);
    public String getAgentName();
}
