/*
 * Runs text searches and term searches against the index, getting a fresh search API from the
 * injected factory on each call and closing it afterwards. For each kind of search it keeps a
 * count, a mean latency and a maximum latency in milliseconds, measured with a stop watch. All
 * statistics are read and written under the object's monitor, and reset zeroes them. Statistics
 * change only when a search succeeds. Any failure is rethrown as a RuntimeException that keeps the
 * original cause.
 */
package com.dravodor.search.service.impl;

import com.dravodor.search.index.api.SearchApi;
import com.dravodor.search.index.api.SearchFactory;
import com.dravodor.search.index.api.SearchResult;
import com.dravodor.search.index.api.TermSearchResult;
import com.dravodor.search.service.FullTextSearchService;

import java.util.List;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FullTextSearchServiceImpl implements FullTextSearchService {
    public static final String copyright = "Licensed Materials -- Property of Sample Vendor\n" + "(c) Copyright Sample Vendor Inc. 2013, 2014\n" + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Inc.";
    private static final Log log = LogFactory.getLog(FullTextSearchServiceImpl.class);

    /**
     * Must be set before the first search; if it is null, the resulting NullPointerException is
     * caught and rethrown as a RuntimeException.
     */
    private SearchFactory searchFactory;
    /**
     * The six statistics fields are guarded by this object's monitor. Latencies are whole
     * milliseconds, taken from StopWatch.getTime.
     */
    private long termSearchCount;
    private long textSearchCount;
    private double meanTermSearchLatency;
    private double meanTextSearchLatency;
    private long maxTermSearchLatency;
    private long maxTextSearchLatency;

    public void setSearchFactory(SearchFactory searchFactory) {
        this.searchFactory = searchFactory;
    }

    @Override
    public SearchResult searchText(String query, int maxResults) {
        if (log.isTraceEnabled())
            log.trace("query=" + query + ", maxResults=" + maxResults);

        SearchApi searchApi = null;

        try {
            // The timed span covers getting the API from the factory as well as the search itself;
            // the close in the finally block is not timed.
            StopWatch clock = new StopWatch();
            clock.start();
            searchApi = searchFactory.getSearchApi();
            SearchResult searchResult = searchApi.search(query, maxResults);
            clock.stop();
            // This line is reached only on success, so failed searches are neither counted nor
            // timed.
            accumTextSearchStats(clock.getTime());
            return searchResult;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // Exceptions from close are swallowed, so they can neither replace a returned result
            // nor hide the exception already being thrown.
            if (searchApi != null)
                try {
                    searchApi.close();
                } catch (Exception ex) {
                }
        }
    }

    @Override
    public List<TermSearchResult> searchTerms(String fieldName, String prefix, int maxResults) {
        if (log.isTraceEnabled())
            log.trace("fieldName=" + fieldName + ", prefix=" + prefix + ", maxResults=" + maxResults);

        SearchApi searchApi = null;

        try {
            StopWatch clock = new StopWatch();
            clock.start();
            searchApi = searchFactory.getSearchApi();
            List<TermSearchResult> termSearchResults = searchApi.searchTerms(fieldName, prefix, maxResults);
            clock.stop();
            accumTermSearchStats(clock.getTime());
            return termSearchResults;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (searchApi != null)
                try {
                    searchApi.close();
                } catch (Exception ex) {
                }
        }
    }

    @Override
    public synchronized long getTermSearchCount() {
        return termSearchCount;
    }

    @Override
    public synchronized long getTextSearchCount() {
        return textSearchCount;
    }

    @Override
    public synchronized double getMeanTermSearchLatency() {
        return meanTermSearchLatency;
    }

    @Override
    public synchronized double getMeanTextSearchLatency() {
        return meanTextSearchLatency;
    }

    @Override
    public synchronized long getMaxTermSearchLatency() {
        return maxTermSearchLatency;
    }

    @Override
    public synchronized long getMaxTextSearchLatency() {
        return maxTextSearchLatency;
    }

    @Override
    public synchronized void reset() {
        termSearchCount = 0L;
        meanTermSearchLatency = 0.0;
        maxTermSearchLatency = 0L;
        textSearchCount = 0L;
        meanTextSearchLatency = 0.0;
        maxTextSearchLatency = 0L;
    }

    private synchronized void accumTextSearchStats(long latency) {
        // Running mean computed from the old count: with a count of 2, a mean of 10 and a new
        // latency of 40, the result is (40 + 2*10) / 3 = 20. The count must therefore be
        // incremented only after this line.
        meanTextSearchLatency = (latency + (textSearchCount * meanTextSearchLatency)) / (textSearchCount + 1);
        maxTextSearchLatency = Math.max(latency, maxTextSearchLatency);
        textSearchCount++;
    }

    private synchronized void accumTermSearchStats(long latency) {
        // Same running-mean update as for text searches: with a count of 0, the first latency
        // becomes the mean.
        meanTermSearchLatency = (latency + (termSearchCount * meanTermSearchLatency)) / (termSearchCount + 1);
        maxTermSearchLatency = Math.max(latency, maxTermSearchLatency);
        termSearchCount++;
    }
}
