/* Stand-in for the hub engine's interaction base: the context and the last error of an interaction. */
package madison.mpi;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class IxnBase {

    private final Context context;
    private ErrCode errCode;
    private String errText;

    protected IxnBase(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public ErrCode getErrCode() {
        return errCode;
    }

    public String getErrText() {
        return errText;
    }

    /** Called at the start of each execute. */
    protected void clearError() {
        errCode = null;
        errText = null;
    }

    /** Records the error and answers false, for "return fail(...)". */
    protected boolean fail(ErrCode errCode, String errText) {
        this.errCode = errCode;
        this.errText = errText;
        return false;
    }

    /** Splits a comma separated filter; null when the filter is null or empty (no filtering). */
    protected static Set<String> parseFilter(String filter) {
        if (filter == null) {
            return null;
        }
        Set<String> codes = new LinkedHashSet<String>();
        for (String code : filter.split(",")) {
            code = code.trim();
            if (!code.isEmpty()) {
                codes.add(code);
            }
        }
        return codes.isEmpty() ? null : codes;
    }

    /** True when there is no filter or the filter holds the value. */
    protected static boolean passes(Set<String> filter, String value) {
        return filter == null || filter.contains(value);
    }
}
