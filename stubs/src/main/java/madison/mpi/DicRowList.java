/* Stand-in for the hub engine's dictionary row list. */
package madison.mpi;

import java.util.ArrayList;
import java.util.List;

public class DicRowList {

    private final List<DicRow> rows = new ArrayList<DicRow>();

    public void addRow(DicRow row) {
        rows.add(row);
    }

    public int size() {
        return rows.size();
    }

    public DicRow rowAt(int index) {
        return rows.get(index);
    }
}
