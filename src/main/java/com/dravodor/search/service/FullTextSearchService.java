/*
 * Declares the text and term searches and, for each kind, a count, a mean latency and a maximum
 * latency that reset sets back to zero.
 */
package com.dravodor.search.service;

import com.dravodor.search.index.api.SearchResult;
import com.dravodor.search.index.api.TermSearchResult;

import java.util.List;

/**
 * Text and term searches over the full text index, with their statistics.
 */
public interface FullTextSearchService {

    public SearchResult searchText(String query, int maxResults);

    public List<TermSearchResult> searchTerms(String fieldName, String prefix, int maxResults);

    public long getTermSearchCount();

    public long getTextSearchCount();

    /**
     * Means are running averages held as doubles, while the maxima are whole milliseconds.
     */
    public double getMeanTermSearchLatency();

    public double getMeanTextSearchLatency();

    public long getMaxTermSearchLatency();

    public long getMaxTextSearchLatency();

    public void reset();
}
