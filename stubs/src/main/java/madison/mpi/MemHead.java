/* Stand-in for the hub engine's member head row. */
package madison.mpi;

public class MemHead extends MemRow {

    private int srcRecno;

    public int getSrcRecno() {
        return srcRecno;
    }

    public void setSrcRecno(int srcRecno) {
        this.srcRecno = srcRecno;
    }
}
