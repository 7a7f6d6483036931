/* Stand-in for the application server's admin service: names this machine's server. */
package com.ibm.websphere.management;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AdminService {

    private final String nodeName;

    AdminService() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        this.nodeName = host;
    }

    public String getCellName() {
        return "cell";
    }

    /** This machine's host name. */
    public String getNodeName() {
        return nodeName;
    }

    public String getProcessName() {
        return "server";
    }
}
