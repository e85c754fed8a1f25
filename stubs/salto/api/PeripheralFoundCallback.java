// Stand-in for the lock SDK's API (no public artifact): only what app/hce/protocol calls.
package api;

public interface PeripheralFoundCallback extends SuccessCallback {
    void onPeripheralFound();
}
