package com.dravodor.search.index.api;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

/**
 * One full text index under a home folder, written through one shared IndexWriter.
 */
public class SearchFactory {

    private final IndexWriter writer;
    private final AdminApi adminApi;

    public SearchFactory(File home) {
        try {
            writer = new IndexWriter(FSDirectory.open(new File(home, "index").toPath()),
                    new IndexWriterConfig(new StandardAnalyzer()));
            // an empty commit, so that a search before the first build finds an index
            writer.commit();
        } catch (IOException e) {
            throw new SearchException("Can't open the index in " + home + " - " + e, e);
        }
        adminApi = new AdminApi(home);
    }

    public AdminApi getAdminApi() {
        return adminApi;
    }

    public BuildApi getBuildApi() {
        return new BuildApi(writer, adminApi);
    }

    public SearchApi getSearchApi() {
        return new SearchApi(writer, adminApi);
    }
}
