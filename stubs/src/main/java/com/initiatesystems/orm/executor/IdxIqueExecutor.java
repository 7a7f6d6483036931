/* Stand-in for the hub engine's idxique table access on the in-memory hub. */
package com.initiatesystems.orm.executor;

import com.initiatesystems.hub.engine.Hub;
import com.initiatesystems.orm.criteria.SegmentValueCriteria;

import java.util.List;

import madison.mpi.IdxIque;

public class IdxIqueExecutor {

    /** Stores a copy of the row. */
    public void create(IdxIque idxIque) {
        Hub.addIdxIque(idxIque);
    }

    public long countWithCriteria(SegmentValueCriteria criteria) {
        return criteria.select(Hub.getIdxIques()).size();
    }

    /** The stored rows that match; deleteAll takes them back. */
    public List<IdxIque> list(SegmentValueCriteria criteria) {
        return criteria.select(Hub.getIdxIques());
    }

    /** Removes those stored rows and answers how many were removed. */
    public int deleteAll(List<IdxIque> idxIques) {
        return Hub.removeIdxIques(idxIques);
    }
}
