/* Stand-in for the hub engine's interaction error codes. */
package madison.mpi;

public enum ErrCode {
    /** No record matched the request. */
    ENOREC,
    /** Database error. */
    EODBC,
    /** Invalid request (unknown segment code, unsupported row). */
    EINVAL
}
