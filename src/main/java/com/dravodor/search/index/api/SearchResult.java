/*
 * Holds the hits of one text search in the order SearchApi added them, which is Lucene's score
 * order, and prints them one per line.
 */
package com.dravodor.search.index.api;

import java.util.List;

/**
 * The hits of a text search, best score first.
 */
public class SearchResult {

    private final List<Hit> hits;

    public SearchResult(List<Hit> hits) {
        // Keeps the given list itself, without a copy.
        this.hits = hits;
    }

    public List<Hit> getHits() {
        return hits;
    }

    @Override
    public String toString() {
        // Two hits print as "2 hit(s)" followed by one indented line each, such as "A memRecno=42
        // entRecno=7 score=1.234".
        StringBuilder sb = new StringBuilder(hits.size() + " hit(s)");
        for (Hit hit : hits) {
            sb.append(System.lineSeparator()).append("  ").append(hit);
        }
        return sb.toString();
    }

    /**
     * One member found.
     */
    public static class Hit {

        private final String memType;
        private final long memRecno;
        private final long entRecno;
        private final float score;

        public Hit(String memType, long memRecno, long entRecno, float score) {
            this.memType = memType;
            this.memRecno = memRecno;
            this.entRecno = entRecno;
            this.score = score;
        }

        public String getMemType() {
            return memType;
        }

        public long getMemRecno() {
            return memRecno;
        }

        public long getEntRecno() {
            return entRecno;
        }

        public float getScore() {
            return score;
        }

        @Override
        public String toString() {
            return String.format("%s memRecno=%d entRecno=%d score=%.3f", memType, memRecno, entRecno, score);
        }
    }
}
