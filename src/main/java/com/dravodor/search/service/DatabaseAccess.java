package com.dravodor.search.service;

import java.util.List;

import madison.mpi.ClusterCfg;

/**
 * Database access for the search job services.
 */
public interface DatabaseAccess {

    /**
     * @return the lowest and highest member record numbers, in that order
     */
    public Long[] getMinMaxMemRecno();

    /**
     * Creates this node's full text cluster configuration row, or replaces it keeping its node
     * recno and role.
     */
    public void createOrReplaceClusterCfg(String recStat);

    public List<ClusterCfg> getClusterCfgList();

    /**
     * @return the lowest and highest entity record numbers of the entity type, in that order
     */
    public Long[] getMinMaxEntRecno(String entType);
}
