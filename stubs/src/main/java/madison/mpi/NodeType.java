/* Stand-in for the hub engine's cluster node types. */
package madison.mpi;

public enum NodeType {
    FULL_TEXT_INDEX(1);

    private final int value;

    NodeType(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
}
