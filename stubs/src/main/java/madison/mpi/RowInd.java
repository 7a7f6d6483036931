/* Stand-in for the hub engine's dictionary row indicators. */
package madison.mpi;

public enum RowInd {
    INSERT,
    UPDATE
}
