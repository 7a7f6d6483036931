/*
 * Deploys and runs a full-text index, running each engine call inside a Context supplied by
 * EngineManager. deploy writes the index XML to a file, loads and installs it, optionally marks
 * this node's cluster row active, and then makes sure an "IndexSynchronization" event destination
 * exists and is active, refreshing cached metadata afterwards. indexEntities reads entity types
 * from the dictionary and, for each type, walks entity record numbers in batches of 500, sending
 * one JMS text message per distinct entity found. indexUNLs bulk-loads a directory and
 * getIndexConfig returns the installed configuration as XML. Collaborators arrive through setters
 * and must be set before any method that uses them is called.
 */
package com.ibm.mdm.mds.search.service.impl;

import com.dravodor.search.index.api.AdminApi;
import com.dravodor.search.index.api.BuildApi;
import com.dravodor.search.index.api.ConfigLoader;
import com.dravodor.search.index.api.Configuration;
import com.dravodor.search.index.api.SearchException;
import com.dravodor.search.index.api.SearchFactory;
import com.dravodor.search.service.DatabaseAccess;
import com.ibm.mdm.mds.search.service.SearchJobService;
import com.ibm.mdm.mds.search.synchronization.QueueJms;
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
import madison.mpi.EvtDest;
import madison.mpi.GetType;
import madison.mpi.IxnDicGet;
import madison.mpi.IxnDicPut;
import madison.mpi.IxnMemGet;
import madison.mpi.KeyType;
import madison.mpi.MemHead;
import madison.mpi.MemRowList;
import madison.mpi.RowInd;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchJobServiceImpl implements SearchJobService {
	
        private static Log log = LogFactory.getLog(SearchJobServiceImpl.class);
	
	private static final int INDEX_MEMBERS_BATCH_SIZE = 500;
	// batch size when indexing entities
	private static final int INDEX_ENTITIES_BATCH_SIZE = 500;
	
	/**
	 * Supplies the Context for every dictionary, member and index call; work passed to execute
	 * runs inside that context and its exceptions reach the caller.
	 */
	private EngineManager engineManager;
	
	/**
	 * Refreshed after cluster or dictionary rows change, so cached metadata matches the new rows.
	 */
	private MetadataCache metadataCache;
	
	private SearchFactory searchFactory;
	
	private DatabaseAccess dao;
	
        /**
         * Creates text messages and accepts them in batches for the index synchronization queue.
         */
        private QueueJms queueJms;
	
	/**
	 * Each step runs only after the one before it succeeds: a failure inside the executor,
	 * including the wrapped install IOException, surfaces as a RuntimeException before the cluster
	 * row or event tables are touched.
	 */
	public void deploy(final String indexConfigXML, final File workDir, boolean clusterConfig) throws IOException {
		
		log.info("Deploying Flexible Search configuration...");
	
		try {
			engineManager.execute(new ContextExecutor<Void>() {
				
				@Override
				public Void execute(Context ctx) {					
					
					// The config is always written to bigindex.xml in workDir; FileOutputStream
					// truncates any existing file with that name.
					File indexConfigFile = new File(workDir, "bigindex.xml");
					dropFile(indexConfigFile, indexConfigXML);
					log.debug("Created index config file");
					
					AdminApi admin = searchFactory.getAdminApi();
								
					log.debug("Loading index configuration from "
							+ indexConfigFile.getPath() + "...");
					Configuration indexConfig = ConfigLoader.loadConfiguration(
							indexConfigFile, true);
					log.debug("Loaded index configuration from "
							+ indexConfigFile.getPath());
	
					log.debug("Installing index configuration...");
					// execute here declares no checked exceptions, so the IOException from install
					// must be wrapped to leave the callback.
					try {
						admin.install(indexConfig, ctx);
					} catch (IOException ioe) {
						throw new RuntimeException(ioe);
					}
					log.debug("Index configuration installed");
					return null;
				}
			});
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		
		// set the CLUSTERCFG row for this node to active
		if (clusterConfig) {
			dao.createOrReplaceClusterCfg("A");
			log.debug("Cluster configuration for this node updated to active");
		}
		
		// set the event notification tables
		log.debug("Updating event notification...");
		updateEventNotification();
		log.debug("Event notification updated to send entity update events to index synchronization service");
		
		log.info("Flexible Search configuration deployed");
	}
	
	/**
	 * Writes the given status into this node's cluster row and then refreshes the metadata cache
	 * so later reads see the new status.
	 */
	public void configureCluster(String recStat) {
		// update the CLUSTERCFG row for this node
		dao.createOrReplaceClusterCfg(recStat);
		log.debug("Cluster config updated");
		
		// refresh the cached metadata
		metadataCache.refresh();
	}
	
	/**
	 * Writes contents as UTF-8; try-with-resources closes the writer even when the write fails,
	 * and any IOException becomes a SearchException carrying the path and message but not the
	 * original cause.
	 */
	private void dropFile(File output, String contents) {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(output),
					"UTF-8")) {
			out.write(contents);
		} catch (IOException ex) {
			throw new SearchException("Can't create file " + output + " "
					+ ex.getMessage());
		}
	}
	
	/**
	 * The BuildApi is closed in finally, whether the batch load succeeds or throws.
	 */
	public void indexUNLs(final File unlDir) {
		
		final BuildApi build = searchFactory.getBuildApi();
		try {
			engineManager.execute(new ContextExecutor<Void>() {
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
	
	/**
	 * Returns null when no index is installed; otherwise marshals the installed Configuration with
	 * JAXB, rethrowing any marshalling failure as an IOException that keeps the cause.
	 */
	public String getIndexConfig() throws IOException {
		
		AdminApi adminApi = searchFactory.getAdminApi();
		if (!adminApi.isInstalled()) {
			return null;
		}

		Configuration config = adminApi.getConfiguration();
		try {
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
	
	public void setQueueJms(QueueJms queueJms) {
		this.queueJms = queueJms;
	}
	
	/*
	 * min and max specify a range of entity record numbers to queue
	 * for indexing; a zero value means no bound on that side
	 */
	public void indexEntities(long min, long max) {
		
		// Set only from the callback's return value, so it stays zero when the callback throws
		// part way through.
		long totalNumQueued = 0;
		
		log.info("Queueing entities to index - range = { min = " + min
				+ ", max = " + max + " }...");
		boolean success = true;

		try {

			// A zero bound is resolved per entity type inside queueEntities, so each type uses its
			// own lowest or highest record number.
			if (min == 0 || max == 0) {
				log.info("Min or max range value is zero. Queueing all available entities");
			}

			log.debug("Retrieving all cluster nodes...");
			// Used only as a gate: with no cluster rows nothing is queued and the method returns
			// early.
			List<ClusterCfg> clusters = dao.getClusterCfgList();
			if ((clusters == null) || clusters.isEmpty()) {
				log.warn("No full text cluster configurations found. Ignoring request to index entities.");
				return;
			}
			if (log.isDebugEnabled()) {
				log.debug("Cluster nodes retrieved - { count = "
						+ clusters.size() + " }");
			}

			totalNumQueued = engineManager.execute(new ContextExecutor<Long>() {

						public Long execute(Context context) {

							long totalNumQueued = 0;
							log.debug("Retrieving all active/inactive entity types from dictionary...");
							IxnDicGet dicGet = new IxnDicGet(context);
							DicRowList outputRows = new DicRowList();
							// Reads ENTTYPE dictionary rows with status A or I; a failed read
							// throws, which the outer catch logs and rethrows.
							dicGet.setRecStatFilter("A,I");
							dicGet.setSegCodeFilter("ENTTYPE");
							if (dicGet.execute(outputRows)) {
								if (log.isDebugEnabled()) {
									log.debug("Retrieved "
											+ outputRows.size()
											+ " active/inactive entity types from dictionary");
								}
							} else {
								throw new RuntimeException("dicGet failed, errCode["
										+ dicGet.getErrCode() + "], errText["
										+ dicGet.getErrText() + "]");
							}
							
							for (int i = 0; i < outputRows.size(); i++) {
								// Counts are summed across types; for example, types queueing 300
								// and 1200 entities give a total of 1500.
								EntType entTypeRow = (EntType) outputRows.rowAt(i);
								long numQueued = queueEntities(entTypeRow.getMemType(),
										entTypeRow.getEntType(), context, min, max);
								log.debug("Added " + numQueued
										+ " entities to the queue for indexing - { entType = "
										+ entTypeRow.getEntType() + ", memType = "
										+ entTypeRow.getMemType() + " }");
								totalNumQueued += numQueued;
							}

							return totalNumQueued;
						}
					});
		} catch (Exception ex) {
			success = false;			
			log.error("Failed to queue entities for indexing", ex);
			throw new RuntimeException("indexEntities failed", ex);
		} finally {
			if (success && (totalNumQueued > 0))
				log.info("Successfully queued " + totalNumQueued
						+ " entities for indexing");
			else
				log.info(Long.toString(totalNumQueued)
						+ " entities were queued for indexing before an error was encountered");
		}
	}
	
	private long queueEntities(String memType, String entType,
			Context context, long min, long max) {

		long numQueued = 0;

		// Example: with min=0 and max=1200, min is replaced by element 0 of the DAO result for
		// this entity type and max stays 1200.
		if (min == 0 || max == 0) {
			Long[] minmax = dao.getMinMaxEntRecno(entType);
			if (min == 0) {
				min = minmax[0];
			}
			if (max == 0) {
				max = minmax[1];
			}
		}

		final long newMin = min;
		final long newMax = max;

		IxnMemGet ixn = new IxnMemGet(context);

		// Set up the request
		ixn.setRecStatFilter("A,I");
		ixn.setSegCodeFilter("MEMHEAD");
		ixn.setEntType(entType);

		if (log.isTraceEnabled()) { log.trace ("queueEntities - enttype="+entType+", newMin="+newMin+", newMax="+newMax); }

		// request the entity record numbers in batches
		long startRecno = newMin; 
		// Example: newMin=1 and newMax=1200 give batches 1–500, 501–1000 and 1001–1200, the last
		// clipped to newMax; when newMin exceeds newMax no batch runs and zero is returned.
		while (startRecno <= newMax) {
			long endRecno = startRecno + INDEX_ENTITIES_BATCH_SIZE - 1;
			if (endRecno > newMax)
				endRecno = newMax;
			if (log.isTraceEnabled()) { log.trace ("queueEntities - startRecno="+startRecno+", endRecno="+endRecno); }

			MemRowList inList = new MemRowList();
			// One MemHead per record number in the batch is requested, whether or not an entity
			// with that number exists.
			for (long entRecno = startRecno; entRecno <= endRecno; entRecno++) {
				MemHead memHead = new MemHead();
				memHead.setEntRecno(entRecno);
				inList.addRow(memHead);
			}
			
			MemRowList outList = new MemRowList();
			// ENOREC is treated as an empty batch rather than a failure; any other error stops the
			// whole run.
			if (!ixn.execute(inList, outList, GetType.ASENTITY, KeyType.ENTRECNO) && (ixn.getErrCode() != ErrCode.ENOREC))
				throw new RuntimeException("MemGet failed: " + ixn.getErrText());
			
			if (log.isTraceEnabled()) { log.trace ("queueEntities - (MEMGET) numRecords="+outList.size()); }

			List<Message> messageList = new ArrayList<Message>();
			// outList can hold several rows with the same entity number; the map keeps the first,
			// so each entity gets one message per batch, and because batch ranges do not overlap
			// each number in the range is requested in only one batch.
			Map<Long, Long> entRecnoMap = new HashMap<Long, Long>();
			for (int i = 0; i < outList.size(); i++) {
				MemHead memHead = (MemHead) outList.rowAt(i);
				try {
					if (!entRecnoMap.containsKey(memHead.getEntRecno())) {
						TextMessage msg = queueJms.createTextMessage();
						// The member and entity types travel as message properties, and the entity
						// record number is the message body.
						msg.setStringProperty("memType", memType);
						msg.setStringProperty("entType", entType);
						msg.setText(Long.toString(memHead.getEntRecno()));
						messageList.add(msg);
						entRecnoMap.put(memHead.getEntRecno(), memHead.getEntRecno());
					}
				} catch (JMSException e) {
					throw new RuntimeException("queueEntities - " + e.getMessage(), e);
				}
			}
			// The whole batch is handed over in one call; numQueued counts the messages, not the
			// member rows returned.
			queueJms.add(messageList);
			numQueued += messageList.size();
			
			startRecno += INDEX_ENTITIES_BATCH_SIZE;
		}

		return numQueued;
	}
	
	/**
	 * Reads every EVTDEST row in statuses A, I, D or S. Rows whose publisher is
	 * "IndexSynchronization" are marked for update to status A; if there are none, a new active
	 * row is inserted. The rows are then written in one put, and metadata is refreshed once the
	 * put succeeds.
	 */
	private void updateEventNotification() {
		
		boolean metadataChanged = false;
		
		try {
			metadataChanged = engineManager.execute(new ContextExecutor<Boolean>() {

				@Override
				public Boolean execute(Context context) throws Exception {
					// drl collects the rows to write, while dicRowList holds the rows read from
					// the dictionary.
					DicRowList drl = new DicRowList();

					// Look for existing event destinations with the
					// "IndexSynchronization" publisher
					IxnDicGet dicGet = new IxnDicGet(context);
					DicRowList dicRowList = new DicRowList();
					dicGet.setRecStatFilter("A,I,D,S");
					dicGet.setSegCodeFilter("EVTDEST");
					if (!dicGet.execute(dicRowList)) {
						throw new RuntimeException("dicGet failed - { ErrCode ='"
								+ dicGet.getErrCode() + "', ErrText = '"
								+ dicGet.getErrText() + "' }");
					}
					for (int i = 0; i < dicRowList.size(); i++) {
						EvtDest evtDst = (EvtDest) dicRowList.rowAt(i);

						if (evtDst.getPubName().equals("IndexSynchronization")) {
							evtDst.setRowInd(RowInd.UPDATE);
							evtDst.setRecStat("A");
							drl.addRow(evtDst);

							if (log.isTraceEnabled()) {
								log.trace("found existing evtlist record with pubname 'IndexSynchronization': { recStat = '"
										+ evtDst.getRecStat()
										+ "', evtDestno =  "
										+ evtDst.getEvtDestno() + " } ");
							}
						}

					}

					// An insert happens only when no existing row matched, so repeated deploys
					// reactivate the same destination instead of adding copies.
					if ((drl.size() < 1)) {
						// insert the dicrec
						EvtDest evtDest = new EvtDest();
						evtDest.setRowInd(RowInd.INSERT);
						evtDest.setEvtDestName("Flexible Search Event Notification Destination");
						evtDest.setEvtDestDesc("Created by FlexSearch. DO NOT MODIFY OR USE!");
						evtDest.setPubName("IndexSynchronization");
						evtDest.setPubArgs("");
						evtDest.setRecStat("A");
						drl.addRow(evtDest);
					}

					// must have at least one event to add or remove something
					// from the evtlist
					assert (drl.size() > 0);

					IxnDicPut dicPut = new IxnDicPut(context);
					boolean dicPutSuccess = dicPut.execute(drl);

					// retry once after a short pause on a database error
					if (!dicPutSuccess && dicPut.getErrCode() == ErrCode.EODBC) {
						Thread.sleep(2000);
						dicPutSuccess = dicPut.execute(drl);
					}

					if (!dicPutSuccess) {
						throw new RuntimeException("dicPut failed - { ErrCode ='"
								+ dicPut.getErrCode() + "', ErrText = '"
								+ dicPut.getErrText() + "' }");
					}

					return true;
				}
			});
		} catch (Exception e) {
			// Any failure inside the callback, including an interrupted sleep, is rethrown here,
			// so the cache refresh below never runs after a failed put.
			throw new RuntimeException("failed to update event notification tables", e);
		}
		
		// Only true after a successful put, because every failure path throws before the callback
		// returns.
		if (metadataChanged) {
			metadataCache.refresh();
		}
	}
}
