/*
 * Drives index setup and bulk indexing jobs for the full-text search node, using collaborators
 * injected through setters. deploy writes the given index XML to index.xml in the work directory,
 * loads and installs it, and can register this node's cluster row. indexMembers walks member
 * record numbers in batches inside an engine context, bulk-fetches the existing members and adds
 * one queue row per member for each eligible cluster node. indexEntities does the same per entity
 * type, using entity record numbers, and sends one JMS text message per distinct entity in a
 * batch. indexUNLs runs a build batch load, and getIndexConfig returns the installed configuration
 * marshalled to XML.
 */
package com.dravodor.search.service.impl;

import com.ibm.mdm.mds.search.synchronization.QueueJms;
import com.dravodor.search.index.api.AdminApi;
import com.dravodor.search.index.api.BuildApi;
import com.dravodor.search.index.api.ConfigLoader;
import com.dravodor.search.index.api.Configuration;
import com.dravodor.search.index.api.SearchException;
import com.dravodor.search.index.api.SearchFactory;
import com.dravodor.search.service.DatabaseAccess;
import com.dravodor.search.service.SearchJobService;
import com.dravodor.search.synchronization.QueueDao;
import com.initiatesystems.hub.engine.EngineManager;
import com.initiatesystems.hub.engine.executor.ContextExecutor;
import com.initiatesystems.hub.metadata.MetadataCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import madison.mpi.ClusterCfg;
import madison.mpi.Context;
import madison.mpi.DicRowList;
import madison.mpi.EntType;
import madison.mpi.ErrCode;
import madison.mpi.GetType;
import madison.mpi.IdxIque;
import madison.mpi.IxnDicGet;
import madison.mpi.IxnMemGet;
import madison.mpi.KeyType;
import madison.mpi.MemHead;
import madison.mpi.MemRowList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchJobServiceImpl implements SearchJobService {

	private static Log log = LogFactory.getLog(SearchJobServiceImpl.class);

	/**
	 * Batch sizes count requested record numbers, not returned rows. A batch may return fewer rows
	 * where numbers have no record, and for entities it may return several member rows per entity.
	 */
	private static final int INDEX_MEMBERS_BATCH_SIZE = 500;
	private static final int INDEX_ENTITIES_BATCH_SIZE = 500;

	private EngineManager engineManager;
	private MetadataCache metadataCache;
	private SearchFactory searchFactory;
	private DatabaseAccess dao;
	private QueueDao queueDao;
	/**
	 * Used only in queueEntities, both to create messages and to send them.
	 */
	private QueueJms queueJms;

	@Override
	public void deploy(String indexConfigXML, File workDir,
			boolean clusterConfig) throws IOException {
		log.debug("Start deploy...");
		// create index config file
		File indexConfigFile = new File(workDir, "index.xml");
		// Overwrites any earlier index.xml and writes it as UTF-8.
		dropFile(indexConfigFile, indexConfigXML);
		log.debug("Created index config file");

		// create configuration object
		Configuration indexConfig = ConfigLoader.loadConfiguration(
				indexConfigFile, true);
		log.debug("Loaded configuration object");

		// install configured index
		AdminApi admin = searchFactory.getAdminApi();
		admin.install(indexConfig, null);
		log.debug("Index install complete");

		// Unlike configureCluster, deploy writes the row with status "A" and does not refresh the
		// metadata cache afterwards.
		if (clusterConfig) {
			// install cluster cfg record
			dao.createOrReplaceClusterCfg("A");
			log.debug("Cluster config updated");
		}
		log.debug("...End deploy");
	}

	@Override
	public void configureCluster(String recStat) {
		dao.createOrReplaceClusterCfg(recStat);
		log.debug("Cluster config updated");

		// The cache is refreshed only after the row and segment version have been written.
		metadataCache.refresh();
	}

	private void dropFile(File output, String contents) {
		// The try-with-resources block closes the writer even when the write fails. The
		// IOException becomes a SearchException that carries only the message, not the cause.
		try (Writer out = new OutputStreamWriter(
					new FileOutputStream(output), "UTF-8")) {
			out.write(contents);
		} catch (IOException ex) {
			throw new SearchException("Can't create file " + output + " "
					+ ex.getMessage());
		}
	}

	@Override
	public void indexMembers(long min, long max) {
		// A zero bound means the database bound should be used. For example, min=0 and max=1000
		// takes min from getMinMaxMemRecno and keeps 1000 as max.
		if (min == 0 || max == 0) {
			Long[] minmax = dao.getMinMaxMemRecno();
			if (min == 0)
				min = minmax[0];
			if (max == 0)
				max = minmax[1];
		}
		// Final copies are needed because the anonymous executor captures them, and min and max
		// may have been reassigned above.
		final long newMin = min, newMax = max;

		final List<ClusterCfg> clusters = dao.getClusterCfgList();
		// With no cluster rows the request is only logged and nothing is fetched or queued.
		if (clusters == null || clusters.isEmpty()) {
			log.warn("No full text cluster configurations found. Ignoring request to index members.");
			return;
		}

		if (log.isTraceEnabled())
			log.trace("indexMembers - min=" + newMin + ", max=" + newMax);

		try {
			engineManager.execute(new ContextExecutor<Void>() {
				@Override
				public Void execute(Context context) {
					IxnMemGet ixn = new IxnMemGet(context);
					ixn.setRecStatFilter("A,I");
					ixn.setSegCodeFilter("MEMHEAD");
					// Batches cover closed ranges. For example, min 1 and max 1200 give the ranges
					// 1-500, 501-1000 and 1001-1200, with the last one clipped at max.
					for (long startRecno = newMin; startRecno <= newMax; startRecno += INDEX_MEMBERS_BATCH_SIZE) {
						// determine end record number
						long endRecno = startRecno
								+ INDEX_MEMBERS_BATCH_SIZE - 1;
						if (endRecno > newMax)
							endRecno = newMax;
						if (log.isTraceEnabled())
							log.trace("indexMembers - startRecno="
									+ startRecno + ", endRecno=" + endRecno);

						// build the input row list
						MemRowList inList = new MemRowList();
						// One key row is added for each number in the range, including numbers
						// that have no member.
						for (long memRecno = startRecno; memRecno <= endRecno; memRecno++) {
							MemHead memHead = new MemHead();
							memHead.setMemRecno(memRecno);
							inList.addRow(memHead);
						}

						// perform the bulk Member Get
						MemRowList outList = new MemRowList();
						// ENOREC, meaning an empty range, is not treated as an error, so the loop
						// moves on. Any other error aborts the run, and rows queued by earlier
						// batches stay queued.
						if (!ixn.execute(inList, outList,
								GetType.ASMEMBER, KeyType.MEMRECNO)
								&& (ixn.getErrCode() != ErrCode.ENOREC))
							throw new RuntimeException("MemGet failed: "
									+ ixn.getErrText());

						if (log.isTraceEnabled())
							log.trace("indexMembers - (MEMGET) numRecords="
									+ outList.size());

						// add results to appropriate queues
						List<IdxIque> idxIqueList = new ArrayList<IdxIque>();
						for (int i = 0; i < outList.size(); i++) {
							MemHead memHead = (MemHead) outList.rowAt(i);
							// Creates one queue row per member for each cluster whose role is not
							// 1, owned by that cluster's node name. For example, 3 members and 2
							// eligible clusters give 6 rows.
							for (ClusterCfg cluster : clusters) {
								// skip nodes with role 1
								if (cluster.getNodeRole() == 1L)
									continue;
								IdxIque idxIque = new IdxIque();
								idxIque.setAudRecno(1L);
								idxIque.setMemRecno(memHead.getMemRecno());
								idxIque.setSrcRecno(memHead.getSrcRecno());
								idxIque.setWrkOwner(cluster.getNodeName());
								idxIqueList.add(idxIque);
							}
						}
						// Rows are added once per batch, so each batch's work is queued before the
						// next fetch.
						queueDao.add(idxIqueList);
					}
					return null;
				}
			});
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void indexUNLs(File unlDir) {
		// The build API is closed in the finally block whether or not the batch load succeeds.
		final BuildApi build = searchFactory.getBuildApi();
		try {
			engineManager.execute(new ContextExecutor<Void>() {
				@Override
				public Void execute(Context context) {
					build.batchLoad(context, unlDir, 0, null);
					return null;
				}
			});
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			build.close();
		}
	}

	@Override
	public String getIndexConfig() throws IOException {
		AdminApi adminApi = searchFactory.getAdminApi();
		// Returns null rather than failing when no index is installed.
		if (!adminApi.isInstalled())
			return null;

		Configuration config = adminApi.getConfiguration();
		try {
			// The installed configuration is marshalled to an XML string with JAXB, and any
			// failure is rethrown as an IOException.
			JAXBContext context = JAXBContext
					.newInstance(Configuration.class);
			Marshaller marshaller = context.createMarshaller();
			StringWriter writer = new StringWriter();
			marshaller.marshal(config, writer);
			return writer.toString();
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void setEngineManager(EngineManager engineManager) {
		this.engineManager = engineManager;
	}

	public void setMetadataCache(MetadataCache metadataCache) {
		this.metadataCache = metadataCache;
	}

	public void setSearchFactory(SearchFactory searchFactory) {
		this.searchFactory = searchFactory;
	}

	public void setDatabaseAccess(DatabaseAccess dao) {
		this.dao = dao;
	}

	public void setQueueDao(QueueDao queueDao) {
		this.queueDao = queueDao;
	}

	public void setQueueJms(QueueJms queueJms) {
		this.queueJms = queueJms;
	}

	@Override
	public void indexEntities(long min, long max) {
		final List<ClusterCfg> clusters = dao.getClusterCfgList();
		// With no cluster rows the request is only logged, and no entity types are read.
		if (clusters == null || clusters.isEmpty()) {
			log.warn("No full text cluster configurations found. Ignoring request to index entities.");
			return;
		}

		if (log.isTraceEnabled())
			log.trace("indexEntities - min=" + min + ", max=" + max);

		try {
			engineManager.execute(new ContextExecutor<Void>() {
				@Override
				public Void execute(Context context) {
					IxnDicGet dicGet = new IxnDicGet(context);
					DicRowList outputRows = new DicRowList();

					dicGet.setRecStatFilter("A,I");
					dicGet.setSegCodeFilter("ENTTYPE");
					// The dictionary read returns entity types with status A or I. Each one gets
					// its own queueEntities pass, with the caller's min and max passed through
					// unchanged so that a zero bound is resolved separately for each type.
					if (dicGet.execute(outputRows)) {
						for (int i = 0; i < outputRows.size(); i++) {
							EntType entTypeRow = (EntType) outputRows.rowAt(i);
							queueEntities(entTypeRow.getMemType(), entTypeRow.getEntType(),
									context, min, max);
						}
					} else {
						// A failed dictionary read aborts the run before anything is queued.
						throw new RuntimeException(
								"indexEntities - dicGet failed" + ", errCode["
										+ dicGet.getErrCode()
										+ "], errText["
										+ dicGet.getErrText() + "]");
					}
					return null;
				}
			});
		} catch (Exception ex) {
			log.error("indexEntities - failed", ex);
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Runs inside the caller's engine context, so all entity types of one run share that context.
	 */
	private void queueEntities(String memType, String entType,
			Context context, long min, long max) {

		// A zero bound is replaced by the bound for this entity type only, so different types can
		// cover different ranges.
		if (min == 0 || max == 0) {
			Long[] minmax = dao.getMinMaxEntRecno(entType);
			if (min == 0)
				min = minmax[0];
			if (max == 0)
				max = minmax[1];
		}
		final long newMin = min, newMax = max;

		IxnMemGet ixn = new IxnMemGet(context);
		ixn.setRecStatFilter("A,I");
		ixn.setSegCodeFilter("MEMHEAD");

		// Restricts the bulk get to this entity type.
		ixn.setEntType(entType);

		if (log.isTraceEnabled())
			log.trace("queueEntities - enttype=" + entType + ", newMin="
					+ newMin + ", newMax=" + newMax);

		for (long startRecno = newMin; startRecno <= newMax; startRecno += INDEX_ENTITIES_BATCH_SIZE) {
			// determine end record number
			long endRecno = startRecno + INDEX_ENTITIES_BATCH_SIZE - 1;
			if (endRecno > newMax)
				endRecno = newMax;

			if (log.isTraceEnabled())
				log.trace("queueEntities - startRecno=" + startRecno
						+ ", endRecno=" + endRecno);

			// build the input row list
			MemRowList inList = new MemRowList();
			// Keys are entity record numbers, matching KeyType.ENTRECNO in the get below.
			for (long entRecno = startRecno; entRecno <= endRecno; entRecno++) {
				MemHead memHead = new MemHead();
				memHead.setEntRecno(entRecno);
				inList.addRow(memHead);
			}

			// perform the bulk Member Get
			MemRowList outList = new MemRowList();
			// An ASENTITY get returns the member rows of each entity, so the same entity number
			// can appear many times in outList.
			if (!ixn.execute(inList, outList, GetType.ASENTITY,
					KeyType.ENTRECNO)
					&& (ixn.getErrCode() != ErrCode.ENOREC))
				throw new RuntimeException("MemGet failed: "
						+ ixn.getErrText());

			// member get successful or no-record-found
			// if successful, add to entity queue
			if (log.isTraceEnabled())
				log.trace("queueEntities - (MEMGET) numRecords="
						+ outList.size());

			List<Message> messageList = new ArrayList<Message>();
			// The map is used as a set and rebuilt for every batch, so duplicate entity numbers
			// are dropped within one batch.
			Map<Long, Long> entRecnoMap = new HashMap<Long, Long>();

			for (int i = 0; i < outList.size(); i++) {
				MemHead memHead = (MemHead) outList.rowAt(i);
				try {
					// only index entity once
					if (!entRecnoMap.containsKey(memHead.getEntRecno())) {
						// Each message carries the entity record number as its text and the member
						// and entity types as string properties. A JMSException ends the whole
						// run.
						TextMessage msg = queueJms.createTextMessage();
						msg.setStringProperty("memType", memType);
						msg.setStringProperty("entType", entType);
						msg.setText(Long.toString(memHead.getEntRecno()));
						messageList.add(msg);
						entRecnoMap.put(memHead.getEntRecno(),
								memHead.getEntRecno());
					}
				} catch (JMSException e) {
					throw new RuntimeException("queueEntities - "
							+ e.getMessage(), e);
				}
			}
			// All messages of one batch are handed to the queue in a single call.
			queueJms.add(messageList);
		}
	}

}
