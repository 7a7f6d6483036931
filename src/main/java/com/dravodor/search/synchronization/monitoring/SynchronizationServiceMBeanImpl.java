/*
 * Exposes the synchronization service's latency and record-count statistics, plus some of its
 * settings, as a management bean by forwarding each call to an injected
 * IndexSynchronizationService or QueueDao. No values are held here: every getter reads the
 * delegate's current state on each call, and every setter changes the delegate directly, so
 * changes reach the running components at once. setSyncService and setQueueDao must both be called
 * before the bean is used. The row limit alone goes to the DAO; every other call goes to the
 * service.
 */
package com.dravodor.search.synchronization.monitoring;

import com.dravodor.search.synchronization.IndexSynchronizationService;
import com.dravodor.search.synchronization.QueueDao;

public class SynchronizationServiceMBeanImpl implements SynchronizationServiceMBean
{
    public static final String copyright = "Licensed Materials -- Property of Example Company\n(c) Copyright Example Company 2013, 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Company.";

    /**
     * Target of the reset, every statistic and every setting except the row limit; null until
     * setSyncService is called, so any of those calls before then throws NullPointerException.
     */
    private IndexSynchronizationService syncService;
    /**
     * Used only by getMaxRows and setMaxRows; null until setQueueDao is called.
     */
    private QueueDao queueDao;

    public void setSyncService(IndexSynchronizationService syncService)
    {
        this.syncService = syncService;
    }

    public void setQueueDao(QueueDao queueDao)
    {
        this.queueDao = queueDao;
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#reset()
     */
    @Override
    public void reset()
    {
        // Only forwards; the bean keeps no counters of its own, so everything reset lives in the
        // service.
        syncService.reset();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMeanRunLatency()
     */
    @Override
    public double getMeanRunLatency()
    {
        // Means are returned as double, while the max getters below return long.
        return syncService.getMeanRunLatency();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMeanPollLatency()
     */
    @Override
    public double getMeanPollLatency()
    {
        return syncService.getMeanPollLatency();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMeanMemGetLatency()
     */
    @Override
    public double getMeanMemGetLatency()
    {
        return syncService.getMeanMemGetLatency();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMeanBuildLatency()
     */
    @Override
    public double getMeanBuildLatency()
    {
        return syncService.getMeanBuildLatency();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMeanMergeLatency()
     */
    @Override
    public double getMeanMergeLatency()
    {
        return syncService.getMeanMergeLatency();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMeanRemoveLatency()
     */
    @Override
    public double getMeanRemoveLatency()
    {
        return syncService.getMeanRemoveLatency();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMaxRecordCount()
     */
    @Override
    public long getMaxRecordCount()
    {
        // A record count, not a time, though it comes from the same service as the latencies.
        return syncService.getMaxRecordCount();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMaxRunLatency()
     */
    @Override
    public long getMaxRunLatency()
    {
        return syncService.getMaxRunLatency();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMaxPollLatency()
     */
    @Override
    public long getMaxPollLatency()
    {
        return syncService.getMaxPollLatency();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMaxMemGetLatency()
     */
    @Override
    public long getMaxMemGetLatency()
    {
        return syncService.getMaxMemGetLatency();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMaxBuildLatency()
     */
    @Override
    public long getMaxBuildLatency()
    {
        return syncService.getMaxBuildLatency();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMaxMergeLatency()
     */
    @Override
    public long getMaxMergeLatency()
    {
        return syncService.getMaxMergeLatency();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMaxRemoveLatency()
     */
    @Override
    public long getMaxRemoveLatency()
    {
        return syncService.getMaxRemoveLatency();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getMaxRows()
     */
    @Override
    public int getMaxRows()
    {
        // The row limit lives on the DAO, not the service; with QueueDaoImpl a value of 0 or less
        // means poll sets no limit.
        return queueDao.getMaxRows();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#setMaxRows(int)
     */
    @Override
    public void setMaxRows(int maxRows)
    {
        // Takes effect on the DAO's next poll; with QueueDaoImpl, setting 100 caps each poll at
        // 100 rows and setting 0 removes the cap.
        queueDao.setMaxRows(maxRows);
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getPollingInterval()
     */
    @Override
    public long getPollingInterval()
    {
        return syncService.getPollingInterval();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#setPollingInterval(long)
     */
    @Override
    public void setPollingInterval(long pollingInterval)
    {
        // Passed through unchanged; this bean does no range check, so zero or negative values
        // reach the service as given.
        syncService.setPollingInterval(pollingInterval);
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getBuildBatchSize()
     */
    @Override
    public int getBuildBatchSize()
    {
        return syncService.getBuildBatchSize();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#setBuildBatchSize(int)
     */
    @Override
    public void setBuildBatchSize(int buildBatchSize)
    {
        // Passed through unchanged, with no check here on zero or negative sizes.
        syncService.setBuildBatchSize(buildBatchSize);
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getNodeName()
     */
    @Override
    public String getNodeName()
    {
        // Read-only through this bean: the interface declares no setter for the node name or for
        // the three filters that follow.
        return syncService.getNodeName();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getSegCodeFilter()
     */
    @Override
    public String getSegCodeFilter()
    {
        // Read-only, like the node name; the filter can only be changed on the service itself.
        return syncService.getSegCodeFilter();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getSegAttrFilter()
     */
    @Override
    public String getSegAttrFilter()
    {
        return syncService.getSegAttrFilter();
    }

    /* (non-Javadoc)
     * @see com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean#getRecStatFilter()
     */
    @Override
    public String getRecStatFilter()
    {
        // Last of the read-only filter values, read from the service on each call.
        return syncService.getRecStatFilter();
    }

}
