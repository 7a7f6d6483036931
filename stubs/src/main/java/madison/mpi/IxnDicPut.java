/* Stand-in for the hub engine's dictionary put interaction: inserts and updates EVTDEST rows of the in-memory hub. */
package madison.mpi;

import com.initiatesystems.hub.engine.Hub;

public class IxnDicPut extends IxnBase {

    public IxnDicPut(Context context) {
        super(context);
    }

    /**
     * Stores the rows in order: INSERT adds a copy with a new evtDestno, UPDATE replaces the row
     * with the same evtDestno.
     */
    public boolean execute(DicRowList rows) {
        clearError();
        if (rows == null) {
            return fail(ErrCode.EINVAL, "input list is required");
        }

        for (int i = 0; i < rows.size(); i++) {
            DicRow row = rows.rowAt(i);
            if (!(row instanceof EvtDest)) {
                return fail(ErrCode.EINVAL, "unsupported dictionary row "
                        + (row == null ? "null" : row.getClass().getSimpleName()));
            }
            EvtDest evtDest = (EvtDest) row;
            if (row.getRowInd() == RowInd.INSERT) {
                Hub.insertEvtDest(evtDest);
            } else if (row.getRowInd() == RowInd.UPDATE) {
                if (!Hub.updateEvtDest(evtDest)) {
                    return fail(ErrCode.ENOREC, "no EVTDEST row with evtDestno "
                            + evtDest.getEvtDestno());
                }
            } else {
                return fail(ErrCode.EINVAL, "row indicator " + row.getRowInd()
                        + " not supported");
            }
        }
        return true;
    }
}
