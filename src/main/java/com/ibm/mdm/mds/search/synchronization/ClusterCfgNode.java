/*
 * Builds the clustercfg node name for the running server by taking the full name that
 * ClusterNameHelper derives from the WebSphere admin service and appending the ".bigindex" suffix.
 */
package com.ibm.mdm.mds.search.synchronization;

import com.ibm.mdm.mds.jmx.ClusterNameHelper;
import com.ibm.websphere.management.AdminServiceFactory;

/**
 * Gets the cluster configuration node name.
 */
public class ClusterCfgNode {

public static final String copyright =
     "Licensed Materials -- Property of IBM\n" +
     "(c) Copyright IBM Corp. 2014\n" + 
     "US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
     "by GSA ADP Schedule Contract with IBM Corp.";
	
	
	public static String getName() {
		return ClusterNameHelper.getFullName(AdminServiceFactory.getAdminService()) + CLUSTER_CFG_SUFFIX;
	}
	/**
	 * Static and not final, so any change to it alters every name returned afterwards.
	 */
	private static String CLUSTER_CFG_SUFFIX = ".bigindex";

}
