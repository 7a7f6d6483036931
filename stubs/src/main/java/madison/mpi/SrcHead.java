/* Stand-in for the hub engine's source metadata. */
package madison.mpi;

public class SrcHead {

    private final int srcRecno;
    private final int memTypeno;

    public SrcHead(int srcRecno, int memTypeno) {
        this.srcRecno = srcRecno;
        this.memTypeno = memTypeno;
    }

    public int getSrcRecno() {
        return srcRecno;
    }

    public int getMemTypeno() {
        return memTypeno;
    }
}
