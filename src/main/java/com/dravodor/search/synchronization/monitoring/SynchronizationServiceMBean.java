package com.dravodor.search.synchronization.monitoring;

/**
 * SynchronizationServiceMBean interface definition
 */
public interface SynchronizationServiceMBean
{
    public static final String copyright = "Licensed Materials -- Property of Example Company\n(c) Copyright Example Company 2013, 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Company.";

    /**
     * Resets counters
     */
    public void reset();

    /**
     * Returns avg time to run one polling period
     *
     * @return average time to run one polling period
     */
    public double getMeanRunLatency();

    /**
     * Returns avg time to poll for one batch of records from the queue
     *
     * @return average time to read one batch from queue
     */
    public double getMeanPollLatency();

    /**
     * Returns avg time to get a list of entities from the index by their ids
     *
     * @return average time to get one batch of entities from the index
     */
    public double getMeanMemGetLatency();

    /**
     * Returns avg time to build one batch of index docs
     *
     * @return average time to build one batch of index docs
     */
    public double getMeanBuildLatency();

    /**
     * Returns avg time to merge one batch of index docs
     *
     * @return average time to merge one batch of index docs
     */
    public double getMeanMergeLatency();

    /**
     * Returns avg time to remove one batch of queue records
     *
     * @return average time to remove one batch of queue records
     */
    public double getMeanRemoveLatency();

    /**
     * Returns maximum number of queue records processed in one polling interval
     *
     * @return maximum number of queue records processed in one polling interval
     */
    public long getMaxRecordCount();

    /**
     * Returns maximum time to process queue records in one polling interval
     *
     * @return maximum time to process queue records in one polling interval
     */
    public long getMaxRunLatency();

    /**
     * Returns maximum time to poll for one batch of records from the queue
     *
     * @return maximum time to poll for one batch of records from the queue
     */
    public long getMaxPollLatency();

    /**
     * Returns maximum time to get a list of entities from the index by their ids
     *
     * @return maximum time to get a list of entities from the index by their ids
     */
    public long getMaxMemGetLatency();

    /**
     * Returns maximum time to build one batch of index docs
     *
     * @return maximum time to build one batch of index docs
     */
    public long getMaxBuildLatency();

    /**
     * Returns maximum time to merge one batch of index docs
     *
     * @return maximum time to merge one batch of index docs
     */
    public long getMaxMergeLatency();

    /**
     * Returns maximum time to remove one batch of queue records
     *
     * @return maximum time to remove one batch of queue records
     */
    public long getMaxRemoveLatency();

    /**
     * Row cap per queue poll; zero or less means no cap in the queue DAO.
     */
    public int getMaxRows();

    public void setMaxRows(int maxRows);

    /**
     * Writable through JMX while running; the value is passed to the sync service unchecked.
     */
    public long getPollingInterval();

    public void setPollingInterval(long pollingInterval);

    public int getBuildBatchSize();

    public void setBuildBatchSize(int buildBatchSize);

    /**
     * Node name and filters are read-only here: no setters exist on this interface.
     */
    public String getNodeName();

    public String getSegCodeFilter();

    public String getSegAttrFilter();

    public String getRecStatFilter();


}
