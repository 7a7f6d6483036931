/* Stand-in for the hub engine's database: the hub's tables, kept in memory and loaded from a data folder. */
package com.initiatesystems.hub.engine;

import com.initiatesystems.hub.metadata.MetadataCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import madison.mpi.ClusterCfg;
import madison.mpi.EntType;
import madison.mpi.EvtDest;
import madison.mpi.IdxIque;
import madison.mpi.MemAttr;
import madison.mpi.MemHead;
import madison.mpi.MemRow;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The hub's tables. Members, member types, sources, entity types and attribute segments come
 * from dataDir/members.unl, one line per member attribute value:
 * memrecno|memtype|enttype|entrecno|recstat|segcode|attrcode|value|
 * The other tables (clustercfg, idxique, EVTDEST, sequences) start empty on
 * each load. Every access holds one lock; rows handed out are copies, except idxique rows, which
 * are the stored objects so that they can be deleted as listed.
 */
public final class Hub {

    private static final Log log = LogFactory.getLog(Hub.class);

    private static final Object LOCK = new Object();

    /** Members by memrecno, in memrecno order. */
    private static final TreeMap<Long, Member> members = new TreeMap<Long, Member>();
    /** Members by entrecno. */
    private static final Map<Long, List<Member>> entities = new HashMap<Long, List<Member>>();
    /** Member type names; memTypeno (and the srcRecno of its one source) is index + 1. */
    private static final List<String> memTypes = new ArrayList<String>();
    /** Segment code by attribute code. */
    private static final Map<String, String> segCodes = new HashMap<String, String>();
    private static final List<EntType> entTypes = new ArrayList<EntType>();
    private static final List<EvtDest> evtDests = new ArrayList<EvtDest>();
    private static final List<ClusterCfg> clusterCfgs = new ArrayList<ClusterCfg>();
    private static final List<IdxIque> idxIques = new ArrayList<IdxIque>();
    private static final Map<String, Long> sequences = new HashMap<String, Long>();
    private static int lastEvtDestno;
    private static MetadataCache metadataCache = new MetadataCache();

    private Hub() {
    }

    /** A member: its head row, its entity type and its attribute rows. */
    private static final class Member {
        private final MemHead head;
        private final String entType;
        private final List<MemAttr> attrs = new ArrayList<MemAttr>();

        private Member(MemHead head, String entType) {
            this.head = head;
            this.entType = entType;
        }
    }

    /**
     * Clears every table, starts a new metadata cache (dropping the listeners of the earlier one)
     * and reads dataDir/members.unl.
     */
    public static void load(File dataDir) throws IOException {
        File file = new File(dataDir, "members.unl");
        Map<Long, Member> newMembers = new TreeMap<Long, Member>();
        Map<Long, List<Member>> newEntities = new HashMap<Long, List<Member>>();
        List<String> newMemTypes = new ArrayList<String>();
        Map<String, String> newSegCodes = new HashMap<String, String>();
        Map<String, EntType> newEntTypes = new LinkedHashMap<String, EntType>();

        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            int lineNo = 0;
            for (String line; (line = in.readLine()) != null; ) {
                lineNo++;
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                if (f.length < 8) {
                    throw new IOException(file + ":" + lineNo + ": expected 8 fields separated by '|'");
                }
                long memRecno;
                long entRecno;
                try {
                    memRecno = Long.parseLong(f[0].trim());
                    entRecno = Long.parseLong(f[3].trim());
                } catch (NumberFormatException e) {
                    throw new IOException(file + ":" + lineNo + ": bad memrecno or entrecno", e);
                }
                String memType = f[1];
                String entType = f[2];
                String recStat = f[4];
                String segCode = f[5];
                String attrCode = f[6];

                if (!newMemTypes.contains(memType)) {
                    newMemTypes.add(memType);
                }
                String pair = entType + "|" + memType;
                if (!newEntTypes.containsKey(pair)) {
                    EntType row = new EntType(entType, memType);
                    row.setRecStat("A");
                    newEntTypes.put(pair, row);
                }
                if (!newSegCodes.containsKey(attrCode)) {
                    newSegCodes.put(attrCode, segCode);
                }

                Member member = newMembers.get(memRecno);
                if (member == null) {
                    MemHead head = new MemHead();
                    head.setMemRecno(memRecno);
                    head.setEntRecno(entRecno);
                    head.setRecStat(recStat);
                    head.setSrcRecno(newMemTypes.indexOf(memType) + 1);
                    member = new Member(head, entType);
                    newMembers.put(memRecno, member);
                    List<Member> entity = newEntities.get(entRecno);
                    if (entity == null) {
                        newEntities.put(entRecno, entity = new ArrayList<Member>());
                    }
                    entity.add(member);
                }
                MemAttr attr = new MemAttr(segCode, attrCode, f[7]);
                attr.setMemRecno(memRecno);
                attr.setEntRecno(member.head.getEntRecno());
                attr.setRecStat(recStat);
                member.attrs.add(attr);
            }
        }

        synchronized (LOCK) {
            members.clear();
            members.putAll(newMembers);
            entities.clear();
            entities.putAll(newEntities);
            memTypes.clear();
            memTypes.addAll(newMemTypes);
            segCodes.clear();
            segCodes.putAll(newSegCodes);
            entTypes.clear();
            entTypes.addAll(newEntTypes.values());
            evtDests.clear();
            clusterCfgs.clear();
            idxIques.clear();
            sequences.clear();
            lastEvtDestno = 0;
            metadataCache = new MetadataCache();
        }
        if (log.isInfoEnabled()) {
            log.info("Hub loaded from " + file + ": " + newMembers.size() + " members, "
                    + newMemTypes.size() + " member types, " + newEntTypes.size() + " entity types");
        }
    }

    /** The metadata cache of the current load. */
    public static MetadataCache getMetadataCache() {
        synchronized (LOCK) {
            return metadataCache;
        }
    }

    /* Members */

    /** Copies of a member's rows: its MemHead, then its MemAttr rows; empty when there is no such member. */
    public static List<MemRow> getMemberRows(long memRecno) {
        synchronized (LOCK) {
            List<MemRow> rows = new ArrayList<MemRow>();
            Member member = members.get(memRecno);
            if (member != null) {
                rows.add(copy(member.head));
                for (MemAttr attr : member.attrs) {
                    rows.add(copy(attr));
                }
            }
            return rows;
        }
    }

    /** The memrecnos of the entity's members, of the given entity type (any when null). */
    public static List<Long> getMemRecnosOfEntity(long entRecno, String entType) {
        synchronized (LOCK) {
            List<Long> memRecnos = new ArrayList<Long>();
            List<Member> entity = entities.get(entRecno);
            if (entity != null) {
                for (Member member : entity) {
                    if (entType == null || entType.equals(member.entType)) {
                        memRecnos.add(member.head.getMemRecno());
                    }
                }
            }
            return memRecnos;
        }
    }

    /** Lowest memrecno, null when there are no members. */
    public static Long getMinMemRecno() {
        synchronized (LOCK) {
            return members.isEmpty() ? null : members.firstKey();
        }
    }

    /** Highest memrecno, null when there are no members. */
    public static Long getMaxMemRecno() {
        synchronized (LOCK) {
            return members.isEmpty() ? null : members.lastKey();
        }
    }

    /** Lowest entrecno of the entity type's members, null when there are none. */
    public static Long getMinEntRecno(String entType) {
        return entRecnoBound(entType, true);
    }

    /** Highest entrecno of the entity type's members, null when there are none. */
    public static Long getMaxEntRecno(String entType) {
        return entRecnoBound(entType, false);
    }

    private static Long entRecnoBound(String entType, boolean min) {
        synchronized (LOCK) {
            Long bound = null;
            for (Member member : members.values()) {
                if (member.entType.equals(entType)) {
                    long entRecno = member.head.getEntRecno();
                    if (bound == null || (min ? entRecno < bound : entRecno > bound)) {
                        bound = entRecno;
                    }
                }
            }
            return bound;
        }
    }

    /* Metadata */

    /** The member type name of memTypeno, null when there is none. */
    public static String getMemTypeName(int memTypeno) {
        synchronized (LOCK) {
            return memTypeno >= 1 && memTypeno <= memTypes.size() ? memTypes.get(memTypeno - 1) : null;
        }
    }

    /** The segment code of the attribute code, null when unknown. */
    public static String getSegCodeForAttrCode(String attrCode) {
        synchronized (LOCK) {
            return segCodes.get(attrCode);
        }
    }

    /** Copies of the ENTTYPE rows. */
    public static List<EntType> getEntTypes() {
        synchronized (LOCK) {
            List<EntType> rows = new ArrayList<EntType>();
            for (EntType row : entTypes) {
                EntType copy = new EntType(row.getEntType(), row.getMemType());
                copy.setRecStat(row.getRecStat());
                rows.add(copy);
            }
            return rows;
        }
    }

    /* EVTDEST */

    /** Copies of the EVTDEST rows. */
    public static List<EvtDest> getEvtDests() {
        synchronized (LOCK) {
            List<EvtDest> rows = new ArrayList<EvtDest>();
            for (EvtDest row : evtDests) {
                rows.add(copy(row));
            }
            return rows;
        }
    }

    /** Stores a copy of the row under a new evtDestno and answers that number. */
    public static int insertEvtDest(EvtDest row) {
        synchronized (LOCK) {
            EvtDest copy = copy(row);
            copy.setEvtDestno(++lastEvtDestno);
            evtDests.add(copy);
            return copy.getEvtDestno();
        }
    }

    /** Replaces the stored row of the same evtDestno with a copy; false when there is none. */
    public static boolean updateEvtDest(EvtDest row) {
        synchronized (LOCK) {
            for (int i = 0; i < evtDests.size(); i++) {
                if (evtDests.get(i).getEvtDestno() == row.getEvtDestno()) {
                    evtDests.set(i, copy(row));
                    return true;
                }
            }
            return false;
        }
    }

    /* clustercfg */

    /** Copies of the clustercfg rows. */
    public static List<ClusterCfg> getClusterCfgs() {
        synchronized (LOCK) {
            List<ClusterCfg> rows = new ArrayList<ClusterCfg>();
            for (ClusterCfg row : clusterCfgs) {
                rows.add(copy(row));
            }
            return rows;
        }
    }

    /** Stores a copy of the row. */
    public static void addClusterCfg(ClusterCfg row) {
        synchronized (LOCK) {
            clusterCfgs.add(copy(row));
        }
    }

    /** Removes the rows with the node recno and answers how many were removed. */
    public static int removeClusterCfg(int nodeRecno) {
        synchronized (LOCK) {
            int size = clusterCfgs.size();
            clusterCfgs.removeIf(row -> row.getNodeRecno() == nodeRecno);
            return size - clusterCfgs.size();
        }
    }

    /* idxique */

    /** The stored idxique rows (the objects themselves, in insertion order). */
    public static List<IdxIque> getIdxIques() {
        synchronized (LOCK) {
            return new ArrayList<IdxIque>(idxIques);
        }
    }

    /** Stores a copy of the row. */
    public static void addIdxIque(IdxIque row) {
        synchronized (LOCK) {
            IdxIque copy = new IdxIque();
            copy.setAudRecno(row.getAudRecno());
            copy.setMemRecno(row.getMemRecno());
            copy.setSrcRecno(row.getSrcRecno());
            copy.setWrkOwner(row.getWrkOwner());
            idxIques.add(copy);
        }
    }

    /** Removes the given stored rows (matched by identity) and answers how many were removed. */
    public static int removeIdxIques(List<IdxIque> rows) {
        Set<IdxIque> doomed = Collections.newSetFromMap(new IdentityHashMap<IdxIque, Boolean>());
        doomed.addAll(rows);
        synchronized (LOCK) {
            int size = idxIques.size();
            idxIques.removeIf(doomed::contains);
            return size - idxIques.size();
        }
    }

    /* Sequences */

    /** The next number of the named sequence, counting from 1. */
    public static long nextSeqNum(String seqName) {
        synchronized (LOCK) {
            Long last = sequences.get(seqName);
            long next = last == null ? 1 : last + 1;
            sequences.put(seqName, next);
            return next;
        }
    }

    /* Copies */

    private static MemHead copy(MemHead row) {
        MemHead copy = new MemHead();
        copy.setMemRecno(row.getMemRecno());
        copy.setEntRecno(row.getEntRecno());
        copy.setRecStat(row.getRecStat());
        copy.setSrcRecno(row.getSrcRecno());
        return copy;
    }

    private static MemAttr copy(MemAttr row) {
        MemAttr copy = new MemAttr(row.getSegCode(), row.getAttrCode(), row.getValue());
        copy.setMemRecno(row.getMemRecno());
        copy.setEntRecno(row.getEntRecno());
        copy.setRecStat(row.getRecStat());
        return copy;
    }

    private static EvtDest copy(EvtDest row) {
        EvtDest copy = new EvtDest();
        copy.setEvtDestno(row.getEvtDestno());
        copy.setEvtDestName(row.getEvtDestName());
        copy.setEvtDestDesc(row.getEvtDestDesc());
        copy.setPubName(row.getPubName());
        copy.setPubArgs(row.getPubArgs());
        copy.setRecStat(row.getRecStat());
        copy.setRowInd(row.getRowInd());
        return copy;
    }

    private static ClusterCfg copy(ClusterCfg row) {
        ClusterCfg copy = new ClusterCfg();
        copy.setNodeRecno(row.getNodeRecno());
        copy.setNodeName(row.getNodeName());
        copy.setNodeType(row.getNodeType());
        copy.setNodeRole(row.getNodeRole());
        copy.setRecStat(row.getRecStat());
        copy.setCaudRecno(row.getCaudRecno());
        copy.setMaudRecno(row.getMaudRecno());
        return copy;
    }
}
