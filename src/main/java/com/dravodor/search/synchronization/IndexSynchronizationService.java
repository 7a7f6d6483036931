/*
 * Declares the management view of the index synchronization service: read-only node name and fetch
 * filters, two settings that can be changed at runtime (polling interval and build batch size),
 * and per-stage latency statistics that reset clears.
 */
package com.dravodor.search.synchronization;

/**
 * Interface for index synchronization service.
 */
public interface IndexSynchronizationService {

    public static final String copyright = "Licensed Materials -- Property of Example Vendor\n(c) Copyright Example Vendor 2013, 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

    /*
     * Configuration items.
     */
    public String getNodeName();	
    public String getSegCodeFilter();
    public String getSegAttrFilter();
    public String getRecStatFilter();

    public long getPollingInterval();
    public void setPollingInterval(long pollingInterval);

    public int getBuildBatchSize();
    public void setBuildBatchSize(int batchSize);

    /*
     * Status items.
     */
    public void reset();

    /**
     * In the implementation each mean is a running average of every sample since the last reset,
     * and each max is the largest sample seen, timed in milliseconds.
     */
    public double getMeanRunLatency();
    public double getMeanPollLatency();
    public double getMeanMemGetLatency();
    public double getMeanBuildLatency();
    public double getMeanMergeLatency();
    public double getMeanRemoveLatency();

    public long getMaxRecordCount();
    public long getMaxRunLatency();
    public long getMaxPollLatency();
    public long getMaxMemGetLatency();
    public long getMaxBuildLatency();
    public long getMaxMergeLatency();
    public long getMaxRemoveLatency();
}
