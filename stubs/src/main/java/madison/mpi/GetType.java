/* Stand-in for the hub engine's member get types. */
package madison.mpi;

public enum GetType {
    ASMEMBER,
    ASENTITY
}
