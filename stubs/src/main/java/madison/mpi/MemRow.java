/* Stand-in for the hub engine's member row: the fields every member row carries. */
package madison.mpi;

public class MemRow {

    private long memRecno;
    private long entRecno;
    private String recStat;

    public long getMemRecno() {
        return memRecno;
    }

    public void setMemRecno(long memRecno) {
        this.memRecno = memRecno;
    }

    public long getEntRecno() {
        return entRecno;
    }

    public void setEntRecno(long entRecno) {
        this.entRecno = entRecno;
    }

    public String getRecStat() {
        return recStat;
    }

    public void setRecStat(String recStat) {
        this.recStat = recStat;
    }
}
