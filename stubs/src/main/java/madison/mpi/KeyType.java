/* Stand-in for the hub engine's member get key types. */
package madison.mpi;

public enum KeyType {
    MEMRECNO,
    ENTRECNO
}
