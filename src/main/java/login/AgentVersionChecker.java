package login;

/**
 * Compares the user agent a form was started with against the current one.
 */
public class AgentVersionChecker {

    /**
     * 0 when both agents are the same (or the start agent is unknown), otherwise the sign of their
     * comparison.
     */
    public int check(String startedAgent, String currentAgent) {
        if (startedAgent == null || startedAgent.equals(currentAgent)) {
            return 0;
        }
        return currentAgent == null ? 1 : Integer.signum(startedAgent.compareTo(currentAgent));
    }
}
