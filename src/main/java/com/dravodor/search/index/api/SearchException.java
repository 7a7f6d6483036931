/*
 * Unchecked, so index failures pass through the service layers without throws clauses; the
 * two-argument form keeps the underlying cause.
 */
package com.dravodor.search.index.api;

/**
 * Failure of an index operation.
 */
public class SearchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
