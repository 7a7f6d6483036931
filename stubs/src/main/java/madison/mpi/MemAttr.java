/* Stand-in for the hub engine's member attribute rows: one generic row with the attribute code and its value. */
package madison.mpi;

public class MemAttr extends MemRow {

    private final String segCode;
    private final String attrCode;
    private final String value;

    public MemAttr(String segCode, String attrCode, String value) {
        this.segCode = segCode;
        this.attrCode = attrCode;
        this.value = value;
    }

    public String getSegCode() {
        return segCode;
    }

    public String getAttrCode() {
        return attrCode;
    }

    public String getValue() {
        return value;
    }
}
