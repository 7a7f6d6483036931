/*
 * Reads record-number bounds and maintains cluster configuration rows for full-text-index nodes,
 * using persistence executors fetched through the inherited getPersistenceExecutor.
 * createOrReplaceClusterCfg looks up this node's row by node name and node type. If a row is found
 * it is deleted and its record number and role are reused; otherwise a new record number is
 * allocated. A fresh row is then inserted and the segment version is bumped. getClusterCfgList
 * reads every row of that node type, and both bound methods return a two-element array holding min
 * then max.
 */
package com.ibm.mdm.mds.search.service.impl;

import com.dravodor.search.service.DatabaseAccess;
import com.ibm.mdm.mds.search.synchronization.ClusterCfgNode;
import com.initiatesystems.hub.engine.logic.base.BaseLogic;
import com.initiatesystems.hub.engine.orm.executor.BaseLogicExecutor;
import com.initiatesystems.hub.engine.orm.executor.MemHeadBoundsExecutor;
import com.initiatesystems.hub.system.MPIJNI;
import com.initiatesystems.orm.criteria.Operator;
import com.initiatesystems.orm.criteria.SegmentValueCriteria;
import com.initiatesystems.orm.executor.ClusterCfgExecutor;
import com.initiatesystems.orm.executor.EntLinkExecutor;

import java.util.List;

import madison.mpi.ClusterCfg;
import madison.mpi.NodeType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseAccessImpl extends BaseLogic
    implements DatabaseAccess {

    private static Log log = LogFactory.getLog(DatabaseAccessImpl.class);

    /**
     * Returns {min, max} exactly as MemHeadBoundsExecutor reports them, with no check that min is
     * not above max.
     */
    @Override
    public Long[] getMinMaxMemRecno() {

        MemHeadBoundsExecutor executor =
            (MemHeadBoundsExecutor) getPersistenceExecutor(MemHeadBoundsExecutor.class);

        Long min = executor.getMin();
        Long max = executor.getMax();

        if (log.isDebugEnabled()) {
            log.debug("memrecno min=" + min + " max="+max);
        }

        return new Long[] {min, max};
    }

    @Override
    public void createOrReplaceClusterCfg(String recStat) {

        String nodeName = ClusterCfgNode.getName();

//        Delete obsolete cluster config record
        ClusterCfgExecutor clusterCfgExecutor = (ClusterCfgExecutor)getPersistenceExecutor(ClusterCfgExecutor.class);
        SegmentValueCriteria criteria = new SegmentValueCriteria(ClusterCfg.class.getSimpleName());
        criteria.addConjunction("NODENAME", Operator.EQ, nodeName);
        criteria.addConjunction("NODETYPE", Operator.EQ, NodeType.FULL_TEXT_INDEX.toInt());
        // The cast assumes the criteria query yields a single ClusterCfg, or null when this node
        // has no row yet.
        ClusterCfg oldClusterCfg = (ClusterCfg)clusterCfgExecutor.getWithCriteria(criteria);

        // Both branches overwrite nodeRecno, so -1 never reaches the new row; nodeRole keeps 0
        // only for a node seen for the first time.
        int nodeRecno = -1;
        long nodeRole = 0;
        if (oldClusterCfg == null) {
            // The next value of the "noderecno" sequence is narrowed from long to int.
            nodeRecno = (int)MPIJNI.getNextSeqNum(0, "noderecno");
        } else {
            // Deleting before the create below means the reused record number belongs to one row
            // at a time.
            clusterCfgExecutor.delete(oldClusterCfg);
            nodeRecno = oldClusterCfg.getNodeRecno();
            nodeRole = oldClusterCfg.getNodeRole();
        }

        ClusterCfg clusterCfg = new ClusterCfg();
        clusterCfg.setNodeRecno(nodeRecno);
        clusterCfg.setNodeName(nodeName);
        clusterCfg.setNodeType(NodeType.FULL_TEXT_INDEX.toInt());
//        Set node role same as old cluster config or zero if none
        clusterCfg.setNodeRole(nodeRole);
        // recStat is the only field taken from the caller; every other field is derived here or
        // carried over.
        clusterCfg.setRecStat(recStat);
        clusterCfg.setCaudRecno(1);
        clusterCfg.setMaudRecno(1);
        clusterCfgExecutor.create(clusterCfg);
//        Update the segment version
        BaseLogicExecutor executor = (BaseLogicExecutor)getPersistenceExecutor(BaseLogicExecutor.class);
        // Runs only after the create succeeds, incrementing the version of the segment that
        // ClusterCfg rows belong to.
        executor.incrementSegVernoForSegment(clusterCfg.getSegDef().getSegRecno());
    }

    @Override
    public List<ClusterCfg> getClusterCfgList() {

        ClusterCfgExecutor clusterCfgExecutor = (ClusterCfgExecutor)getPersistenceExecutor(ClusterCfgExecutor.class);
        SegmentValueCriteria criteria = new SegmentValueCriteria(ClusterCfg.class.getSimpleName());
        // Filters on node type alone, so rows for every node name are returned, including this
        // one.
        criteria.addConjunction("NODETYPE", Operator.EQ, NodeType.FULL_TEXT_INDEX.toInt());
        return clusterCfgExecutor.list(criteria);
    }

    @Override
    public Long[] getMinMaxEntRecno(String entType) {

        EntLinkExecutor executor =
            (EntLinkExecutor) getPersistenceExecutor(EntLinkExecutor.class);
        // Unlike the member bounds, these are scoped to the given entity type.
        Long min = executor.min(entType);
        Long max = executor.max(entType);

        if (log.isDebugEnabled()) {
            log.debug("entrecno min=" + min + " max="+max);
        }

        return new Long[] {min, max};
    }
}
