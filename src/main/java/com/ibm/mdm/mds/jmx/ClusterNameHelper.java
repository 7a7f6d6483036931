package com.ibm.mdm.mds.jmx;

import com.ibm.websphere.management.AdminService;

/**
 * Builds the name under which this server appears in the cluster configuration.
 */
public class ClusterNameHelper {

    /**
     * The cell, node and process names of the admin service, joined with '.'.
     */
    public static String getFullName(AdminService adminService) {
        return adminService.getCellName() + "." + adminService.getNodeName() + "."
                + adminService.getProcessName();
    }
}
