package app.hce.protocol;

import errors.BleErrorStatus;
import model.AuditInfo;

/**
 * Receives the outcome of an HCE session: the audit of an accepted or rejected opening, or an error.
 */
public interface ResultCallback {
    void onAuditResult(AuditInfo auditInfo, String keyName);

    void onError(BleErrorStatus error, String keyName);
}
