/* Stand-in for the hub engine's metadata cache: answers from the in-memory hub's tables. */
package com.initiatesystems.hub.metadata;

import com.initiatesystems.hub.engine.Hub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import madison.mpi.ClusterCfg;
import madison.mpi.EntType;
import madison.mpi.MemType;
import madison.mpi.SrcHead;

/**
 * One instance per hub load. The answers come from the live tables; refresh() only tells the
 * registered listeners.
 */
public class MetadataCache {

    private final List<MetadataCacheUpdateListener> listeners =
            new CopyOnWriteArrayList<MetadataCacheUpdateListener>();

    /** The cache of the current hub load. */
    public static MetadataCache getInstance() {
        return Hub.getMetadataCache();
    }

    public void addMetadataCacheUpdateListener(MetadataCacheUpdateListener listener) {
        listeners.add(listener);
    }

    /** Calls each registered listener, in registration order. */
    public void refresh() {
        for (MetadataCacheUpdateListener listener : listeners) {
            listener.metadataCacheUpdated();
        }
    }

    /** The clustercfg row of the node, null when there is none. */
    public ClusterCfg getClusterCfg(String nodeName) {
        for (ClusterCfg row : Hub.getClusterCfgs()) {
            if (row.getNodeName() != null && row.getNodeName().equals(nodeName)) {
                return row;
            }
        }
        return null;
    }

    /** The source, null when there is none (each member type has one, srcRecno = memTypeno). */
    public SrcHead getSrcHead(int srcRecno) {
        return Hub.getMemTypeName(srcRecno) != null ? new SrcHead(srcRecno, srcRecno) : null;
    }

    /** The member type, null when there is none. */
    public MemType getMemTypeForMemTypeno(int memTypeno) {
        String name = Hub.getMemTypeName(memTypeno);
        return name != null ? new MemType(name, memTypeno) : null;
    }

    /** The attribute code's segment code, null when unknown. */
    public String getSegCodeForAttrCode(String attrCode) {
        return Hub.getSegCodeForAttrCode(attrCode);
    }

    /** The first entity type row of that name, null when unknown. */
    public EntType getEntType(String entType) {
        for (EntType row : Hub.getEntTypes()) {
            if (row.getEntType().equals(entType)) {
                return row;
            }
        }
        return null;
    }
}
