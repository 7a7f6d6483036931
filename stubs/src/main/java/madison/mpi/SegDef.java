/* Stand-in for the hub engine's segment definition. */
package madison.mpi;

public class SegDef {

    private final int segRecno;

    public SegDef(int segRecno) {
        this.segRecno = segRecno;
    }

    public int getSegRecno() {
        return segRecno;
    }
}
