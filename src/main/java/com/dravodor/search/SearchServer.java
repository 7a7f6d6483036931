/*
 * Wires the member and entity variants of the synchronization, full text search and job services
 * to one SearchFactory, so both read and write the same index under the work folder, and exposes
 * some of them as platform MBeans. The constructor does all setup in a fixed order: hub load, JMS
 * queue init, services, metadata listeners, then MBean registration. main builds one server,
 * passes each non-blank standard input line to execute and prints the result or an error line. At
 * end of input or on quit it calls close, which stops the sync services, unregisters the MBeans
 * and destroys the queue.
 */
package com.dravodor.search;

import com.dravodor.search.index.api.SearchFactory;
import com.dravodor.search.service.impl.DatabaseAccessImpl;
import com.dravodor.search.service.impl.FullTextSearchServiceImpl;
import com.dravodor.search.service.impl.SearchJobServiceImpl;
import com.dravodor.search.service.monitoring.AdminApiMBean;
import com.dravodor.search.service.monitoring.AdminApiMBeanImpl;
import com.dravodor.search.service.monitoring.SearchServiceMBean;
import com.dravodor.search.service.monitoring.SearchServiceMBeanImpl;
import com.dravodor.search.synchronization.IndexSynchronizationServiceImpl;
import com.dravodor.search.synchronization.QueueDaoImpl;
import com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBean;
import com.dravodor.search.synchronization.monitoring.SynchronizationServiceMBeanImpl;
import com.ibm.mdm.mds.search.service.FullTextSearchService;
import com.ibm.mdm.mds.search.service.SearchJobService;
import com.ibm.mdm.mds.search.synchronization.IndexSynchronizationService;
import com.ibm.mdm.mds.search.synchronization.QueueJmsImpl;
import com.initiatesystems.hub.engine.EngineManager;
import com.initiatesystems.hub.engine.Hub;
import com.initiatesystems.hub.metadata.MetadataCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Starts the back end as its host would: loads the hub from a data folder, wires both variants'
 * services to one index in a work folder, the JMS queue and JMX, then takes commands from
 * standard input, one a line.
 */
public class SearchServer {

    /**
     * One JMS queue shared by entitySync, memberJobs and entityJobs; queueDao below is shared
     * instead by memberSync, memberJobs and the synchronization MBean.
     */
    final QueueJmsImpl queueJms = new QueueJmsImpl();
    final QueueDaoImpl queueDao = new QueueDaoImpl();
    /**
     * Left to the constructor, which builds both sync services on the shared SearchFactory; the
     * two variants are distinct classes with the same simple name, hence the fully qualified type.
     */
    final IndexSynchronizationServiceImpl memberSync;
    final com.ibm.mdm.mds.search.synchronization.IndexSynchronizationServiceImpl entitySync;
    final FullTextSearchServiceImpl memberSearch = new FullTextSearchServiceImpl();
    final com.ibm.mdm.mds.search.service.impl.FullTextSearchServiceImpl entitySearch =
            new com.ibm.mdm.mds.search.service.impl.FullTextSearchServiceImpl();
    final SearchJobServiceImpl memberJobs = new SearchJobServiceImpl();
    final com.ibm.mdm.mds.search.service.impl.SearchJobServiceImpl entityJobs =
            new com.ibm.mdm.mds.search.service.impl.SearchJobServiceImpl();
    /**
     * Passed to each deploy command; it is also the home of the SearchFactory's index.
     */
    private final File workDir;
    /**
     * Names added by register in registration order, so close unregisters exactly those.
     */
    private final List<ObjectName> mbeanNames = new ArrayList<ObjectName>();

    /**
     * Hub.load runs first, before the metadata cache singleton is taken and before any service is
     * built.
     */
    public SearchServer(File dataDir, File workDir) throws Exception {
        this.workDir = workDir;
        Hub.load(dataDir);
        MetadataCache metadataCache = MetadataCache.getInstance();
        EngineManager engineManager = new EngineManager();
        SearchFactory searchFactory = new SearchFactory(workDir);

        // The queue is configured fully and initialised before it is handed to any service below.
        queueJms.setJmsQueueConnectionFactory("jms/EMQCF");
        queueJms.setJmsQueue("jms/EMQueue");
        queueJms.setMaxRows(500);
        queueJms.init();

        // Both sync services get the same searchFactory and differ in their queue: memberSync uses
        // queueDao, entitySync the JMS queue.
        memberSync = new IndexSynchronizationServiceImpl(null);
        memberSync.setSearchFactory(searchFactory);
        memberSync.setQueueDao(queueDao);
        entitySync = new com.ibm.mdm.mds.search.synchronization.IndexSynchronizationServiceImpl(null);
        entitySync.setSearchFactory(searchFactory);
        entitySync.setQueueJms(queueJms);

        memberSearch.setSearchFactory(searchFactory);
        entitySearch.setSearchFactory(searchFactory);
        // Only the entity search service is given the metadata cache.
        entitySearch.setMetadataCache(metadataCache);

        // Each job service gets a DatabaseAccessImpl of its own variant; only memberJobs also gets
        // queueDao.
        memberJobs.setEngineManager(engineManager);
        memberJobs.setMetadataCache(metadataCache);
        memberJobs.setSearchFactory(searchFactory);
        memberJobs.setDatabaseAccess(new DatabaseAccessImpl());
        memberJobs.setQueueDao(queueDao);
        memberJobs.setQueueJms(queueJms);
        entityJobs.setEngineManager(engineManager);
        entityJobs.setMetadataCache(metadataCache);
        entityJobs.setSearchFactory(searchFactory);
        entityJobs.setDatabaseAccess(new com.ibm.mdm.mds.search.service.impl.DatabaseAccessImpl());
        entityJobs.setQueueJms(queueJms);

        // Both are registered as cache listeners and also invoked once directly, so their update
        // handling runs at start up and not only on a later cache change.
        metadataCache.addMetadataCacheUpdateListener(memberSync);
        metadataCache.addMetadataCacheUpdateListener(entitySync);
        memberSync.metadataCacheUpdated();
        entitySync.metadataCacheUpdated();

        SynchronizationServiceMBeanImpl syncMBean = new SynchronizationServiceMBeanImpl();
        syncMBean.setSyncService(memberSync);
        syncMBean.setQueueDao(queueDao);
        SearchServiceMBeanImpl searchMBean = new SearchServiceMBeanImpl();
        searchMBean.setFullTextSearchService(memberSearch);
        // Member services are exposed through wrapper MBeans under the server's own domain, while
        // the entity services are registered as MBeans themselves, typed by their service
        // interfaces.
        register("com.dravodor.search:type=SynchronizationService", syncMBean, SynchronizationServiceMBean.class);
        register("com.dravodor.search:type=AdminApi", new AdminApiMBeanImpl(searchFactory.getAdminApi()),
                AdminApiMBean.class);
        register("com.dravodor.search:type=SearchService", searchMBean, SearchServiceMBean.class);
        register("com.ibm.mdm.mds.search:type=IndexSynchronizationService", entitySync,
                IndexSynchronizationService.class);
        register("com.ibm.mdm.mds.search:type=FullTextSearchService", entitySearch, FullTextSearchService.class);
    }

    /**
     * Wraps mbean in a StandardMBean typed by the given interface, so only that interface's
     * methods are exposed, and records the name for close. Registering a name already in use fails
     * with the MBean server's exception.
     */
    private <T> void register(String name, T mbean, Class<T> type) throws Exception {
        ObjectName objectName = new ObjectName(name);
        ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(mbean, type), objectName);
        mbeanNames.add(objectName);
    }

    /**
     * Runs one command line and returns what it prints.
     */
    public String execute(String line) throws Exception {
        // For example "entity search - - 5 smith jones" splits into seven words; words[0] picks
        // the variant and words[1] the command. Missing arguments surface as
        // ArrayIndexOutOfBoundsException and bad numbers as NumberFormatException, both reported
        // by main.
        String[] words = line.trim().split("\\s+");
        boolean member = words[0].equals("member");
        // A line of one word, or one not starting with member or entity, is rejected here.
        if (words.length < 2 || !(member || words[0].equals("entity"))) {
            throw new IllegalArgumentException("unknown command: " + line);
        }
        SearchJobService jobs = member ? memberJobs : entityJobs;
        switch (words[1]) {
        case "deploy":
            // words[2] names a file read whole as text; words[3] becomes false for anything but
            // true, in any letter case.
            jobs.deploy(Files.readString(new File(words[2]).toPath()), workDir, Boolean.parseBoolean(words[3]));
            return "deployed";
        case "cluster":
            jobs.configureCluster(words[2]);
            return "cluster node set to " + words[2];
        case "members":
            // The members command exists only for the member variant; for entity it breaks out of
            // the switch to the unknown command error.
            if (!member) {
                break;
            }
            memberJobs.indexMembers(Long.parseLong(words[2]), Long.parseLong(words[3]));
            return "members queued";
        case "entities":
            jobs.indexEntities(Long.parseLong(words[2]), Long.parseLong(words[3]));
            return "entities queued";
        case "unls":
            jobs.indexUNLs(new File(words[2]));
            return "loaded";
        case "config":
            String config = jobs.getIndexConfig();
            return config != null ? config : "not installed";
        case "search":
            if (member) {
                // member search MAX TEXT: the words after the count form the query, so "member
                // search 10 john smith" searches "john smith" for at most 10 hits.
                return memberSearch.searchText(rest(words, 3), Integer.parseInt(words[2])).toString();
            }
            // entity search A B MAX TEXT: words[2] and words[3] are passed as null when written as
            // a dash.
            return entitySearch.searchText(rest(words, 5), none(words[2]), none(words[3]),
                    Integer.parseInt(words[4])).toString();
        case "terms":
            // terms FIELD PREFIX MAX works on either variant; the result list is printed through
            // String.valueOf.
            int maxResults = Integer.parseInt(words[4]);
            return String.valueOf(member ? memberSearch.searchTerms(words[2], words[3], maxResults)
                    : entitySearch.searchTerms(words[2], words[3], maxResults));
        }
        // Reached by an unknown second word and by members on the entity variant.
        throw new IllegalArgumentException("unknown command: " + line);
    }

    /**
     * Joins the words from index from to the end with single spaces; from equal to the length
     * gives an empty string.
     */
    private static String rest(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    /**
     * A lone dash stands for an absent argument.
     */
    private static String none(String word) {
        return word.equals("-") ? null : word;
    }

    /**
     * Stops the synchronization services, unregisters the MBeans and closes the queue.
     */
    public void close() throws Exception {
        // Sync services stop before their MBeans are unregistered and before the queue they use is
        // destroyed.
        memberSync.stop();
        entitySync.stop();
        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        for (ObjectName objectName : mbeanNames) {
            mbeanServer.unregisterMBean(objectName);
        }
        queueJms.destroy();
    }

    public static void main(String[] args) throws Exception {
        // Exits with status 2 unless exactly a data folder and a work folder are given.
        if (args.length != 2) {
            System.err.println("usage: SearchServer DATA_FOLDER WORK_FOLDER");
            System.exit(2);
        }
        File workDir = new File(args[1]);
        // Creates the work folder and any missing parents before the index is opened in it.
        workDir.mkdirs();
        SearchServer server = new SearchServer(new File(args[0]), workDir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Stops at end of input or at a line reading quit, surrounding spaces allowed; blank lines
        // are skipped.
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                System.out.println(server.execute(line));
            } catch (Exception e) {
                // Walks to the innermost cause; when it differs from e it is appended, as in
                // "error: Search failed (java.io.IOException: ...)".
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                System.out.println("error: " + e.getMessage() + (cause != e ? " (" + cause + ")" : ""));
            }
        }
        // Reached only after the loop ends normally; an exception from the constructor or from
        // reading input skips it.
        server.close();
    }
}
