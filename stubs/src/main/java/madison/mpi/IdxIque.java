/* Stand-in for the hub engine's index queue row (table idxique). */
package madison.mpi;

public class IdxIque {

    private long audRecno;
    private long memRecno;
    private int srcRecno;
    private String wrkOwner;

    public long getAudRecno() {
        return audRecno;
    }

    public void setAudRecno(long audRecno) {
        this.audRecno = audRecno;
    }

    public long getMemRecno() {
        return memRecno;
    }

    public void setMemRecno(long memRecno) {
        this.memRecno = memRecno;
    }

    public int getSrcRecno() {
        return srcRecno;
    }

    public void setSrcRecno(int srcRecno) {
        this.srcRecno = srcRecno;
    }

    public String getWrkOwner() {
        return wrkOwner;
    }

    public void setWrkOwner(String wrkOwner) {
        this.wrkOwner = wrkOwner;
    }
}
