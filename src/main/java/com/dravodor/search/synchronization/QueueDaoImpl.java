/*
 * Stores and reads index-synchronization queue records (IdxIque) through an IdxIqueExecutor
 * obtained from the base persistence class, with reads limited to one owner node. add inserts
 * records one at a time. count and poll filter on wrkowner equal to the given node name. poll
 * returns rows in ascending memrecno, then audrecno, order and is capped by the mutable maxRows
 * setting. remove hands the list to the base class's in-clause helper with a batch limit of
 * MAX_REMOVE_BATCH_SIZE, and the inner RemoveLogic deletes each index range it is given while
 * totalling the deleted rows.
 */
package com.dravodor.search.synchronization;

import com.initiatesystems.orm.BasePersistenceLogic;
import com.initiatesystems.orm.criteria.Operator;
import com.initiatesystems.orm.criteria.Order;
import com.initiatesystems.orm.criteria.SegmentValueCriteria;
import com.initiatesystems.orm.executor.IdxIqueExecutor;

import java.util.List;

import madison.mpi.IdxIque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

public class QueueDaoImpl extends BasePersistenceLogic<SqlSessionFactory, SqlSession> implements QueueDao
{
    public static final String copyright = "Licensed Materials -- Property of Example Company\n(c) Copyright Example Company 2013, 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Company.";
    private static final Log log = LogFactory.getLog(QueueDaoImpl.class);

    private static final String FIELD_NAME_WRKOWNER = "wrkowner";
    private static final String FIELD_NAME_MEMRECNO = "memrecno";
    private static final String FIELD_NAME_AUDRECNO = "audrecno";

    /**
     * Batch limit passed to doCriteriaWithInClause in remove; RemoveLogic.execute then receives
     * index ranges of the list and deletes each range in one deleteAll call.
     */
    private static final int MAX_REMOVE_BATCH_SIZE = 50;

    /**
     * Row cap read afresh on every poll, so a change made through setMaxRows applies from the next
     * poll; zero or a negative value leaves the query without a limit.
     */
    private int maxRows;

    @Override
    public int getMaxRows()
    {
        return maxRows;
    }

    @Override
    public void setMaxRows(int maxRows)
    {
        this.maxRows = maxRows;
    }

    @Override
    public void add(List<IdxIque> idxIqueList)
    {
        IdxIqueExecutor executor = (IdxIqueExecutor) getPersistenceExecutor(IdxIqueExecutor.class, false);

        // Inserts one record per create call; an empty list creates nothing and logs numRecords=0.
        for(IdxIque idxIque : idxIqueList) {
            executor.create(idxIque);
        }

        if(log.isTraceEnabled()) {
            log.trace(new StringBuilder("add - numRecords=").
                      append(idxIqueList.size()).toString());
        }

    }

    @Override
    public long count(String nodeName)
    {
        IdxIqueExecutor executor = (IdxIqueExecutor) getPersistenceExecutor(IdxIqueExecutor.class, false);
        // Criteria name the IdxIque entity by its simple class name, and the only condition is
        // wrkowner equal to nodeName, so records owned by other nodes are not counted.
        SegmentValueCriteria criteria = new SegmentValueCriteria(IdxIque.class.getSimpleName(), true);
        criteria.addConjunction(FIELD_NAME_WRKOWNER, Operator.EQ, nodeName);

        long count = executor.countWithCriteria(criteria);

        if(log.isTraceEnabled()) {
            log.trace(new StringBuilder("count - nodeName=").
                      append(nodeName).
                      append(", numRecords=").
                      append(count).toString());
        }

        return count;
    }

    @Override
    public List<IdxIque> poll(String nodeName)
    {
        IdxIqueExecutor executor = (IdxIqueExecutor) getPersistenceExecutor(IdxIqueExecutor.class, false);
        SegmentValueCriteria criteria = new SegmentValueCriteria(IdxIque.class.getSimpleName(), true);
        criteria.addConjunction(FIELD_NAME_WRKOWNER, Operator.EQ, nodeName);

        // sort ascending by memrecno then by audrecno
        criteria.getOrderCriteria().setOrder(Order.ASCENDING);
        // memrecno is the primary key of the sort and audrecno breaks ties, e.g. rows (7,2),
        // (5,9), (7,1) come back as (5,9), (7,1), (7,2).
        criteria.getOrderCriteria().addFieldByName(FIELD_NAME_MEMRECNO);
        criteria.getOrderCriteria().addFieldByName(FIELD_NAME_AUDRECNO);

        // A value of 0 or less sets no limit and returns every matching row; e.g. maxRows 200 with
        // 500 queued rows for the node returns the first 200 in sort order.
        if(getMaxRows() > 0) {
            criteria.setMaxResults(getMaxRows());
        }

        List<IdxIque> idxIqueList = executor.list(criteria);

        if(log.isTraceEnabled()) {
            log.trace(new StringBuilder("poll - nodeName=").
                      append(nodeName).
                      append(", numRecords=").
                      append(idxIqueList.size()).toString());
        }

        return idxIqueList;
    }

    @Override
    public void remove(List<IdxIque> idxIqueList, String nodeName)
    {
        int numRemoved = 0;

        // An empty list skips the delete step entirely, and the trace reports zero removed.
        if(!idxIqueList.isEmpty()) {
            RemoveLogic logic = new RemoveLogic(idxIqueList);
            this.doCriteriaWithInClause(logic, idxIqueList.size(), MAX_REMOVE_BATCH_SIZE);
            // Read only after doCriteriaWithInClause returns, since execute adds to the total once
            // per range.
            numRemoved = logic.getNumRemoved();
        }

        if(log.isTraceEnabled()) {
            log.trace(new StringBuilder("remove - nodeName=").
                      append(nodeName).
                      append(", numRecords=").
                      append(numRemoved).toString());
        }

    }

    /**
     * Callback that deletes slices of the list given to its constructor and keeps a running total
     * of deleted rows; remove builds a new instance on each call, so the total starts at zero.
     */
    private class RemoveLogic implements BasePersistenceLogic.InClauseLogic
    {
        private IdxIqueExecutor executor;
        private List<IdxIque> idxIqueList;
        private int numRemoved;

        public RemoveLogic(List<IdxIque> idxIqueList)
        {
            // Obtained with true as the second argument, where add, count and poll pass false.
            executor = (IdxIqueExecutor) QueueDaoImpl.this.getPersistenceExecutor(IdxIqueExecutor.class, true);
            this.idxIqueList = idxIqueList;
        }

        public int getNumRemoved()
        {
            return numRemoved;
        }

        @Override
        public void execute(int startIndex, int endIndex)
        {
            // subList is a view with endIndex exclusive, so the range (0, 50) covers elements 0 to
            // 49 without a copy.
            List<IdxIque> subList= idxIqueList.subList(startIndex, endIndex);
            // Adds the count that deleteAll returns, so numRemoved is what the executor reports as
            // deleted rather than the list size.
            numRemoved += executor.deleteAll(subList);
        }
    }

}
