/* Stand-in for the hub engine's member row list. */
package madison.mpi;

import java.util.ArrayList;
import java.util.List;

public class MemRowList {

    private final List<MemRow> rows = new ArrayList<MemRow>();

    public void addRow(MemRow row) {
        rows.add(row);
    }

    public int size() {
        return rows.size();
    }

    public MemRow rowAt(int index) {
        return rows.get(index);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }
}
