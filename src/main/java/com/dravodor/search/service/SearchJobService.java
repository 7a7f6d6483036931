package com.dravodor.search.service;

/**
 * Search jobs of the member variant.
 */
public interface SearchJobService extends com.ibm.mdm.mds.search.service.SearchJobService {

    /**
     * Queues the members with record numbers from min to max; a zero bound means no bound.
     */
    public void indexMembers(long min, long max);
}
