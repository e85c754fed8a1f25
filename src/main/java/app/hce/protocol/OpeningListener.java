/*
 * Receives an opening's outcome: an audit trail, or an error with a retriable flag.
 */
package app.hce.protocol;

import errors.BleErrorStatus;

public interface OpeningListener {
    void onSuccess(AuditTrail audit);
    void onFailure(BleErrorStatus error, boolean retriable);
}
