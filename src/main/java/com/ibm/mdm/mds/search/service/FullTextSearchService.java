/*
 * Declares a text search filtered by entity and member type, a prefix search over one field's
 * terms, and for each kind of search its count and its mean and maximum latencies.
 */
package com.ibm.mdm.mds.search.service;

import com.dravodor.search.index.api.SearchResult;
import com.dravodor.search.index.api.TermSearchResult;

import java.util.List;

public interface FullTextSearchService {

	public static final String copyright = "Licensed Materials -- Property of IBM\n" +
                                           "(c) Copyright IBM Corp. 2014\n" +
                                           "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	public SearchResult searchText(String query, String entType, String memberType, int maxResults);

	/**
	 * Term results come back as a list of TermSearchResult, unlike searchText, which returns a
	 * single SearchResult.
	 */
	public List<TermSearchResult> searchTerms(String fieldName, String prefix, int maxResults);

	public long getTermSearchCount();

	public long getTextSearchCount();

	/**
	 * Mean latencies are returned as double while maximum latencies are long.
	 */
	public double getMeanTermSearchLatency();

	public double getMeanTextSearchLatency();

	public long getMaxTermSearchLatency();

	public long getMaxTextSearchLatency();

	/**
	 * Clears both search counts and their latency statistics.
	 */
	public void reset();

}
