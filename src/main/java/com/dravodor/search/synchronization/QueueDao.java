package com.dravodor.search.synchronization;

import java.util.List;

import madison.mpi.IdxIque;

/**
 * Index queue rows (idxique) kept in the hub's database, one row per member and node.
 */
public interface QueueDao
{
    public int getMaxRows();

    public void setMaxRows(int maxRows);

    public void add(List<IdxIque> idxIqueList);

    public long count(String nodeName);

    public List<IdxIque> poll(String nodeName);

    public void remove(List<IdxIque> idxIqueList, String nodeName);
}
