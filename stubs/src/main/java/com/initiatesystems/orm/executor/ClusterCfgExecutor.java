/* Stand-in for the hub engine's clustercfg table access on the in-memory hub. */
package com.initiatesystems.orm.executor;

import com.initiatesystems.hub.engine.Hub;
import com.initiatesystems.orm.criteria.SegmentValueCriteria;

import java.util.List;

import madison.mpi.ClusterCfg;

public class ClusterCfgExecutor {

    /** Stores a copy of the row. */
    public void create(ClusterCfg clusterCfg) {
        Hub.addClusterCfg(clusterCfg);
    }

    /** Removes the row with the same node recno. */
    public void delete(ClusterCfg clusterCfg) {
        Hub.removeClusterCfg(clusterCfg.getNodeRecno());
    }

    /** The first matching row, null when none matches. */
    public ClusterCfg getWithCriteria(SegmentValueCriteria criteria) {
        List<ClusterCfg> rows = list(criteria);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Copies of the matching rows. */
    public List<ClusterCfg> list(SegmentValueCriteria criteria) {
        return criteria.select(Hub.getClusterCfgs());
    }
}
