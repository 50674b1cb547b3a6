// Stand-in for the monitoring server's agent cache: the ids listed in the setting agent.ids.
package com.calvodex.opmanager.agent.utils;

import java.util.Arrays;

public class AgentUtil {

    public static boolean isAgentDeviceInCache(String uniqueId) {
        return Arrays.asList(System.getProperty("agent.ids", "").split(",")).contains(uniqueId);
    }
}
