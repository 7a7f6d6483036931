/*
 * Reads the index through a DirectoryReader opened once from the shared writer's directory, so
 * each SearchApi sees the index as last committed before it was created, and later commits need a
 * new instance. Text searches parse the query over every configured index field and turn stored
 * fields back into hits. Term searches walk the field's term dictionary from the prefix and count
 * live documents per term. Both can be narrowed to member types, and both cap the requested number
 * of results by the maxSearchResults property.
 */
package com.dravodor.search.index.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.QueryTimeoutImpl;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.StringHelper;

/**
 * Searches the committed index. The stored properties maxSearchResults and searchTimeout apply to
 * every search.
 */
public class SearchApi implements RuntimePropertyConstants {

    private final IndexWriter writer;
    private final AdminApi adminApi;
    /**
     * Never reopened; close releases it but not the writer, which other users share.
     */
    private final DirectoryReader reader;
    private final IndexSearcher searcher;

    SearchApi(IndexWriter writer, AdminApi adminApi) {
        this.writer = writer;
        this.adminApi = adminApi;
        try {
            reader = DirectoryReader.open(writer.getDirectory());
        } catch (IOException e) {
            throw new SearchException("Can't open the index - " + e, e);
        }
        searcher = new IndexSearcher(reader);
        // Read once here, so changing searchTimeout affects only SearchApi instances made
        // afterwards; a value of 500 limits each search to about 500 milliseconds.
        long timeout = longProperty(SEARCH_TIMEOUT);
        if (timeout > 0) {
            searcher.setTimeout(new QueryTimeoutImpl(timeout));
        }
    }

    /**
     * Parses the query over the configured index fields.
     */
    public SearchResult search(String query, int maxResults) {
        return search(query, null, null, maxResults);
    }

    /**
     * As search(query, maxResults), within the given member types.
     */
    public SearchResult search(String query, String entType, Collection<String> memTypes, int maxResults) {
        List<String> fields = new ArrayList<String>();
        for (Configuration.IndexField indexField : adminApi.getConfiguration().getIndexFields()) {
            fields.add(indexField.getName());
        }
        try {
            // Uses the writer's analyzer, so query text is analyzed as the indexed text was; a
            // term with no field prefix is searched in every configured field.
            Query parsed = new MultiFieldQueryParser(fields.toArray(new String[0]), writer.getAnalyzer()).parse(query);
            List<SearchResult.Hit> hits = new ArrayList<SearchResult.Hit>();
            StoredFields storedFields = searcher.storedFields();
            for (ScoreDoc scoreDoc : searcher.search(within(parsed, memTypes), cap(maxResults)).scoreDocs) {
                Document doc = storedFields.document(scoreDoc.doc);
                // memrecno and entrecno are stored as decimal strings by BuildApi and parsed back
                // here.
                hits.add(new SearchResult.Hit(doc.get(BuildApi.MEM_TYPE), Long.parseLong(doc.get(BuildApi.MEM_RECNO)),
                        Long.parseLong(doc.get(BuildApi.ENT_RECNO)), scoreDoc.score));
            }
            return new SearchResult(hits);
        } catch (ParseException | IOException e) {
            throw new SearchException("Search for '" + query + "' failed", e);
        }
    }

    /**
     * Lists the field's terms that start with the prefix, in term order, each with the number of
     * documents that hold it.
     */
    public List<TermSearchResult> searchTerms(String field, String prefix, int maxResults) {
        return searchTerms(field, prefix, null, maxResults);
    }

    /**
     * As searchTerms(field, prefix, maxResults), counting only documents of the given member types.
     */
    public List<TermSearchResult> searchTerms(String field, String prefix, Collection<String> memTypes, int maxResults) {
        List<TermSearchResult> results = new ArrayList<TermSearchResult>();
        int max = cap(maxResults);
        BytesRef prefixBytes = new BytesRef(prefix);
        try {
            Terms terms = MultiTerms.getTerms(reader, field);
            if (terms == null) {
                return results;
            }
            TermsEnum termsEnum = terms.iterator();
            // seekCeil places the enum on the first term at or after the prefix; END means every
            // term sorts before it.
            if (termsEnum.seekCeil(prefixBytes) == TermsEnum.SeekStatus.END) {
                return results;
            }
            // Terms are in byte order, so all terms sharing the prefix are contiguous and the
            // first that lacks it ends the walk; with prefix jo the walk yields joan and john,
            // then stops at jp.
            for (BytesRef term = termsEnum.term(); term != null && StringHelper.startsWith(term, prefixBytes)
                    && results.size() < max; term = termsEnum.next()) {
                // counted by a search, so that deleted documents are left out
                int count = searcher.count(within(new TermQuery(new Term(field, BytesRef.deepCopyOf(term))), memTypes));
                // Terms found only in deleted documents or outside the member types count 0 and
                // are skipped without using up max.
                if (count > 0) {
                    results.add(new TermSearchResult(term.utf8ToString(), count));
                }
            }
            return results;
        } catch (IOException e) {
            throw new SearchException("Term search on " + field + " failed - " + e, e);
        }
    }

    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            throw new SearchException("Can't close the index reader - " + e, e);
        }
    }

    /**
     * The query keeps its scoring as MUST, while the member type set only filters; an empty set
     * matches nothing.
     */
    private Query within(Query query, Collection<String> memTypes) {
        if (memTypes == null) {
            return query;
        }
        return new BooleanQuery.Builder()
                .add(query, BooleanClause.Occur.MUST)
                .add(new TermInSetQuery(BuildApi.MEM_TYPE, memTypes.stream().map(BytesRef::new).toList()),
                        BooleanClause.Occur.FILTER)
                .build();
    }

    private int cap(int maxResults) {
        long maxSearchResults = longProperty(MAX_SEARCH_RESULTS);
        // With maxSearchResults 100, a request for 500 becomes 100 and a request for 50 stays 50;
        // 0 or unset leaves every request as is.
        return maxSearchResults > 0 && maxResults > maxSearchResults ? (int) maxSearchResults : maxResults;
    }

    private long longProperty(String name) {
        String value = adminApi.getProperty(name);
        // Absent or empty means 0, and a non-numeric value throws NumberFormatException; a
        // temporary property overrides the stored one through AdminApi.getProperty.
        return value != null && !value.isEmpty() ? Long.parseLong(value) : 0;
    }
}
