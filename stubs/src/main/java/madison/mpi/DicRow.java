/* Stand-in for the hub engine's dictionary row: the fields every dictionary row carries. */
package madison.mpi;

public class DicRow {

    private String recStat;
    private RowInd rowInd;

    public String getRecStat() {
        return recStat;
    }

    public void setRecStat(String recStat) {
        this.recStat = recStat;
    }

    public RowInd getRowInd() {
        return rowInd;
    }

    public void setRowInd(RowInd rowInd) {
        this.rowInd = rowInd;
    }
}
