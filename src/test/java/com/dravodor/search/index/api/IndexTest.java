/*
 * Tests the index API directly: each test installs the example configuration into a fresh home
 * folder, feeds members through BuildApi, and checks what SearchApi finds. member builds the row
 * lists that BuildApi takes, and found opens a SearchApi for a single query and closes it again.
 * The tests also check when a build becomes visible: after close, closeFast or
 * waitForAllIndexingToComplete.
 */
package com.dravodor.search.index.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import madison.mpi.MemAttr;
import madison.mpi.MemHead;
import madison.mpi.MemRow;
import madison.mpi.MemRowList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The index rules that the jobs rest on.
 */
class IndexTest {

    @TempDir
    File home;

    SearchFactory factory;
    BuildApi build;

    @BeforeEach
    void install() throws Exception {
        factory = new SearchFactory(home);
        // Every test starts from an installed configuration and an empty index, with BuildApi
        // taken only after the install.
        factory.getAdminApi().install(ConfigLoader.loadConfiguration(new File("example/index.xml"), true), null);
        build = factory.getBuildApi();
    }

    /**
     * Gives every row, head included, the same memrecno and entrecno so the rows read as one
     * member of one entity.
     */
    static MemRowList member(long memRecno, long entRecno, String name, String city) {
        MemRowList rows = new MemRowList();
        rows.addRow(new MemHead());
        rows.addRow(new MemAttr("MEMNAME", "NAME", name));
        rows.addRow(new MemAttr("MEMADDR", "CITY", city));
        for (int i = 0; i < rows.size(); i++) {
            MemRow row = rows.rowAt(i);
            row.setMemRecno(memRecno);
            row.setEntRecno(entRecno);
        }
        return rows;
    }

    /**
     * Uses a new SearchApi per query and closes it even when the search throws; memrecnos come
     * back sorted.
     */
    List<Long> found(String query, List<String> memTypes, int maxResults) {
        SearchApi search = factory.getSearchApi();
        try {
            return search.search(query, null, memTypes, maxResults).getHits().stream()
                    .map(SearchResult.Hit::getMemRecno).sorted().collect(Collectors.toList());
        } finally {
            search.close();
        }
    }

    List<Long> found(String query) {
        return found(query, null, 10);
    }

    @Test
    void aRebuiltMemberReplacesItsDocumentOnceCommitted() {
        // The first build is committed by close. The second build stays unseen at first, so
        // "smith" still finds member 1 until closeFast, after which only "smyth" matches.
        build.buildFromSingleMember("PERSON", member(1, 1, "John Smith", "Boston"));
        build.close();
        build.buildFromSingleMember("PERSON", member(1, 1, "John Smyth", "Boston"));
        assertEquals(List.of(1L), found("smith"));
        build.closeFast();
        assertEquals(List.of(), found("smith"));
        assertEquals(List.of(1L), found("smyth"));
        assertEquals(List.of(1L), found("city:boston"));
    }

    @Test
    void anEntityRebuildAndRemovalTouchOnlyItsOwnDocuments() {
        build.buildFromSingleMember("PERSON", member(1, 1, "John Smith", "Boston"));
        build.buildFromSingleMember("PERSON", member(2, 1, "Jon Smith", "Boston"));
        build.buildFromSingleMember("PERSON", member(3, 2, "Mary Smith", "Boston"));
        build.buildFromSingleMember("ORG", member(4, 1, "Smith Hardware", "Boston"));
        // Rebuilding PERSON entity 1 with only member 2 drops member 1, moves member 2 to Denver,
        // and leaves member 3 (entity 2) and member 4 (an ORG of entity 1) as they were.
        build.buildFromSingleEntity(1, "PERSON", List.of(member(2, 1, "Jon Smith", "Denver")));
        build.waitForAllIndexingToComplete();
        assertEquals(List.of(2L, 3L, 4L), found("smith"));
        assertEquals(List.of(2L), found("denver"));

        // Removal is limited to the given entity type, so the ORG member 4 of entity 1 stays.
        build.removeSingleEntity(1, "PERSON");
        build.close();
        assertEquals(List.of(3L, 4L), found("smith"));
    }

    @Test
    void memberTypesNarrowASearch() {
        build.buildFromSingleMember("PERSON", member(1, 1, "John Smith", "Boston"));
        build.buildFromSingleMember("ORG", member(2, 2, "Smith Hardware", "Boston"));
        build.close();
        assertEquals(List.of(2L), found("smith", List.of("ORG"), 10));
        assertEquals(List.of(1L, 2L), found("smith", List.of("ORG", "PERSON"), 10));
    }

    @Test
    void theStoredMaxSearchResultsCapsHitsAndATemporaryValueWinsUntilCleared() {
        for (long memRecno = 1; memRecno <= 5; memRecno++) {
            build.buildFromSingleMember("PERSON", member(memRecno, memRecno, "Smith " + memRecno, "Boston"));
        }
        build.close();
        AdminApi admin = factory.getAdminApi();
        // Five members match. A stored cap of 2 limits results to 2, and a request for 1 is lower
        // still. A temporary 4 wins over the stored 2 until it is set to the empty string, and a
        // stored 0 lets all 5 of the 10 asked for through.
        admin.setProperty(RuntimePropertyConstants.MAX_SEARCH_RESULTS, "2");
        assertEquals(2, found("smith").size());
        assertEquals(1, found("smith", null, 1).size());
        admin.setTempProperty(RuntimePropertyConstants.MAX_SEARCH_RESULTS, "4");
        assertEquals(4, found("smith").size());
        admin.setTempProperty(RuntimePropertyConstants.MAX_SEARCH_RESULTS, "");
        assertEquals(2, found("smith").size());
        admin.setProperty(RuntimePropertyConstants.MAX_SEARCH_RESULTS, "0");
        assertEquals(5, found("smith").size());
    }

    @Test
    void termsAreListedByPrefixWithTheirCountsLeavingOutRemovedDocuments() {
        build.buildFromSingleMember("PERSON", member(1, 1, "John Smith", "Boston"));
        build.buildFromSingleMember("PERSON", member(2, 2, "Jon Smith", "Boulder"));
        build.buildFromSingleMember("ORG", member(3, 3, "Jones Bakery", "Boston"));
        build.buildFromSingleMember("ORG", member(4, 4, "Bob Builders", "Boston"));
        // Removing ORG entity 4 drops its Boston, so boston counts members 1 and 3 only; limit 1
        // keeps the first term, and the ORG filter leaves one boston.
        build.removeSingleEntity(4, "ORG");
        build.close();
        SearchApi search = factory.getSearchApi();
        try {
            assertEquals("[boston (2), boulder (1)]", search.searchTerms("city", "bo", 10).toString());
            assertEquals("[boston (2)]", search.searchTerms("city", "bo", 1).toString());
            assertEquals("[john (1), jon (1), jones (1)]", search.searchTerms("name", "jo", 10).toString());
            assertEquals("[boston (1)]", search.searchTerms("city", "bo", List.of("ORG"), 10).toString());
            assertEquals("[]", search.searchTerms("city", "x", 10).toString());
        } finally {
            search.close();
        }
    }

    @Test
    void aBatchLoadKeepsOnlyTheRecordStatusesTheConfigurationAllows() {
        // The load reads stubs/data and skips records whose status the configuration does not
        // allow, so no PERSON in Denver is found.
        build.batchLoad(null, new File("stubs/data"), 0, null);
        build.close();
        // Linda Smith (member 5) is inactive
        assertEquals(List.of(1L, 2L, 8L), found("smith"));
        assertEquals(List.of(), found("denver", List.of("PERSON"), 10));
    }
}
