/* Stand-in for the hub engine's dictionary get interaction: reads ENTTYPE and EVTDEST rows from the in-memory hub. */
package madison.mpi;

import com.initiatesystems.hub.engine.Hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class IxnDicGet extends IxnBase {

    private Set<String> recStatFilter;
    private Set<String> segCodeFilter;

    public IxnDicGet(Context context) {
        super(context);
    }

    public void setRecStatFilter(String recStatFilter) {
        this.recStatFilter = parseFilter(recStatFilter);
    }

    public void setSegCodeFilter(String segCodeFilter) {
        this.segCodeFilter = parseFilter(segCodeFilter);
    }

    /**
     * Adds to out copies of the rows of the segments in the segment code filter whose record
     * status passes the filter. An empty result is a success.
     */
    public boolean execute(DicRowList out) {
        clearError();
        if (out == null) {
            return fail(ErrCode.EINVAL, "output list is required");
        }
        if (segCodeFilter == null) {
            return fail(ErrCode.EINVAL, "segment code filter is required");
        }

        List<DicRow> rows = new ArrayList<DicRow>();
        for (String segCode : segCodeFilter) {
            if (segCode.equals("ENTTYPE")) {
                rows.addAll(Hub.getEntTypes());
            } else if (segCode.equals("EVTDEST")) {
                rows.addAll(Hub.getEvtDests());
            } else {
                return fail(ErrCode.EINVAL, "unknown dictionary segment code '" + segCode + "'");
            }
        }

        for (DicRow row : rows) {
            if (passes(recStatFilter, row.getRecStat())) {
                out.addRow(row);
            }
        }
        return true;
    }
}
