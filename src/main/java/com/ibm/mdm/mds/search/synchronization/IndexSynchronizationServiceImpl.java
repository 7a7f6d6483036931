package com.ibm.mdm.mds.search.synchronization;

import com.dravodor.search.index.api.BuildApi;
import com.dravodor.search.index.api.Configuration;
import com.dravodor.search.index.api.SearchFactory;
import com.initiatesystems.api.util.IxnException;
import com.initiatesystems.hub.engine.threads.AbstractRunnable;
import com.initiatesystems.hub.engine.threads.AbstractRunnableManager;
import com.initiatesystems.hub.metadata.MetadataCacheUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import madison.mpi.ClusterCfg;
import madison.mpi.ErrCode;
import madison.mpi.GetType;
import madison.mpi.IxnMemGet;
import madison.mpi.KeyType;
import madison.mpi.MemHead;
import madison.mpi.MemRow;
import madison.mpi.MemRowList;
import madison.mpi.MemType;
import madison.mpi.SrcHead;

import org.apache.commons.lang.time.StopWatch;
import org.osgi.framework.BundleContext;

/**
 * Implementation for the index synchronization service.
 * 
 * <p>
 * The index synchronization service is implemented as a daemon that
 * periodically polls a JMS queue for entity change messages, retrieves the
 * affected entities via MEM_GET and updates or removes them in the entity
 * index accordingly.
 * </p>
 * <p>
 * The daemon is enabled only if the following preconditions are satisfied:
 * <ul>
 * <li>the search index is installed in the deployment</li>
 * <li>the <code>clustercfg</code> node for the engine instance must have an
 * entry.</li>
 * <li>the <code>clustercfg</code> node is not marked as producer only
 * (<code>clustercfg.node_role = 1</code>)</li>
 * <li>the <code>clustercfg</code> node is active
 * (<code>clustercfg.rec_stat = 'A'</code>)</li>
 * </ul>
 * </p>
 */
public class IndexSynchronizationServiceImpl extends AbstractRunnableManager
        implements IndexSynchronizationService, MetadataCacheUpdateListener {
    public static final String copyright =
            "Licensed Materials -- Property of IBM\n" +
            "(c) Copyright IBM Corp. 2013, 2014\n" + 
            "US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
            "by GSA ADP Schedule Contract with IBM Corp.";
    
    // Define default polling interval of 500 ms.
    private static final int DEFAULT_POLLING_INTERVAL = 500; // ms
    private static final int DEFAULT_BUILD_BATCH_SIZE = 500;
    private SearchFactory searchFactory;
    private QueueJms queueJms;
    private final String nodeName;
    
    private String segCodeFilter;
    private String segAttrFilter;
    private String recStatFilter;
    
    /**
     * This value is passed by value to the runner created in preInit, so a later change does not
     * alter an existing runner's interval.
     */
    private volatile long pollingInterval = DEFAULT_POLLING_INTERVAL;
    /**
     * The value must be at least 1, because it is the step of the batch loop in execute. It is
     * read once per run, so a change takes effect on the next run.
     */
    private volatile int buildBatchSize = DEFAULT_BUILD_BATCH_SIZE;
    
    // performance counters    
    private int maxRecordCount;
    private long runCount;
    private long pollCount;
    private long memGetCount;
    private long buildCount;
    private long mergeCount;
    private long removeCount;
    private long maxRunLatency;
    private long maxPollLatency;
    private long maxMemGetLatency;
    private long maxBuildLatency;
    private long maxMergeLatency;
    private long maxRemoveLatency;
    private double meanRunLatency;
    private double meanPollLatency;
    private double meanMemGetLatency;
    private double meanBuildLatency;
    private double meanMergeLatency;
    private double meanRemoveLatency;

    /**
     * Cluster name suffix for the bigindex
     */
    public static String CLUSTER_NAME_SUFFIX = ".bigindex";    

	public IndexSynchronizationServiceImpl(BundleContext bundleContext) {
    	super(bundleContext, IndexSynchronizationService.class, new Class[0]);
    	
        this.nodeName = ClusterCfgNode.getName();
    }
    
    /**
     * Sets the search factory. 
     * 
     * @param searchFactory
     */
    public void setSearchFactory(SearchFactory searchFactory) {
        this.searchFactory = searchFactory;
    }
    
    public SearchFactory getSearchFactory() {
    	return searchFactory;
    }
    
    public void setQueueJms(QueueJms queueJms) {
        this.queueJms = queueJms;
    }
    
	@Override
	public String getNodeName() {
		return nodeName;
	}
    
	@Override
	public String getRecStatFilter() {
		return recStatFilter;
	}	

	@Override
	public String getSegAttrFilter() {
		return segAttrFilter;
	}

	@Override
	public String getSegCodeFilter() {
		return segCodeFilter;
	}	

	@Override
	public int getBuildBatchSize() {
		return buildBatchSize;
	}	
	
    @Override
	public void setBuildBatchSize(int buildBatchSize) {
		this.buildBatchSize = buildBatchSize;
	}

	// MetadataCacheUpdateListener implementation
    
    public void metadataCacheUpdated() {
        // Determine if the synchronization service should start or stop
        // based on the cluster configuration record value.
        boolean alreadyStarted = isStarted();
        
        // start() is called on every metadata update while enabled, even if the service is already
        // running. The alreadyStarted flag keeps logging limited to actual state changes.
        if (getEnabled()) {
            // Starting or restarting the index synchronization service
            if (!alreadyStarted) {
                log.info("Starting Index Synchronization Service...");
            }

            start();

            if (!alreadyStarted) {
                if (isStarted()) {
                    log.info("Index Synchronization Service started successfully");
                } else {
                    log.error("Failed to start Index Synchronization Service");
                }
            }
        } else {
            // Stopping the index synchronization service
            if (alreadyStarted) {
                log.info("Stopping Index Synchronization Service...");
            }

            stop();

            if (alreadyStarted) {
                if (!isStarted()) {
                    log.info("Index Synchronization Service is stopped");
                } else {
                    log.warn("Failed to stop Index Synchronization Service");
                }
            }
        }
    }

    /**
     * getEntityData builds its IxnMemGet from getContext(), which needs the engine context.
     */
    protected boolean needsEngineContext() {
        // Determines that the daemon thread requires access to the engine
        // context
        return true;
    }

    /**
     * The runner takes the polling interval current at this moment.
     */
    protected void preInit() {
        // Schedule the synchronization task runner to be invoked periodically
        addScheduledRunnable(new SynchronizationTaskRunner());
    }

    /**
     * Service is disabled if:
     * 
     *     1. search index is not installed
     *     2. clustercfg entry for the node is missing
     *     3. clustercfg entry for the node is marked as producer only
     *     4. clustercfg entry for the node is not active
     *     
     */
    @Override
    public synchronized boolean getEnabled() {
        boolean enabled = false;

        // searchFactory must already be set, because it is dereferenced here once the base check
        // passes.
        if (super.getEnabled() && searchFactory.getAdminApi().isInstalled()) {
            ClusterCfg clusterCfg = getMetadataCache().getClusterCfg(getNodeName());
            
            if (clusterCfg == null) {
                if (log.isWarnEnabled()) {
                    log.warn("Cluster node '" + getNodeName() +
                            "' missing configuration, no index synchronziation service will be available for this node.");
                }
            } else if (clusterCfg.getNodeRole() == 1) {
                if (log.isWarnEnabled()) {
                    log.warn("Cluster node '" + getNodeName() +
                            "' is marked as producer only, no index synchronziation service will be available for this node.");
                }
            } 
            else if (! clusterCfg.getRecStat().equals("A")) {
                if (log.isWarnEnabled()) {
                    log.warn("Cluster node '" + getNodeName() +
                            "' is not active, no index synchronziation service will be available for this node.");
                }
            } else {
                enabled = true;
            }
        }

        return enabled;
    }

    
    

    private class SynchronizationTaskRunner extends AbstractRunnable {
        public SynchronizationTaskRunner() {
            super(IndexSynchronizationServiceImpl.this.log,
                    IndexSynchronizationServiceImpl.this.getSimpleName() + " thread",
                    IndexSynchronizationServiceImpl.this.pollingInterval);
        }

        /**
         * This returns null when no source header exists for srcRecno.
         */
        private MemType getMemType(int srcRecno) {
            SrcHead srcHead = getMetadataCache().getSrcHead(srcRecno);
            return srcHead != null ? getMetadataCache()
                    .getMemTypeForMemTypeno(srcHead.getMemTypeno()) : null;
        }

        /**
         * The MEM_GET operates on arrays of MDM descriptors that uniquely
         * represent each master data entity, instance of the segment object or
         * attribute. The segment code filter, segment attribute filter
         * describe the type for which the index fields and index field
         * attributes are active.
         * 
         * This is needed only once during service startup.
         */
        private void initMemGetFilters() {
            // Even if no index configuration exists, the master entity
            // descriptors is required for processing the poll results.
            Set<String> segCodeSet = new HashSet<String>();
            Set<String> attrCodeSet = new HashSet<String>();
            
            // MEMHEAD is always present, so the segment filter is never built from an empty set.
            // The master entity descriptor is needed to read results even when no index fields
            // exist.
            segCodeSet.add("MEMHEAD");

            // Get the index configuration settings.
            Configuration configuration = searchFactory.getAdminApi().getConfiguration();

            // Grab the value of rec_stat filter
            recStatFilter = configuration.getRecStatFilter();
            
            // Go through index configuration and populate the
            // segment and attrcode filters.
            List<Configuration.IndexField> indexFields = configuration.getIndexFields();

                    // Synchronization logic verifies the attributes of interest
                    // based on index configuration.
                    for (Configuration.IndexField indexField : indexFields) {
                        
                              List<Configuration.MdsAttribute> attributes = indexField.getAttributes();

                        for (Configuration.MdsAttribute attribute : attributes) {
                            String attrCode = attribute.getAttrCode();
                            
                            // An attribute with no known segment still goes into the attribute
                            // filter but adds no segment code.
                            String segCode = getMetadataCache().getSegCodeForAttrCode(attrCode);

                            if (segCode != null) {
                                segCodeSet.add(segCode);
                            }
                            
                            attrCodeSet.add(attrCode);
                        }
                    }
     
            // Filter order follows HashSet iteration, so it is unspecified.
            segCodeFilter = createFilter(new ArrayList<String>(segCodeSet));
            segAttrFilter = createFilter(new ArrayList<String>(attrCodeSet));
            
            if (log.isDebugEnabled()) {
                log.debug("segCodeFilter=" + segCodeFilter + ", segAttrFilter="
                        + segAttrFilter + ", recStatFilter=" + recStatFilter);
            }
        }

        /**
         * Joins the codes into a comma separated filter expression.
         * 
         * @param codes
         * @return the filter expression
         */
        private String createFilter(List<String> codes) {
            // For example, [MEMHEAD, X] becomes "MEMHEAD,X", and an empty list "".
            StringBuilder filter = new StringBuilder();

            for (int i = 0; i < codes.size(); ++i) {
                filter.append(codes.get(i));

                if (i + 1 >= codes.size()) {
                    break;
                }

                filter.append(',');
            }

            return filter.toString();
        }

        /**
         * Reads the entity change messages and retrieves the data of the
         * affected entities via MEM_GET.
         * 
         * @param messageList
         * @return the entity data keyed by entrecno
         */
        private Map<Long, GetEntityData> getEntityData(List<Message> messageList) throws IxnException, JMSException {
            
            // One IxnMemGet serves the whole batch. The filters are set once, and only the entity
            // type changes per request.
            IxnMemGet ixn = new IxnMemGet(getContext());   // used to retrieve entity data by entrecno
            
            // these filters control which segments and attributes are retrieved by MEM_GET
            ixn.setSegCodeFilter(segCodeFilter);        
            ixn.setSegAttrFilter(segAttrFilter);
            ixn.setRecStatFilter(recStatFilter);
            
            // List of entities to be retrieved, keyed by entity type. The value is a list of 
            // memheads, where memhead.entrecno contains the ID of the entity to be retrieved.
            Map<String, MemRowList> entTypeMap = new HashMap<String, MemRowList>();

            // Map to hold data read from message list, keyed by entrecno
            Map<Long, GetEntityData> entityDataMap = new HashMap<Long, IndexSynchronizationServiceImpl.SynchronizationTaskRunner.GetEntityData>();

            for (Message msg : messageList) {
                // Non-text messages are skipped and never appear in the returned map.
                if (msg instanceof TextMessage) {
                    TextMessage txtMsg = (TextMessage) msg;

                    String entType = txtMsg.getStringProperty("entType");
                    if (entType == null) {
                        // A missing property aborts the whole batch with an exception, which
                        // execute catches and logs.
                        throw new IllegalStateException("expected string property 'enType' in JMS message received");
                    }

                    String memType = txtMsg.getStringProperty("memType");
                    if (memType == null) {
                        throw new IllegalStateException("expected string property 'memType' in JMS message received");
                    }

                    String evtType = txtMsg.getStringProperty("evtType");
                    if (evtType == null) {
                        // A message without an event type is treated as an update.
                        evtType = "ENTITY UPDATED";
                    }

                    long entRecno = 0;
                    try {
                        // The body must be the decimal entrecno. A null body also raises
                        // NumberFormatException and ends up here.
                        entRecno = Long.parseLong(txtMsg.getText());
                    } catch (NumberFormatException e) {
                        throw new IllegalStateException("expected numeric value (entrecno) for JMS text message value received");
                    }
                    
                    // This is only checked when assertions are enabled; otherwise zero or negative
                    // values pass through.
                    assert entRecno > 0;

                    // add item to entityDataMap which will ultimately be returned
                    GetEntityData getEntityData = new GetEntityData(entRecno);
                    getEntityData.setEntType(entType);
                    getEntityData.setMemType(memType);
                    getEntityData.setEvtType(evtType);
                    // If an entrecno repeats within one batch, the later message replaces the
                    // earlier entry, so the last event type and types win.
                    entityDataMap.put(entRecno, getEntityData);
                    
                    // Deleted entities are not fetched, so their entry has no rows.
                    if (!evtType.equals("ENTITY DELETED")) {
                        // only add retrievable entities to entTypeMap
                        MemHead memHead = new MemHead();
                        memHead.setEntRecno(entRecno);
                        
                        // add this memhead to entTypeMap so it will be retrieved
                        MemRowList inList = entTypeMap.get(entType);
                        if (inList == null) {
                            inList = new MemRowList();
                            entTypeMap.put(entType, inList);
                        }
                        inList.addRow(memHead);
                    }

                }
            }

            // retrieve data by entity type
            for (Map.Entry<String, MemRowList> mapEntry : entTypeMap.entrySet()) {
                String entType = mapEntry.getKey();
                MemRowList inList = mapEntry.getValue();
                MemRowList outList = new MemRowList();
                
                ixn.setEntType(entType);
                // ENOREC is tolerated, so a missing entity leaves its entry with no rows instead
                // of failing the batch.
                if (!ixn.execute(inList, outList, GetType.ASENTITY, KeyType.ENTRECNO) && ixn.getErrCode() != ErrCode.ENOREC) {
                    throw new IxnException(ixn);
                }
                if (!outList.isEmpty()) {
                    // iterate thru outlist and add to memRowListMap in entityDataMap
                    for (int i = 0; i < outList.size(); i++) {
                        MemRow memRow = outList.rowAt(i);
                        // Rows are matched back by entrecno; rows for entrecnos not in this batch
                        // are ignored.
                        GetEntityData getEntityData = entityDataMap.get(memRow.getEntRecno());
                        if (getEntityData != null) {
                          getEntityData.addMemRow(memRow);
                        }
                    }
                }

            }
            
            return entityDataMap;
        }

        /**
         * Initialize the MEM_GET filters
         */
        public void init() {
            // Required for every mem_get operation
            initMemGetFilters();
        }

        /**
         * A single scheduled run: poll the queue, fetch and index in batches of buildBatchSize,
         * then record statistics. Any Throwable is logged here rather than propagating out of the
         * runner.
         */
        public void execute() {

            StopWatch total = new StopWatch();
            StopWatch sw = new StopWatch();

            try {
                long entitiesPolled = 0;
                long entitiesRetrieved = 0;
                long entitiesUpdated = 0;
                long entitiesDeleted = 0;

                total.start();
                
                int recordCount = 0;  // number of rows from JMS queue (should equal entitiesPolled)

                long pollLatency = 0;
                long memGetLatency = 0;
                long buildLatency = 0;
                long removeLatency = 0;

                sw.reset();
                sw.start();

                List<Message> messageList = queueJms.poll();
                recordCount = messageList.size();
                entitiesPolled = messageList.size();

                sw.stop();
                pollLatency = sw.getTime();
                // Poll statistics are recorded even for an empty poll, so the mean includes idle
                // runs.
                accumPollStats(recordCount, pollLatency);

                if (!messageList.isEmpty()) {
                    BuildApi buildApi = null;
                    try {
                        buildApi = searchFactory.getBuildApi();
                        int bbs = buildBatchSize;
                        // For example, 1200 messages with bbs 500 give the ranges [0,500),
                        // [500,1000) and [1000,1200).
                        for (int startIndex=0; startIndex<messageList.size(); startIndex += bbs) {
                            int endIndex = startIndex + bbs;
                            if (endIndex > messageList.size()) {
                                endIndex = messageList.size();
                            }
                            // subList is a view backed by messageList.
                            List<Message> subMessageList = messageList.subList(startIndex, endIndex);
                            sw.reset();
                            sw.start();
                            Map<Long, GetEntityData> entityData = getEntityData(subMessageList);
                            entitiesRetrieved += entityData.size();
                            sw.stop();
                            // One sample per batch: batches of 40 ms and 60 ms record samples of
                            // 40 and 60.
                            memGetLatency = sw.getTime();
                            accumMemGetStats(memGetLatency);
                            
                            for (Map.Entry<Long,GetEntityData> entry : entityData.entrySet()) {
                                GetEntityData getEntityData = entry.getValue();
                                
                                sw.reset();
                                sw.start();
                                // Event types other than these three are counted as retrieved but
                                // are neither built nor removed.
                                if (getEntityData.getEvtType().equals("ENTITY CREATED") || getEntityData.getEvtType().equals("ENTITY UPDATED")) {
                                    buildApi.buildFromSingleEntity(getEntityData.getEntrecno(), getEntityData.getMemType(), getEntityData.getMemRowLists());
                                    ++entitiesUpdated;
                                } else if (getEntityData.getEvtType().equals("ENTITY DELETED")) {
                                    buildApi.removeSingleEntity(getEntityData.getEntrecno(), getEntityData.getMemType());
                                    ++entitiesDeleted;
                                }
                                sw.stop();
                                // As with MEM_GET, each build sample is the time for one entity.
                                buildLatency = sw.getTime();
                                accumBuildStats(buildLatency);
                            }
                        }
                        // Indexing must finish before close, and this wait counts toward the run
                        // latency.
                        buildApi.waitForAllIndexingToComplete();
                        // No code for bulk remove; left here as a place holder
                        sw.reset();
                        // The timed interval is empty, so the remove sample is close to zero.
                        sw.start();
                        sw.stop();
                        removeLatency = sw.getTime();
                        accumRemoveStats(removeLatency);
                    } finally {
                        if (buildApi != null) {
                            buildApi.close();
                        }
                    }
                }
                
                // A run that throws never reaches this point, so it adds no run statistics,
                // although its poll statistics are already recorded.
                total.stop();

                long latency = total.getTime();
                // This uses the count before the increment below. For example, with a mean of 10
                // over 3 runs and a new latency of 30, the result is (30 + 3*10) / 4 = 15.
                meanRunLatency = (latency + runCount * meanRunLatency) / (runCount + 1);
                maxRunLatency = Math.max(latency, maxRunLatency);
                
                ++runCount;
                
                if (log.isDebugEnabled() && entitiesPolled > 0) {
                    log.debug("Indexing stats = { entitiesPolledFromQueue = " + entitiesPolled +
                            ", entitiesRetrievedViaMemGet = " + entitiesRetrieved +
                            ", entitiesUpdatedInIndex = " + entitiesUpdated +
                            ", entitiesDeletedFromIndex = " + entitiesDeleted +
                            " }");
                }
                
            } catch (Throwable t) {
                log.error(t.getMessage(), t);
            }
        } 

        /**
         * Per-entity result of one batch: event and type data from the message, plus MEM_GET rows
         * grouped by memrecno.
         */
        private class GetEntityData {

            private long entRecno;
            private String memType;
            private String entType;
            private String evtType;
            
            // memRowList stored by memRecNo
            private Map<Long, MemRowList> memRowListMap;

            public GetEntityData(long entRecno) {
                this.entRecno = entRecno;
                this.memRowListMap = new HashMap<Long, MemRowList>();
            }

            public long getEntrecno() {
                return entRecno;
            }

            public void setMemType(String memType) {
                this.memType = memType;
            }
            
            public String getMemType() {
                return memType;
            }
            
            public void setEntType(String entType) {
                this.entType = entType;
            }
            
            public String getEntType() {
                return entType;
            }
            
            public void setEvtType(String evtType) {
                this.evtType = evtType;
            }
            
            public String getEvtType() {
                return evtType;
            }
            
            public void addMemRow(MemRow memRow) {
                MemRowList memRowList = memRowListMap.get(memRow.getMemRecno());
                if (memRowList == null) {
                    memRowList = new MemRowList();
                    memRowListMap.put(memRow.getMemRecno(), memRowList);
                }
                memRowList.addRow(memRow);
            }
            
            /**
             * Each call returns a new list in HashMap order, one MemRowList per memrecno.
             */
            public List<MemRowList> getMemRowLists() {
                List<MemRowList> memRowLists = new ArrayList<MemRowList>();
                memRowLists.addAll(memRowListMap.values());
                return memRowLists;
            }
        }

    }
    
    /*
     * Reset the runtime stats for this service.
     */
    @Override
    public void reset() {
        // Zeroing the counts with the means makes the next sample become the new mean, since
        // (latency + 0*mean)/1 equals latency.
        pollCount = 0;
        runCount = 0;
        memGetCount = 0;
        buildCount = 0;
        mergeCount = 0;
        removeCount = 0;
        maxRecordCount = 0;
        maxRunLatency = 0;
        maxPollLatency = 0;
        maxMemGetLatency = 0;
        maxBuildLatency = 0;
        maxMergeLatency = 0;
        maxRemoveLatency = 0;
        meanRunLatency = 0;
        meanPollLatency = 0;
        meanMemGetLatency = 0;
        meanBuildLatency = 0;
        meanMergeLatency = 0;
        meanRemoveLatency = 0;
    }

    /* Getter functions for reading thread statistics. */
    @Override
    public double getMeanRunLatency() {
        return meanRunLatency;
    }
    
    @Override
    public double getMeanPollLatency() {
        return meanPollLatency;
    }
    
    @Override
    public double getMeanMemGetLatency() {
        return meanMemGetLatency;
    }

    @Override
    public double getMeanBuildLatency() {
        return meanBuildLatency;
    }
    
    @Override
    public double getMeanMergeLatency() {
        return meanMergeLatency;
    }
    
    @Override
    public double getMeanRemoveLatency() {
        return meanRemoveLatency;
    }

    @Override
    public long getMaxRecordCount() {
        return maxRecordCount;
    }
    
    @Override
    public long getMaxRunLatency() {
        return maxRunLatency;
    }
    
    @Override
    public long getMaxPollLatency() {
        return maxPollLatency;
    }
    
    @Override
    public long getMaxMemGetLatency() {
        return maxMemGetLatency;
    }
    
    @Override
    public long getMaxBuildLatency() {
        return maxBuildLatency;
    }
    
    @Override
    public long getMaxMergeLatency() {
        return maxMergeLatency;
    }
    
    @Override
    public long getMaxRemoveLatency() {
        return maxRemoveLatency;
    }

    /* update summary stats for polling event */
    private void accumPollStats(int count, long latency) {
        // Same running mean as the run latency. maxRecordCount tracks the largest poll size.
        meanPollLatency = (latency + pollCount * meanPollLatency) / (pollCount + 1);
        maxRecordCount = Math.max(count, maxRecordCount);
        maxPollLatency = Math.max(latency, maxPollLatency);
        ++pollCount;
    }
    
    /* update summary stats for mem get event */
    private void accumMemGetStats(long latency) {
        meanMemGetLatency = (latency + memGetCount * meanMemGetLatency) / (memGetCount + 1);
        maxMemGetLatency = Math.max(latency, maxMemGetLatency);
        ++memGetCount;
    }
    
    /* update summary stats for build event */
    private void accumBuildStats(long latency) {
        meanBuildLatency = (latency + buildCount * meanBuildLatency) / (buildCount + 1);
        maxBuildLatency = Math.max(latency, maxBuildLatency);
        ++buildCount;
    }
    
    /* update summary stats for merge event */
    private void accumMergeStats(long latency) {
        meanMergeLatency = (latency + mergeCount * meanMergeLatency) / (mergeCount + 1);
        maxMergeLatency = Math.max(latency, maxMergeLatency);
        ++mergeCount;
    }
    
    /* update summary stats for remove event */
    private void accumRemoveStats(long latency) {
        meanRemoveLatency = (latency + removeCount * meanRemoveLatency) / (removeCount + 1);
        maxRemoveLatency = Math.max(latency, maxRemoveLatency);
        ++removeCount;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    /**
     * Only runners constructed after this call see the new value.
     */
    public void setPollingInterval(long pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

}
