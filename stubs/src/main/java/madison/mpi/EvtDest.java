/* Stand-in for the hub engine's event destination dictionary row. */
package madison.mpi;

public class EvtDest extends DicRow {

    private int evtDestno;
    private String evtDestName;
    private String evtDestDesc;
    private String pubName;
    private String pubArgs;

    public int getEvtDestno() {
        return evtDestno;
    }

    public void setEvtDestno(int evtDestno) {
        this.evtDestno = evtDestno;
    }

    public String getEvtDestName() {
        return evtDestName;
    }

    public void setEvtDestName(String evtDestName) {
        this.evtDestName = evtDestName;
    }

    public String getEvtDestDesc() {
        return evtDestDesc;
    }

    public void setEvtDestDesc(String evtDestDesc) {
        this.evtDestDesc = evtDestDesc;
    }

    public String getPubName() {
        return pubName;
    }

    public void setPubName(String pubName) {
        this.pubName = pubName;
    }

    public String getPubArgs() {
        return pubArgs;
    }

    public void setPubArgs(String pubArgs) {
        this.pubArgs = pubArgs;
    }
}
