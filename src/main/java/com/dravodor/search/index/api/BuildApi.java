/*
 * Turns member rows into Lucene documents on the shared IndexWriter, one per member, with a key
 * field used to replace an existing document and stored fields for member type, memrecno and
 * entrecno that searches read back. Index field text comes from matching each configured index
 * field's attribute codes against the rows' attribute codes. batchLoad reads pipe-separated files
 * into member row lists and builds them one by one, and buildFromSingleEntity first deletes an
 * entity's documents of one member type.
 */
package com.dravodor.search.index.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import madison.mpi.Context;
import madison.mpi.MemAttr;
import madison.mpi.MemRow;
import madison.mpi.MemRowList;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Builds the index: one document per member, keyed by member type and memrecno. Changes are seen
 * by searches once committed by waitForAllIndexingToComplete, close or closeFast.
 */
public class BuildApi {

    /**
     * KEY is indexed only, for updateDocument; the other three are stored so SearchApi can build
     * hits and filter by member type.
     */
    static final String KEY = "key";
    static final String MEM_TYPE = "memType";
    static final String MEM_RECNO = "memRecno";
    static final String ENT_RECNO = "entRecno";

    private final IndexWriter writer;
    private final AdminApi adminApi;

    BuildApi(IndexWriter writer, AdminApi adminApi) {
        this.writer = writer;
        this.adminApi = adminApi;
    }

    /**
     * Replaces the document of the member whose rows are given.
     */
    public void buildFromSingleMember(String memType, MemRowList memRowList) {
        // The list must hold at least one row; memrecno and entrecno come from its first row only.
        MemRow head = memRowList.rowAt(0);
        Document doc = new Document();
        // For member type A and memrecno 42 the key is A:42, so equal memrecnos of different
        // member types stay apart.
        String key = memType + ":" + head.getMemRecno();
        doc.add(new StringField(KEY, key, Field.Store.NO));
        doc.add(new StringField(MEM_TYPE, memType, Field.Store.YES));
        doc.add(new StringField(MEM_RECNO, String.valueOf(head.getMemRecno()), Field.Store.YES));
        doc.add(new StringField(ENT_RECNO, String.valueOf(head.getEntRecno()), Field.Store.YES));
        // Each matching attribute row adds one value to the index field, so a field can hold
        // several values and an attribute code listed under two fields feeds both; rows that are
        // not MemAttr are ignored.
        for (Configuration.IndexField indexField : adminApi.getConfiguration().getIndexFields()) {
            for (Configuration.MdsAttribute attribute : indexField.getAttributes()) {
                for (int i = 0; i < memRowList.size(); i++) {
                    MemRow row = memRowList.rowAt(i);
                    if (row instanceof MemAttr && attribute.getAttrCode().equals(((MemAttr) row).getAttrCode())) {
                        doc.add(new TextField(indexField.getName(), ((MemAttr) row).getValue(), Field.Store.NO));
                    }
                }
            }
        }
        try {
            // Deletes any document with the same key and adds the new one, so rebuilding a member
            // never duplicates it.
            writer.updateDocument(new Term(KEY, key), doc);
        } catch (IOException e) {
            throw new SearchException("Can't index member " + key + " - " + e, e);
        }
    }

    /**
     * Replaces the entity's documents with one per member row list.
     */
    public void buildFromSingleEntity(long entRecno, String memType, List<MemRowList> memRowLists) {
        // Deleting first drops members of the entity that are no longer in memRowLists.
        removeSingleEntity(entRecno, memType);
        for (MemRowList memRowList : memRowLists) {
            buildFromSingleMember(memType, memRowList);
        }
    }

    public void removeSingleEntity(long entRecno, String memType) {
        // Both terms are filters, so only documents with that entrecno and that member type go;
        // the same entity's documents of other member types stay.
        Query entity = new BooleanQuery.Builder()
                .add(new TermQuery(new Term(ENT_RECNO, String.valueOf(entRecno))), BooleanClause.Occur.FILTER)
                .add(new TermQuery(new Term(MEM_TYPE, memType)), BooleanClause.Occur.FILTER)
                .build();
        try {
            writer.deleteDocuments(entity);
        } catch (IOException e) {
            throw new SearchException("Can't remove entity " + memType + ":" + entRecno + " - " + e, e);
        }
    }

    /**
     * Builds the members of every *.unl file in unlDir, in the hub's member layout
     * memrecno|memtype|enttype|entrecno|recstat|segcode|attrcode|value|, keeping the rows whose
     * record status the configuration's recStatFilter allows.
     *
     * @param maxMembers the number of members to build at most; 0 or less for all
     * @param memTypes the member types to build; null for all
     */
    public void batchLoad(Context context, File unlDir, int maxMembers, Collection<String> memTypes) {
        // The filter is split at commas with no trimming: "A,I" allows A and I, but "A, I" allows
        // A and " I".
        List<String> recStats = Arrays.asList(adminApi.getConfiguration().getRecStatFilter().split(","));
        File[] files = unlDir.listFiles((dir, name) -> name.endsWith(".unl"));
        if (files == null) {
            throw new SearchException("Can't read folder " + unlDir);
        }
        // Sorted by name so the build order, and which members maxMembers keeps, does not depend
        // on listing order.
        Arrays.sort(files);
        // keyed by (memType, memrecno)
        Map<List<String>, MemRowList> members = new LinkedHashMap<List<String>, MemRowList>();
        // Rows of one member are gathered into one list even across files, and the map keeps
        // first-seen order.
        for (File file : files) {
            List<String> lines;
            try {
                lines = Files.readAllLines(file.toPath());
            } catch (IOException e) {
                throw new SearchException("Can't read " + file + " - " + e, e);
            }
            for (String line : lines) {
                // A limit of -1 keeps trailing empty fields; for "42|A|E|7|A|S1|NAME|John|" f[0]
                // is 42, f[1] A, f[3] 7, f[4] A, and f[5] to f[7] are the segment code, attribute
                // code and value.
                String[] f = line.split("\\|", -1);
                // The blank check comes first so f[4] is never read for an empty line; a non-blank
                // line with fewer than five fields throws.
                if (line.isBlank() || !recStats.contains(f[4]) || (memTypes != null && !memTypes.contains(f[1]))) {
                    continue;
                }
                MemAttr row = new MemAttr(f[5], f[6], f[7]);
                row.setMemRecno(Long.parseLong(f[0]));
                row.setEntRecno(Long.parseLong(f[3]));
                row.setRecStat(f[4]);
                members.computeIfAbsent(List.of(f[1], f[0]), k -> new MemRowList()).addRow(row);
            }
        }
        int built = 0;
        for (Map.Entry<List<String>, MemRowList> member : members.entrySet()) {
            // built is compared before it is incremented, so maxMembers 2 builds the first two
            // members and stops at the third.
            if (maxMembers > 0 && built++ >= maxMembers) {
                break;
            }
            // The member type is the first part of the map key.
            buildFromSingleMember(member.getKey().get(0), member.getValue());
        }
    }

    /**
     * All three end points only commit the shared writer; none closes it, so the BuildApi stays
     * usable after them.
     */
    public void waitForAllIndexingToComplete() {
        commit();
    }

    public void close() {
        commit();
    }

    public void closeFast() {
        commit();
    }

    private void commit() {
        try {
            writer.commit();
        } catch (IOException e) {
            throw new SearchException("Can't commit the index - " + e, e);
        }
    }
}
