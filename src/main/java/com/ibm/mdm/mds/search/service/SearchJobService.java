package com.ibm.mdm.mds.search.service;

import java.io.File;
import java.io.IOException;

/**
 * Jobs that deploy and fill the full text index.
 */
public interface SearchJobService {

    /**
     * Installs the index configuration given as XML, kept in workDir, and when clusterConfig is
     * set registers this node as active.
     */
    public void deploy(String indexConfigXML, File workDir, boolean clusterConfig) throws IOException;

    public void configureCluster(String recStat);

    public void indexUNLs(File unlDir);

    /**
     * @return the installed index configuration as XML, or null when none is installed
     */
    public String getIndexConfig() throws IOException;

    /**
     * Queues the entities with record numbers from min to max; a zero bound means no bound.
     */
    public void indexEntities(long min, long max);
}
