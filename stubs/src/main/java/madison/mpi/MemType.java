/* Stand-in for the hub engine's member type metadata. */
package madison.mpi;

public class MemType {

    private final String memType;
    private final int memTypeno;

    public MemType(String memType, int memTypeno) {
        this.memType = memType;
        this.memTypeno = memTypeno;
    }

    public String getMemType() {
        return memType;
    }

    public int getMemTypeno() {
        return memTypeno;
    }
}
