package com.dravodor.search.index.api;

/**
 * Names of the stored index properties that apply to every search.
 */
public interface RuntimePropertyConstants {

    /** Caps the number of hits of a search when above 0. */
    public static final String MAX_SEARCH_RESULTS = "maxSearchResults";

    /** Search time limit in milliseconds when above 0. */
    public static final String SEARCH_TIMEOUT = "searchTimeout";
}
