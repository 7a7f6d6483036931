/*
 * Runs full-text and term searches through a SearchApi from the injected SearchFactory, and keeps
 * per-kind running counts, mean latency and max latency. Each search opens a SearchApi and
 * resolves member types with getMemberTypesToSearch, which falls back to every entity definition
 * in the search configuration. It then times the call, records stats only on success, and closes
 * the SearchApi in finally. Failures are rethrown as RuntimeException. setSearchFactory and
 * setMetadataCache must be called before any search. The statistics fields are guarded by the
 * instance monitor: the getters, reset and accumulators are synchronized, while the searches
 * themselves run concurrently.
 */
package com.ibm.mdm.mds.search.service.impl;

import com.dravodor.search.index.api.AdminApi;
import com.dravodor.search.index.api.Configuration;
import com.dravodor.search.index.api.SearchApi;
import com.dravodor.search.index.api.SearchFactory;
import com.dravodor.search.index.api.SearchResult;
import com.dravodor.search.index.api.TermSearchResult;
import com.ibm.mdm.mds.search.service.FullTextSearchService;
import com.initiatesystems.hub.metadata.MetadataCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import madison.mpi.EntType;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FullTextSearchServiceImpl
    implements FullTextSearchService {

    public static final String copyright = "Licensed Materials -- Property of IBM\n" +
                                           "(c) Copyright IBM Corp. 2013, 2014\n" +
                                           "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static final Log log = LogFactory.getLog(FullTextSearchServiceImpl.class);

    private SearchFactory searchFactory;

    private MetadataCache metadataCache;

    /**
     * Number of term searches that completed since construction or the last reset; failed searches
     * are not counted.
     */
    private long termSearchCount;

    private long textSearchCount;

    /**
     * Running mean in milliseconds, the unit of StopWatch.getTime.
     */
    private double meanTermSearchLatency;

    private double meanTextSearchLatency;

    private long maxTermSearchLatency;

    private long maxTextSearchLatency;

    public void setSearchFactory(SearchFactory searchFactory) {
        this.searchFactory = searchFactory;
    }

    public void setMetadataCache(MetadataCache metadataCache) {
        this.metadataCache = metadataCache;
    }

    public SearchResult searchText(String query, String entType,
                                   String memberType, int maxResults) {

        if (log.isTraceEnabled()) {
            log.trace(
                "query="+query+", entType="+entType+", memberType="+
                memberType+", maxResults="+maxResults);
        }

        SearchApi searchApi = null;

        try {
            // The timed span also covers opening the SearchApi and fetching the search
            // configuration inside getMemberTypesToSearch.
            StopWatch clock = new StopWatch();
            clock.start();
            searchApi = searchFactory.getSearchApi();
            SearchResult searchResult = searchApi.search(query, entType,
                                   getMemberTypesToSearch(entType,memberType),
                                   maxResults);

            clock.stop();
            // Reached only when search returns normally, so a thrown search adds nothing to the
            // count or latencies.
            accumTextSearchStats(clock.getTime());

            return searchResult;

        } catch (Exception e) {
            // Every exception, checked or not, is wrapped, and the original is kept as the cause.
            throw new RuntimeException("IxnMemTextSearch failed", e);
        } finally {
            if (searchApi != null) {
                try {
                     searchApi.close();
                }catch (Exception ex) {
                     log.warn("Failed to close SearchApi instance - " +
                              ex.getMessage());
                }
            }
        }
    }

    public List<TermSearchResult> searchTerms(String fieldName, String prefix,
                                              int maxResults) {
        if (log.isTraceEnabled()) {
            log.trace("fieldName="+fieldName+", prefix="+prefix+", maxResults="+maxResults);
        }

        SearchApi searchApi = null;

        try {
            StopWatch clock = new StopWatch();
            clock.start();
            searchApi = searchFactory.getSearchApi();

            // Both arguments are null, so term searches always cover every entity definition in
            // the search configuration.
            List<TermSearchResult> termSearchResults =
                searchApi.searchTerms(fieldName, prefix,
                                    getMemberTypesToSearch(null, null),
                                    maxResults);

            clock.stop();
            if (log.isTraceEnabled()) {
		log.trace("term search returned " + termSearchResults.size() + " results");
            }

           accumTermSearchStats(clock.getTime());

           return termSearchResults;
        } catch (Exception e) {
            throw new RuntimeException("IxnMemTermSearch failed", e);
        } finally {
            if (searchApi != null) {
                try {
                    searchApi.close();
                }catch (Exception ex1) {
                    log.warn("Failed to close SearchApi instance - " + ex1.getMessage());
                }
            }
        }
    }

    /**
     * @return the termSearchCount
     */
    public synchronized long getTermSearchCount() {
        return termSearchCount;
    }

    /**
     * @return the textSearchCount
     */
    public synchronized long getTextSearchCount() {
        return textSearchCount;
    }

    /**
     * @return the meanTermSearchLatency
     */
    public synchronized double getMeanTermSearchLatency() {
        return meanTermSearchLatency;
    }

    /**
     * @return the meanTextSearchLatency
     */
    public synchronized double getMeanTextSearchLatency() {
        return meanTextSearchLatency;
    }

    /**
     * @return the maxTermSearchLatency
     */
    public synchronized long getMaxTermSearchLatency() {
        return maxTermSearchLatency;
    }

    /**
     * @return the maxTextSearchLatency
     */
    public synchronized long getMaxTextSearchLatency() {
        return maxTextSearchLatency;
    }
    /**
     * reset term & text search counts and latency stats
     */
    @Override
    public synchronized void reset() {
        // Each count, mean and max is zeroed under the same lock the accumulators take, so no
        // search is half-recorded across a reset.
        termSearchCount = 0;
        meanTermSearchLatency = 0.0;
        maxTermSearchLatency = 0;

        textSearchCount = 0;
        meanTextSearchLatency = 0.0;
        maxTextSearchLatency = 0;
    }

    /**
     * generate & accumulate text search stats on each search request
     * @param latency
     */
    private synchronized void accumTextSearchStats(long latency) {
        // Incremental mean using the count before the increment: count 2, mean 10.0, latency 40
        // gives (40 + 2 * 10.0) / 3 = 20.0, then count becomes 3. The long-times-double product is
        // computed in double.
        meanTextSearchLatency = (latency + (textSearchCount  *
            meanTextSearchLatency)) / (1 + textSearchCount);
        maxTextSearchLatency = Math.max(latency, maxTextSearchLatency);
        textSearchCount++;
    }

    /**
     * generate & accumulate term search stats on each search request
     * @param latency
     */
    private synchronized void accumTermSearchStats(long latency) {
        meanTermSearchLatency = (latency + (termSearchCount  *
            meanTermSearchLatency)) / (1 + termSearchCount);
        maxTermSearchLatency = Math.max(latency, maxTermSearchLatency);
        termSearchCount++;
    }

    /**
     * utility method to determine what memtypes need to read
     * @param entType
     * @param memType
     */
    private Collection<String> getMemberTypesToSearch(String entType,
                                                    String memType)
    {
        // A fresh list on each call; callers receive it without a shared copy being kept.
        Collection<String> memTypes = new ArrayList<String>();

        // read search configuration
        AdminApi adminApi = searchFactory.getAdminApi();
        // The configuration is fetched on every call, even when the entity or member type supplies
        // the answer.
        Configuration flexSearchConfig = adminApi.getConfiguration();

        if (!isEmpty(entType)) {

            //read metadata cache to find memType for the input entType
            EntType entTypeType = metadataCache.getEntType(entType);

            if (entTypeType != null) {
                // add the memType found for entType
                String memTypeFromEntType = entTypeType.getMemType();
                if (!isEmpty(memTypeFromEntType)) {
                    memTypes.add(memTypeFromEntType);
                }
            }
        }

        if (!isEmpty(memType)) {
            // Avoids a duplicate when the given member type matches the one from the entity type,
            // leaving a single entry.
            if (!memTypes.contains(memType)) {
                memTypes.add(memType);
            }
        }

        // if no memType found or entType/memType is empty,
        // then add all entity definitions configured in the search configuration
        if (memTypes.size() < 1){

            // Fallback when neither argument produced a member type: each configured entity
            // definition name is added, in configuration order.
            for (Configuration.BigIndexConfiguration.EntityModel.EntityDefinition entDef :
                flexSearchConfig.getBigIndexConfiguration().getEntityModel().getEntityDefinition()){

                memTypes.add(entDef.getName());
            }

            return memTypes;
        }

        return memTypes;
    }

    /**
     * Treats null, empty and whitespace-only strings as empty, so "  " for entType or memType is
     * ignored.
     */
    private boolean isEmpty(String str){

        if (null == str){
            return true;
        }

        if (str.trim().length() < 1){
            return true;
        }
        return false;
    }

}
