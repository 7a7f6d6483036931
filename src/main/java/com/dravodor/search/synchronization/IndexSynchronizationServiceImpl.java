/*
 * Runs a background worker that polls this cluster node's queue of pending index entries, fetches
 * the member data they point to, feeds it to the search build API and then removes the entries it
 * polled. Metadata cache updates call metadataCacheUpdated, which starts or stops the worker
 * according to getEnabled, which checks the base enablement, that search is installed and the
 * node's cluster configuration. The worker's init builds the segment, attribute and record-status
 * filters that each execute passes to every member fetch. Each execute polls, cuts the result into
 * batches, groups each batch by member type, builds one member at a time, merges through closeFast
 * and removes the queue rows. Every stage's timing feeds shared running-mean and maximum counters,
 * which the interface getters expose and reset clears.
 */
package com.dravodor.search.synchronization;

import com.ibm.mdm.mds.jmx.ClusterNameHelper;
import com.ibm.websphere.management.AdminServiceFactory;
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

import madison.mpi.ClusterCfg;
import madison.mpi.ErrCode;
import madison.mpi.GetType;
import madison.mpi.IdxIque;
import madison.mpi.IxnMemGet;
import madison.mpi.KeyType;
import madison.mpi.MemHead;
import madison.mpi.MemRow;
import madison.mpi.MemRowList;
import madison.mpi.MemType;
import madison.mpi.SrcHead;

import org.apache.commons.lang.time.StopWatch;
import org.osgi.framework.BundleContext;

public class IndexSynchronizationServiceImpl extends
        AbstractRunnableManager
        implements IndexSynchronizationService,
                   MetadataCacheUpdateListener {

    public static final String copyright = "Licensed Materials -- Property of Example Vendor\n(c) Copyright Example Vendor 2013, 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

    /**
     * Initial value of pollingInterval; the worker receives it as a constructor argument when
     * preInit creates it.
     */
    private static final int DEFAULT_POLLING_INTERVAL = 500;
    /**
     * Initial batch size: with 500, a poll of 1200 records is processed as batches of 500, 500 and
     * 200.
     */
    private static final int DEFAULT_BUILD_BATCH_SIZE = 500;

    /**
     * Injected through setSearchFactory and dereferenced by getEnabled, initMemGetFilters and
     * execute, so it must be set before any of them runs.
     */
    private SearchFactory searchFactory;
    private QueueDao queueDao;

    /**
     * Cluster node name set in constructor.
     */
    private final String nodeName;

    /*
     * Set in init
     */
    private String segCodeFilter;
    /**
     * Comma-joined lists built by initMemGetFilters and applied to every IxnMemGet; they stay null
     * until the worker's init has run.
     */
    private String segAttrFilter;
    private String recStatFilter;

    /**
     * Configuration attributes.
     */
    private volatile long pollingInterval = DEFAULT_POLLING_INTERVAL;
    /**
     * Volatile so a value set from another thread is seen by the next execute, which reads it once
     * into a local.
     */
    private volatile int buildBatchSize = DEFAULT_BUILD_BATCH_SIZE;

    /*
     * Statistics
     */
    private int maxRecordCount;

    /**
     * Sample counts behind the running means; each accum method uses the old count in its formula
     * and only then increments it.
     */
    private long runCount;
    private long pollCount;
    private long memGetCount;
    private long buildCount;
    private long mergeCount;
    private long removeCount;

    /**
     * Largest single sample per stage, in milliseconds from StopWatch.getTime.
     */
    private long  maxRunLatency;
    private long  maxPollLatency;
    private long  maxMemGetLatency;
    private long  maxBuildLatency;
    private long  maxMergeLatency;
    private long  maxRemoveLatency;

    /**
     * Incremental means, new = (sample + count * old) / (count + 1): a mean of 10 over 2 samples
     * plus a sample of 40 gives (40 + 20) / 3 = 20.
     */
    private double meanRunLatency;
    private double meanPollLatency;
    private double meanMemGetLatency;
    private double meanBuildLatency;
    private double meanMergeLatency;
    private double meanRemoveLatency;

    /**
     * Constructor
     */
    public IndexSynchronizationServiceImpl(final BundleContext bc) {
        super(bc, IndexSynchronizationService.class, new Class[0]);

        /* cluster node name is taken from the admin service */
        // The node name is fixed at construction, so getEnabled and every poll use the same name.
        nodeName = ClusterNameHelper.getFullName(
                                AdminServiceFactory.getAdminService());
    }

    /**
     * Setter method for setting the search factory.
     *
     * @param searchFactory the search factory to use to get the build API.
     */
    public void setSearchFactory(SearchFactory searchFactory) {
        // Also supplies the admin API used for the install check in getEnabled and the
        // configuration read when the filters are built.
        this.searchFactory = searchFactory;
    }

    public void setQueueDao(final QueueDao queueDao) {
        // Supplies poll and remove for the worker, both keyed by getNodeName.
        this.queueDao = queueDao;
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
    public long getPollingInterval() {
        return pollingInterval;
    }

    @Override
    public void setPollingInterval(long pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    @Override
    public int getBuildBatchSize() {
        return buildBatchSize;
    }

    @Override
    public void setBuildBatchSize(int buildBatchSize) {
        this.buildBatchSize = buildBatchSize;
    }

    /*
     * MetadataCacheUpdateListener method.
     */
    public void metadataCacheUpdated() {

        // Re-evaluated on every metadata cache update, so a change to this node's role or status
        // in the cluster configuration takes effect on the next update.
        if (getEnabled()) {
            start(); // start the synchronization service, if not started
        } else {
            stop(); // stop the synchronization service, if running
        }
    }

    /*
     * AbstractRunnableManager methods.
     */

    protected boolean needsEngineContext() {
        // The worker passes getContext() to each IxnMemGet it creates.
        return true;
    }

    protected void preInit() {
        // The worker is built here, so the pollingInterval value at this moment is the one passed
        // to its constructor.
        addScheduledRunnable(new SynchronizationTaskRunner());
    }

    @Override
    public synchronized boolean getEnabled() {

        // Starts false and is set to true only on the last branch, so any check that fails leaves
        // the service disabled.
        boolean enabled = false;

        // The admin API is queried only when the base class reports enabled; if either check
        // fails, the method returns false without logging.
        if (super.getEnabled() && searchFactory.getAdminApi().isInstalled()) {
            ClusterCfg clusterCfg =
                    getMetadataCache().getClusterCfg(getNodeName());

            if (clusterCfg == null) {
                /* don't start up if cluster node not found */
                if (log.isWarnEnabled()) {
                    log.warn("Cluster node '" + getNodeName() 
                        + "' missing configuration, no index synchronziation " +
                        "service will be available for this node.");
                }
            } else if (clusterCfg.getNodeRole() == 1) { // Producer = 1
                // "producer" role disables background service
                if (log.isWarnEnabled()) {
                    log.warn("Cluster node '" + getNodeName() 
                        + "' is marked as producer only, no index" +
                        " synchronziation service will be available for this node.");
                }
            } else if (!clusterCfg.getRecStat().equals("A")) {
                // Inactive node disables background service
                if (log.isWarnEnabled()) {
                    log.warn("Cluster node '" + getNodeName() 
                        + "' is not active, no index" +
                        " synchronziation service will be available for this node.");
                }
            } else {
                enabled = true; // all is well
            }
        }

        return enabled;
    }

    /**
     * Scheduled worker: init prepares the fetch filters, and execute performs one full
     * poll-build-merge-remove pass that catches and logs anything it throws.
     */
    private class SynchronizationTaskRunner extends AbstractRunnable {

        public SynchronizationTaskRunner() {
            // Takes the manager's log and name, plus pollingInterval as it stands when this
            // runnable is constructed.
            super(IndexSynchronizationServiceImpl.this.log,
                  IndexSynchronizationServiceImpl.this.getSimpleName() + " thread",
                  IndexSynchronizationServiceImpl.this.pollingInterval);
        }

        /**
         * Get the member type for a source record number.
         *
         * @param srcRecno the source record number.
         * @return the member type
         */
        private MemType getMemType(int srcRecno) {
            // Returns null when the metadata cache has no SrcHead for the record's source number,
            // and getMemberData then leaves that record out of the fetch.
            SrcHead srcHead = getMetadataCache().getSrcHead(srcRecno);

            return srcHead != null
                    ? getMetadataCache().getMemTypeForMemTypeno(
                                            srcHead.getMemTypeno())
                    : null;
        }

        private void initMemGetFilters()
        {
            /*
             * Construct the segCode_filter and segAttr_filter from the search configuration.
             *
             */
            Set<String> segCodeSet = new HashSet<String>();
            Set<String> attrCodeSet = new HashSet<String>();

            // Added unconditionally, so the segment filter names MEMHEAD even when no configured
            // index field maps to it.
            segCodeSet.add("MEMHEAD");

            // Use the configuration to build up the required attribute codes .
            // The MetadataCache provides the segment codes
            Configuration configuration = searchFactory.getAdminApi()
                                                       .getConfiguration();

            // Taken straight from the search configuration, with no merging of metadata.
            recStatFilter = configuration.getRecStatFilter();

            List<Configuration.IndexField> indexFields =
                    configuration.getIndexFields();

            for (Configuration.IndexField indexField : indexFields) {
                List<Configuration.MdsAttribute> attributes
                        = indexField.getAttributes();

                for (Configuration.MdsAttribute attribute : attributes) {
                    String attrCode = attribute.getAttrCode();
                    // An attribute code is kept even when the metadata cache gives no segment for
                    // it; only its segment is skipped. Because both are sets, a code shared by
                    // several index fields appears once.
                    String segCode = getMetadataCache().getSegCodeForAttrCode(attrCode);
                    if (segCode != null) {
                        segCodeSet.add(segCode);
                    }
                    attrCodeSet.add(attrCode);
                }
            }

            /* construct filters */
            segCodeFilter = createFilter(new ArrayList<String>(segCodeSet));
            segAttrFilter = createFilter(new ArrayList<String>(attrCodeSet));

            if (log.isDebugEnabled()) {
                log.debug("segCodeFilter=" + segCodeFilter
                        + ", segAttrFilter=" + segAttrFilter
                        + ", recStatFilter=" + recStatFilter);
            }

        }

        private String createFilter(List<String> codes)
        {
            StringBuilder filter = new StringBuilder();
            // Joins the codes with commas: ["A","B","C"] gives "A,B,C", ["A"] gives "A" and []
            // gives "".
            for (int i = 0; i < codes.size(); ) {
                filter.append(codes.get(i));
                if (++i < codes.size()) {
                    filter.append(",");
                } else {
                    return filter.toString();
                }
            }
            // Reached only for an empty list, because the loop returns once it has appended the
            // last code.
            return filter.toString();
        }
        /**
         * Returns member type to a list of MemRowLists, each list holding the rows of a single
         * member. Queue records are grouped by member type, and each type makes one IxnMemGet call
         * keyed by member record number.
         */
        private Map<String, List<MemRowList>> getMemberData(
                List<IdxIque> idxIques)
                                throws IxnException {

            // One IxnMemGet instance, with its filters set once, serves the call for every member
            // type below.
            IxnMemGet ixn = new IxnMemGet(getContext());

            ixn.setSegCodeFilter(segCodeFilter);
            ixn.setSegAttrFilter(segAttrFilter);
            ixn.setRecStatFilter(recStatFilter);

            /*
             * SplitMemType
             */
            Map <String, List<IdxIque>> idxIqueMap = new HashMap<String, List<IdxIque>>();

            for (IdxIque idxIque : idxIques) {

                // Split the IdxIque records into different lists depending on
                // Member Type
                MemType memType = getMemType(idxIque.getSrcRecno());
                // Records whose source has no member type are not fetched or built, but execute
                // still passes them to queueDao.remove along with the rest of the poll.
                if (memType != null) {
                    List<IdxIque> idxIqueList
                            = idxIqueMap.get(memType.getMemType());
                    if (idxIqueList == null) {
                        // The new list is created, stored under the type and assigned to
                        // idxIqueList in one expression, so the add below targets it.
                        idxIqueMap.put(memType.getMemType(),
                                       idxIqueList = new ArrayList<IdxIque>());
                    }
                    idxIqueList.add(idxIque);
                }
            }
            /*
             * GetIndexMemberData
             */
            Map<String, List<MemRowList>> memberDataMap = new HashMap<String, List<MemRowList>>();

            for (Map.Entry<String, List<IdxIque>> entry : idxIqueMap.entrySet()) {

                MemRowList inList = new MemRowList();
                for (IdxIque idxIque : entry.getValue()) {
                    // Each key row carries only the member and source record numbers, which is
                    // what a MEMRECNO-keyed fetch needs.
                    MemHead memHead = new MemHead();
                    memHead.setMemRecno(idxIque.getMemRecno());
                    memHead.setSrcRecno(idxIque.getSrcRecno());
                    inList.addRow(memHead);
                }
                //IxnMemGet call for building the results structure with member data
                MemRowList outList = new MemRowList();

                // ENOREC counts as no data and leaves outList empty. Any other failure throws
                // IxnException, which aborts execute before closeFast and remove, so the whole
                // poll stays queued.
                if (!ixn.execute(inList,
                                 outList,
                                 GetType.ASMEMBER,
                                 KeyType.MEMRECNO)
                      && ixn.getErrCode() != ErrCode.ENOREC) {
                    throw new IxnException(ixn);
                }

                if (!outList.isEmpty()) {

                  //Load the returned value into a structure for returning
                    Map<Long, MemRowList> memberMap = new HashMap<Long, MemRowList>();


                    // Split out the IxnMemGet results using the MEMREC_NO contained
                    // within each MemRow
                    for (int i = 0; i < outList.size() ; i++) {
                        MemRow memRow = outList.rowAt(i);

                        MemRowList memRowList = memberMap.get(memRow.getMemRecno());
                        if (memRowList == null) {
                            memberMap.put(memRow.getMemRecno(),
                                          memRowList = new MemRowList());
                        }
                        memRowList.addRow(memRow);
                    }

                    // Add the IxnMemGet results for this Entity Type to the results structure
                    List<MemRowList> memRowListList = memberDataMap.get(entry.getKey());
                    if (memRowListList == null) {
                        memberDataMap.put(entry.getKey(),
                                          memRowListList = new ArrayList<MemRowList>());
                    }
                    // The per-member lists are added in HashMap value order, so the build order
                    // within a type is not the queue order.
                    memRowListList.addAll(memberMap.values());
                }
            }
            return memberDataMap;
        }

        public void init() {
            initMemGetFilters();
        }

        public void execute() {

            // total times the whole pass for the run statistics, and sw is reset and restarted for
            // each stage in turn.
            StopWatch total = new StopWatch();
            StopWatch sw = new StopWatch();

            try {

                total.start();

                int recordCount = 0;
                long pollLatency = 0;
                long memGetLatency = 0;
                long buildLatency = 0;
                long mergeLatency = 0;
                long removeLatency = 0;

                // Poll the queue for this node
                sw.reset();
                sw.start();
                // The number of records in this poll feeds maxRecordCount through accumPollStats.
                List<IdxIque> idxIques = queueDao.poll(getNodeName());
                recordCount = idxIques.size();
                sw.stop();
                pollLatency = sw.getTime();
                accumPollStats(recordCount, pollLatency);

                // An empty poll skips build, merge and remove, but it still counts as a run in the
                // run statistics.
                if (!idxIques.isEmpty()) {

                    BuildApi buildApi = null;

                    try {

                        // A new build API is taken for every pass that has records and is closed
                        // in the same pass.
                        buildApi = searchFactory.getBuildApi();

                        // Snapshot, so a setBuildBatchSize call made during this pass cannot
                        // change batch bounds partway through.
                        int bbs = buildBatchSize;

                        // Process batches of records
                        for (int startIndex = 0; startIndex < idxIques.size(); ) {

                            // Clipped below to the list size: with 1200 records and 500, the third
                            // batch is 1000 to 1200.
                            int endIndex = startIndex + bbs;

                            if (endIndex > idxIques.size()) {
                                endIndex = idxIques.size();
                            }

                            // A view onto the polled list, so no records are copied.
                            List<IdxIque> subIdxIques
                                = idxIques.subList(startIndex, endIndex);

                            // Retrieve the member data using the splits IDX_IQUE
                            // records.
                            sw.reset();
                            sw.start();
                            Map<String,List<MemRowList>> memberData
                                    = getMemberData(subIdxIques);
                            sw.stop();

                            memGetLatency = sw.getTime();
                            // Member fetch stats are recorded once per batch, while build stats
                            // are recorded once per member.
                            accumMemGetStats(memGetLatency);

                            // Loop through each of the returned Member Types
                            for (Map.Entry<String, List<MemRowList>> entry
                                        : memberData.entrySet()) {

                                for (MemRowList memRowList : entry.getValue()) {

                                    sw.reset();
                                    sw.start();

                                    // Build the Search index
                                    buildApi.buildFromSingleMember(entry.getKey(),
                                                                   memRowList);

                                    sw.stop();
                                    buildLatency = sw.getTime();
                                    accumBuildStats(buildLatency);
                                }
                            }
                            startIndex += bbs;
                        } /* for each batch */

                        // Merge the work
                        sw.reset();
                        sw.start();
                        // Timed as the merge stage. Only after it succeeds does removal run, so a
                        // failure in fetching, building or merging leaves every polled record
                        // queued.
                        buildApi.closeFast();
                        buildApi = null; // prevent 2nd call on close in finally

                        sw.stop();
                        mergeLatency = sw.getTime();

                        accumMergeStats(mergeLatency);

                        sw.reset();
                        sw.start();

                        // Remove the queue records that have just been indexed
                        queueDao.remove(idxIques,getNodeName());

                        sw.stop();
                        removeLatency = sw.getTime();

                        accumRemoveStats(removeLatency);

                    } finally {
                        if (buildApi != null) {
                            buildApi.closeFast();
                        }
                    }
                } /* if there are records to index */

                // Calculate the run time including all stages of processing
                total.stop();
                // Run statistics are updated only when the pass completes; a pass that throws adds
                // no run sample, although stages that finished before the error keep theirs.
                long latency = total.getTime();

                // Record the run time statistics
                meanRunLatency =
                    (latency + (runCount * meanRunLatency))
                            / (runCount + 1);

                maxRunLatency = Math.max(latency, maxRunLatency);

                runCount++;

            } catch (Throwable t) {

                // Catching Throwable keeps any failure inside this run: it is logged, and nothing
                // propagates out of execute.
                log.error(t.getMessage(), t);
            }
        }

    }

    @Override
    public void reset() {
        // Counts are zeroed together with the means, so the next sample becomes the mean outright:
        // (x + 0 * old) / 1 = x.
        this.pollCount           = 0;
        this.runCount            = 0;
        this.memGetCount         = 0;
        this.buildCount          = 0;
        this.mergeCount          = 0;
        this.removeCount         = 0;

        this.maxRecordCount      = 0;
        this.maxRunLatency       = 0;
        this.maxPollLatency      = 0;
        this.maxMemGetLatency    = 0;
        this.maxBuildLatency     = 0;
        this.maxMergeLatency     = 0;
        this.maxRemoveLatency    = 0;

        this.meanRunLatency      = 0.0;
        this.meanPollLatency     = 0.0;
        this.meanMemGetLatency   = 0.0;
        this.meanBuildLatency    = 0.0;
        this.meanMergeLatency    = 0.0;
        this.meanRemoveLatency   = 0.0;
    }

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

    /**
     * Called once per pass, including empty polls, so both mean poll latency and maxRecordCount
     * reflect empty polls too.
     */
    private void accumPollStats(int count, long latency) {

        meanPollLatency =
                (latency + (pollCount * meanPollLatency))
                        / (pollCount + 1);

        maxRecordCount =
                Math.max(count, maxRecordCount);

        maxPollLatency =
                Math.max(latency, maxPollLatency);

        pollCount++;
    }

    /**
     * Called once per batch, so a 1200-record poll with a batch size of 500 adds three samples.
     */
    private void accumMemGetStats(long latency) {

        meanMemGetLatency =
                (latency + ( memGetCount * meanMemGetLatency))
                         / (memGetCount + 1);

        maxMemGetLatency =
                Math.max(latency, maxMemGetLatency);

        memGetCount++;
    }

    /**
     * Called once per member built, so this count grows with members, not with passes.
     */
    private void accumBuildStats(long latency) {

        meanBuildLatency =
                (latency + (buildCount * meanBuildLatency))
                        / (buildCount + 1);

        maxBuildLatency =
                Math.max(latency, maxBuildLatency);

        buildCount++;
    }

    /**
     * Called once per pass that had records, timing closeFast.
     */
    private void accumMergeStats(long latency) {

        meanMergeLatency =
                (latency + ( mergeCount * meanMergeLatency))
                          / (mergeCount + 1);

        maxMergeLatency =
                Math.max(latency, maxMergeLatency);

        mergeCount++;
    }

    /**
     * Called once per pass that had records, after a successful merge.
     */
    private void accumRemoveStats(long latency) {

        meanRemoveLatency =
                (latency + ( removeCount * meanRemoveLatency))
                       / (removeCount + 1);

        maxRemoveLatency =
                Math.max(latency, maxRemoveLatency);

        removeCount++;
    }

}
