/*
 * Tests SearchServer end to end: each test gets a new server over the stubs/data folder and a
 * fresh temporary work folder, drives it with the same text commands an operator would send
 * through execute, and checks the outcome through the server's search services, its queue DAO, its
 * JMS queue or the platform MBean server. Synchronization runs on its own threads, so results that
 * depend on it are checked with await rather than asserted at once. The helpers sort memrecnos so
 * that expected lists never depend on hit ranking.
 */
package com.dravodor.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravodor.search.index.api.SearchResult;
import com.initiatesystems.orm.criteria.SegmentValueCriteria;
import com.initiatesystems.orm.executor.ClusterCfgExecutor;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.jms.TextMessage;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import madison.mpi.ClusterCfg;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs, through the start's wiring and commands.
 */
class SearchServerTest {

    /**
     * JUnit makes a new empty folder for each test, so nothing the server writes into its work
     * folder carries over from one test to the next.
     */
    @TempDir
    File workDir;

    SearchServer server;

    @BeforeEach
    void start() throws Exception {
        // Runs before every test, so each test starts with a server that has no configuration
        // deployed and no synchronization started.
        server = new SearchServer(new File("stubs/data"), workDir);
    }

    @AfterEach
    void stop() throws Exception {
        // Closing after every test keeps one test's server from running into the next.
        server.close();
    }

    String run(String command) throws Exception {
        return server.execute(command);
    }

    static List<Long> memRecnos(SearchResult result) {
        // Sorted ascending so that assertEquals against a literal list such as [1, 2, 8] holds
        // whatever order the index ranks the hits in.
        return result.getHits().stream().map(SearchResult.Hit::getMemRecno).sorted().collect(Collectors.toList());
    }

    List<Long> memberSearch(String query) {
        // Asks for at most 20 hits; the server's MaxSearchResults setting can still lower this, as
        // the MBean test shows.
        return memRecnos(server.memberSearch.searchText(query, 20));
    }

    /**
     * Passing null for either type leaves that filter off; with both null, "smith" finds members
     * 1, 2 and 8.
     */
    List<Long> entitySearch(String entType, String memType, String query) {
        return memRecnos(server.entitySearch.searchText(query, entType, memType, 20));
    }

    /**
     * Re-evaluates actual every 100 ms until it equals expected or 20 seconds pass, then asserts
     * once more, so a timeout fails with both values shown instead of hanging.
     */
    static <T> void await(T expected, Callable<T> actual) throws Exception {
        for (long deadline = System.currentTimeMillis() + 20000; !expected.equals(actual.call())
                && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(100);
        }
        assertEquals(expected, actual.call());
    }

    @Test
    void queuedMembersAreSynchronizedFoundByAMemberSearchAndTakenOffTheQueue() throws Exception {
        // With true as the last argument, the deploy leaves member synchronization started, which
        // the next line checks.
        run("member deploy example/index.xml true");
        assertTrue(server.memberSync.isStarted());
        // The command answers at once; the queue for this node empties only as the synchronization
        // service takes the rows, hence the await.
        assertEquals("members queued", run("member members 0 0"));
        String node = server.memberSync.getNodeName();
        await(0L, () -> server.queueDao.count(node));
        // member 5 (Linda Smith) is inactive
        assertEquals(List.of(1L, 2L, 8L), memberSearch("smith"));
        assertEquals(List.of(4L), memberSearch("city:boulder"));
    }

    @Test
    void queuedEntitiesFromBothVariantsAreFoundWithinTheirTypesAndADeletedEntityIsRemoved() throws Exception {
        run("entity deploy example/index.xml true");
        assertTrue(server.entitySync.isStarted());
        run("member entities 1 1");
        // Entity documents appear only after the entity synchronization has consumed the queued
        // work, so each first check waits for it.
        await(List.of(1L, 2L), () -> entitySearch("id", null, "smith"));
        run("entity entities 7 8");
        await(List.of(8L), () -> entitySearch(null, "ORG", "smith"));
        assertEquals(List.of(1L, 2L), entitySearch("id", "-", "smith"));
        assertEquals(List.of(1L, 2L, 8L), entitySearch(null, null, "smith"));
        assertEquals(List.of(9L, 10L), entitySearch("org", null, "jones"));

        // A deletion event sent by hand: entity and member types go in string properties, the
        // event type names the change, and the entrecno is the body text; once consumed, entity
        // 1's documents leave the index and only member 8 still matches.
        TextMessage deleted = server.queueJms.createTextMessage();
        deleted.setStringProperty("entType", "id");
        deleted.setStringProperty("memType", "PERSON");
        deleted.setStringProperty("evtType", "ENTITY DELETED");
        deleted.setText("1");
        server.queueJms.add(List.of(deleted));
        await(List.of(8L), () -> entitySearch(null, null, "smith"));
    }

    @Test
    void entitiesAreSynchronizedUnderAConfigurationWhoseFieldHasNoAttributes() throws Exception {
        File config = new File(workDir, "noattributes.xml");
        // An index field with no attributes; the test only needs synchronization to process more
        // than zero records without failing.
        Files.writeString(config.toPath(), "<indexConfiguration><indexField name=\"name\"/></indexConfiguration>");
        run("entity deploy " + config + " true");
        run("entity entities 0 0");
        await(true, () -> server.entitySync.getMaxRecordCount() > 0);
    }

    @Test
    void aDeployedConfigurationIsShownAndAUnlLoadIsSearchedAndListsTermsInBothVariants() throws Exception {
        // Before any deploy both variants answer "not installed"; a configuration with an unknown
        // element makes the deploy throw and leaves nothing installed.
        assertEquals("not installed", run("member config"));
        File bad = new File(workDir, "bad.xml");
        Files.writeString(bad.toPath(), "<indexConfiguration><unknown/></indexConfiguration>");
        assertThrows(RuntimeException.class, () -> run("entity deploy " + bad + " false"));
        assertEquals("not installed", run("entity config"));

        run("entity deploy example/index.xml false");
        assertTrue(run("member config").contains("<entityDefinition name=\"ORG\"/>"));
        // One deploy serves both variants, so member and entity config print the same text.
        assertEquals(run("member config"), run("entity config"));
        assertThrows(RuntimeException.class, () -> run("member unls no-such-folder"));

        // The load succeeds only for an existing folder; "boston" then matches members 1, 2, 7 and
        // 8.
        assertEquals("loaded", run("member unls stubs/data"));
        assertEquals(List.of(1L, 2L, 7L, 8L), memberSearch("boston"));
        assertTrue(run("entity search - PERSON 10 name:jones").startsWith("1 hit(s)"));
        // Terms come as "term (count)" in term order, at most the given limit, here 10.
        assertEquals("[boston (4), boulder (1)]", run("member terms city bo 10"));
        assertEquals("[john (1), jon (1), jones (3)]", run("entity terms name jo 10"));
    }

    @Test
    void aNodeThatIsMissingInactiveOrAProducerRunsNoSynchronizationService() throws Exception {
        // Deployed with false, so synchronization is not started and nothing stays queued for this
        // node.
        run("member deploy example/index.xml false");
        run("member members 0 0");
        assertEquals(0L, server.queueDao.count(server.memberSync.getNodeName()));
        run("member cluster A");
        assertFalse(server.entitySync.isStarted());
        assertTrue(server.memberSync.isStarted());
        run("member cluster I");
        assertFalse(server.memberSync.isStarted());

        // The first clustercfg row is deleted and re-created with node role 1; after that even
        // cluster A leaves member synchronization stopped.
        ClusterCfgExecutor executor = new ClusterCfgExecutor();
        ClusterCfg producer = executor.list(new SegmentValueCriteria("ClusterCfg")).get(0);
        executor.delete(producer);
        producer.setNodeRole(1);
        executor.create(producer);
        run("member cluster A");
        assertFalse(server.memberSync.isStarted());
    }

    @Test
    void theMBeansCapPollsResetStatisticsCapHitsAndCountSearches() throws Exception {
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        ObjectName sync = new ObjectName("com.dravodor.search:type=SynchronizationService");
        ObjectName admin = new ObjectName("com.dravodor.search:type=AdminApi");
        ObjectName search = new ObjectName("com.dravodor.search:type=SearchService");

        // MaxRows is set before the service starts; with it at 2, the largest record count seen
        // per poll is 2, and reset brings it back to 0.
        mbeans.setAttribute(sync, new Attribute("MaxRows", 2));
        run("member deploy example/index.xml true");
        run("member members 0 0");
        run("member cluster A");
        await(0L, () -> server.queueDao.count(server.memberSync.getNodeName()));
        assertEquals(2L, mbeans.getAttribute(sync, "MaxRecordCount"));
        mbeans.invoke(sync, "reset", null, null);
        assertEquals(0L, mbeans.getAttribute(sync, "MaxRecordCount"));

        // "boston" has four hits, so a cap of 2 cuts the result to 2. A temporary value of 3 then
        // wins, and the later -1 leaves searches at 3 and the attribute reading 3.
        mbeans.setAttribute(admin, new Attribute("MaxSearchResults", 2));
        assertEquals(2, memberSearch("boston").size());
        mbeans.setAttribute(admin, new Attribute("TempMaxSearchResults", 3));
        mbeans.setAttribute(admin, new Attribute("TempMaxSearchResults", -1));
        assertEquals(3, memberSearch("boston").size());
        assertEquals(3, mbeans.getAttribute(admin, "MaxSearchResults"));
        // The -5 that follows leaves the cap at 1, so only one of the four hits comes back.
        mbeans.setAttribute(admin, new Attribute("MaxSearchResults", 1));
        mbeans.setAttribute(admin, new Attribute("MaxSearchResults", -5));
        assertEquals(1, memberSearch("boston").size());

        // The three memberSearch calls above are the three text searches; a terms lookup counts
        // apart, and reset clears both counters.
        assertEquals(3L, mbeans.getAttribute(search, "TextSearchCount"));
        run("member terms city b 10");
        assertEquals(1L, mbeans.getAttribute(search, "TermSearchCount"));
        mbeans.invoke(search, "reset", null, null);
        assertEquals(0L, mbeans.getAttribute(search, "TextSearchCount"));
        assertEquals(0L, mbeans.getAttribute(search, "TermSearchCount"));
    }
}
