// Stand-in for the lock SDK's API (no public artifact): only what app/hce/protocol calls.
package api;

public interface PeripheralFoundListener extends FailureListener {
    void onPeripheralFound();
}
