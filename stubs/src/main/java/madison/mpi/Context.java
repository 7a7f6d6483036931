/* Stand-in for the hub engine's interaction context: a plain handle passed to interactions. */
package madison.mpi;

public class Context {

    public Context() {
    }
}
