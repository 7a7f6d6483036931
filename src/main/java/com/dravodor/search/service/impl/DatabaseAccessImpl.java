/*
 * Reads and writes the rows the search service needs, always through persistence executors
 * obtained from the inherited base logic. It gives record-number bounds for members and for one
 * entity type, which callers use when a job is given zero bounds. It lists every full-text-index
 * cluster configuration row. It also creates or replaces the row for the running server: an
 * existing row is deleted and recreated with the same node number and role, and the segment
 * version is then incremented.
 */
package com.dravodor.search.service.impl;

import com.ibm.mdm.mds.jmx.ClusterNameHelper;
import com.ibm.websphere.management.AdminServiceFactory;
import com.dravodor.search.service.DatabaseAccess;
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

public class DatabaseAccessImpl extends BaseLogic implements DatabaseAccess {

    private static Log log = LogFactory.getLog(DatabaseAccessImpl.class);

    @Override
    public Long[] getMinMaxMemRecno() {
        MemHeadBoundsExecutor exec = (MemHeadBoundsExecutor) getPersistenceExecutor(MemHeadBoundsExecutor.class);
        Long min = exec.getMin();
        Long max = exec.getMax();
        if(log.isDebugEnabled())
            log.debug("memrecno min=" + min + " max=" + max);
        return new Long[]{min, max};
    }

    @Override
    public void createOrReplaceClusterCfg(String recStat) {
        // The node name comes from the running server's admin service, and together with the node
        // type it is the key of this server's row.
        String nodeName = ClusterNameHelper.getFullName(AdminServiceFactory.getAdminService());

        ClusterCfgExecutor exec = (ClusterCfgExecutor) getPersistenceExecutor(ClusterCfgExecutor.class);

        // The criteria match on both name and full-text-index type, so rows of other node types
        // under the same name are never touched.
        SegmentValueCriteria criteria = new SegmentValueCriteria(ClusterCfg.class.getSimpleName());
        criteria.addConjunction("NODENAME", Operator.EQ, nodeName);
        criteria.addConjunction("NODETYPE", Operator.EQ, NodeType.FULL_TEXT_INDEX.toInt());

        ClusterCfg previous = (ClusterCfg) exec.getWithCriteria(criteria);
        int nodeRecno = -1;
        long nodeRole = 0;
        // A new row takes its number from the "noderecno" sequence and keeps role 0. A replaced
        // row keeps its old number and role, so only the name, type and status change.
        if (previous == null) {
            nodeRecno = (int)MPIJNI.getNextSeqNum(0L, "noderecno");
        } else {
            exec.delete(previous);
            nodeRecno = previous.getNodeRecno();
            nodeRole = previous.getNodeRole();
        }

        ClusterCfg clusterCfg = new ClusterCfg();
        clusterCfg.setNodeRecno(nodeRecno);
        clusterCfg.setNodeName(nodeName);
        clusterCfg.setNodeType(NodeType.FULL_TEXT_INDEX.toInt());
        clusterCfg.setNodeRole(nodeRole);
        clusterCfg.setRecStat(recStat);
        clusterCfg.setCaudRecno(1L);
        clusterCfg.setMaudRecno(1L);
        // After the create, the version number of the segment the new row belongs to is
        // incremented.
        exec.create(clusterCfg);

        ((BaseLogicExecutor) getPersistenceExecutor(BaseLogicExecutor.class)).incrementSegVernoForSegment(
                clusterCfg.getSegDef().getSegRecno());
    }

    @Override
    public List<ClusterCfg> getClusterCfgList() {
        ClusterCfgExecutor exec = (ClusterCfgExecutor) getPersistenceExecutor(ClusterCfgExecutor.class);

        SegmentValueCriteria criteria = new SegmentValueCriteria(ClusterCfg.class.getSimpleName());
        criteria.addConjunction("NODETYPE", Operator.EQ, NodeType.FULL_TEXT_INDEX.toInt());

        return exec.list(criteria);
    }

    @Override
    public Long[] getMinMaxEntRecno(String entType) {
        EntLinkExecutor exec = (EntLinkExecutor) getPersistenceExecutor(EntLinkExecutor.class);
        Long min = exec.min(entType);
        Long max = exec.max(entType);
        if(log.isDebugEnabled())
            log.debug("entrecno min=" + min + " max=" + max);
        return new Long[]{min, max};
    }
}
