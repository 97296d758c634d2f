// Stand-in for the PermissionsDispatcher library (not served here): a pending request that a
// rationale either lets go on to the system prompt or cancels.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
