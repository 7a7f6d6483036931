/* Stand-in for the hub engine's entity type dictionary row. */
package madison.mpi;

public class EntType extends DicRow {

    private final String entType;
    private final String memType;

    public EntType(String entType, String memType) {
        this.entType = entType;
        this.memType = memType;
    }

    public String getEntType() {
        return entType;
    }

    public String getMemType() {
        return memType;
    }
}
