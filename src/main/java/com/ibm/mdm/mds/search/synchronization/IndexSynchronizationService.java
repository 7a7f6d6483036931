package com.ibm.mdm.mds.search.synchronization;

/**
 * Service that runs in each engine instance to synchronize the MDM entity index
 * with the MDM database.
 */
public interface IndexSynchronizationService {
    
public static final String copyright =
        "Licensed Materials -- Property of IBM\n" +
        "(c) Copyright IBM Corp. 2013, 2014\n" + 
        "US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
        "by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Get the cluster node
     */
    String getNodeName();

    /**
     * Describes the segment codes filter expression passed on MEM_GET filters.
     */
    String getSegCodeFilter();
    
    /**
     * Describes the segment attributes filter expression passed on MEM_GET
     * filters.
     */
    String getSegAttrFilter();
    
    /**
     * Describes REC_STAT filter expression passed on MEM_GET filters.
     */
    String getRecStatFilter();
    
    /**
     * Returns number of queued records processed per batch
     */
    int getBuildBatchSize();
    
    /**
     * Sets number of queued records processed per batch
     * @param buildBatchSize
     */
    void setBuildBatchSize(int buildBatchSize);
    
    /*
     * Reset the runtime stats for this service.
     */
    void reset();

    /* Getter functions for reading thread statistics. */
    double getMeanRunLatency();
    /**
     * Latencies come from StopWatch timings in milliseconds. Each mean is a running average over
     * every sample since the last reset().
     */
    double getMeanPollLatency();
    double getMeanMemGetLatency();
    double getMeanBuildLatency();
    double getMeanMergeLatency();
    double getMeanRemoveLatency();
    /**
     * This is the largest number of messages returned by a single queue poll. Empty polls still
     * count as samples.
     */
    long getMaxRecordCount();
    /**
     * This covers one whole poll-to-index cycle, including waiting for indexing to complete.
     */
    long getMaxRunLatency();
    long getMaxPollLatency();
    long getMaxMemGetLatency();
    long getMaxBuildLatency();
    long getMaxMergeLatency();
    long getMaxRemoveLatency();
}
