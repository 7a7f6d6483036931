/* Stand-in for the hub engine's cluster configuration row (table clustercfg). */
package madison.mpi;

public class ClusterCfg {

    /** Segment recno of the clustercfg segment. */
    private static final int SEG_RECNO = 61;

    private int nodeRecno;
    private String nodeName;
    private int nodeType;
    private long nodeRole;
    private String recStat;
    private long caudRecno;
    private long maudRecno;

    public int getNodeRecno() {
        return nodeRecno;
    }

    public void setNodeRecno(int nodeRecno) {
        this.nodeRecno = nodeRecno;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public long getNodeRole() {
        return nodeRole;
    }

    public void setNodeRole(long nodeRole) {
        this.nodeRole = nodeRole;
    }

    public String getRecStat() {
        return recStat;
    }

    public void setRecStat(String recStat) {
        this.recStat = recStat;
    }

    public long getCaudRecno() {
        return caudRecno;
    }

    public void setCaudRecno(long caudRecno) {
        this.caudRecno = caudRecno;
    }

    public long getMaudRecno() {
        return maudRecno;
    }

    public void setMaudRecno(long maudRecno) {
        this.maudRecno = maudRecno;
    }

    public SegDef getSegDef() {
        return new SegDef(SEG_RECNO);
    }
}
