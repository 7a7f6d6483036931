/* Stand-in for the hub engine's member get interaction: reads member rows from the in-memory hub. */
package madison.mpi;

import com.initiatesystems.hub.engine.Hub;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class IxnMemGet extends IxnBase {

    private static final String MEMHEAD = "MEMHEAD";

    private Set<String> segCodeFilter;
    private Set<String> segAttrFilter;
    private Set<String> recStatFilter;
    private String entType;

    public IxnMemGet(Context context) {
        super(context);
    }

    public void setSegCodeFilter(String segCodeFilter) {
        this.segCodeFilter = parseFilter(segCodeFilter);
    }

    public void setSegAttrFilter(String segAttrFilter) {
        this.segAttrFilter = parseFilter(segAttrFilter);
    }

    public void setRecStatFilter(String recStatFilter) {
        this.recStatFilter = parseFilter(recStatFilter);
    }

    public void setEntType(String entType) {
        this.entType = entType == null || entType.isEmpty() ? null : entType;
    }

    /**
     * Adds to out the rows of the members the input rows name (by memrecno or by entrecno), in
     * memrecno order; answers false with ENOREC when out ends up empty.
     */
    public boolean execute(MemRowList in, MemRowList out, GetType getType, KeyType keyType) {
        clearError();
        if (in == null || out == null || getType == null || keyType == null) {
            return fail(ErrCode.EINVAL, "input list, output list, get type and key type are required");
        }

        Set<Long> memRecnos = new TreeSet<Long>();
        for (int i = 0; i < in.size(); i++) {
            MemRow row = in.rowAt(i);
            if (keyType == KeyType.MEMRECNO) {
                memRecnos.add(row.getMemRecno());
            } else {
                memRecnos.addAll(Hub.getMemRecnosOfEntity(row.getEntRecno(), entType));
            }
        }

        for (long memRecno : memRecnos) {
            List<MemRow> rows = Hub.getMemberRows(memRecno);
            if (rows.isEmpty() || !passes(recStatFilter, rows.get(0).getRecStat())) {
                continue;
            }
            if (segCodeFilter == null || segCodeFilter.contains(MEMHEAD)) {
                out.addRow(rows.get(0));
            }
            for (MemRow row : rows.subList(1, rows.size())) {
                MemAttr attr = (MemAttr) row;
                if (passes(segCodeFilter, attr.getSegCode())
                        && passes(segAttrFilter, attr.getAttrCode())
                        && passes(recStatFilter, attr.getRecStat())) {
                    out.addRow(attr);
                }
            }
        }

        if (out.isEmpty()) {
            return fail(ErrCode.ENOREC, "no member rows found for the " + in.size()
                    + " requested " + keyType + " key(s)");
        }
        return true;
    }
}
