// Stand-in for the central server's probe authentication: a region's key is the setting probe.key.<regionId>.
package com.me.opmanager.extranet.remote.communication.fw.noc;

public class ProbeAuthenticationHandler {

    private static ProbeAuthenticationHandler instance = null;

    private ProbeAuthenticationHandler() {
    }

    public static synchronized ProbeAuthenticationHandler getInstance() {
        if (instance == null) {
            instance = new ProbeAuthenticationHandler();
        }
        return instance;
    }

    public Boolean validateAuthKey(String regionId, String authKey) {
        return authKey != null && authKey.equals(System.getProperty("probe.key." + regionId));
    }
}
