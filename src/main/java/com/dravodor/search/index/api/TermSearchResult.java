package com.dravodor.search.index.api;

/**
 * A term of an index field and the number of documents that hold it.
 */
public class TermSearchResult {

    private final String term;
    private final int count;

    public TermSearchResult(String term, int count) {
        this.term = term;
        this.count = count;
    }

    public String getTerm() {
        return term;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return term + " (" + count + ")";
    }
}
