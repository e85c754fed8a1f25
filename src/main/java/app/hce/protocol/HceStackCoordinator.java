package app.hce.protocol;

import android.util.Pair;

import com.saltosystems.justinmobile.sdk.hce.HceSdkConfig;

import errors.BleErrorStatus;
import keys.Key;
import result.StatusCodeMapper;

/**
 * Coordinador del stack HCE: provee keys y entrega el resultado de la apertura
 */
public class HceStackCoordinator implements KeyProvider, KeyProvider2 {
    /**
     * Besides its name, this value is the code passed to BleErrorStatus in deliverResult when
     * audit data is empty or its version maps to no known code.
     */
    private int maxResponseLength = 400;
    private Key selectedKey;
    private String keyId; // Key id de la llave que se quiere abrir
    private String keyName; // Key name de la llave que se quiere abrir

    private Logger logger = LoggerFactory.getLogger(HceStackCoordinator.class);
    private ProtocolStack stack;

    /**
     * With STACK_UNKNOWN the stack stays null, so every later processStackData call throws
     * ConnectionException.
     */
    public HceStackCoordinator(StackVersionDetector.StackVersion stackVersion) {
        logger.logInfo("Initializing HceStackCoordinator layer");
        switch (stackVersion) {
            case STACK_0100:
                this.stack = new ProtocolStack(this, this);
                if (HceSdkConfig.getKeyRetriever() == null)
                    throw new ConnectionException("Cannot retrieve Key: No KeyRetriever defined");
                break;
            case STACK_UNKNOWN:
                logger.logError("HceStackCoordinator error: Unknown stack version");
                break;
        }
        logger.logInfo("HceStackCoordinator layer initialized");
    }

    /**
     * After release, processStackData throws until a new coordinator is built; no path here sets
     * the stack again.
     */
    public void release() {
        this.stack = null;
    }

    public void setMaxResponseLength(int maxResponseLength) {
        this.maxResponseLength = maxResponseLength;
    }

    /**
     * Envía el comando al Stack y devuelve su respuesta
     *
     * @param input comando que debe tratar el Stack
     * @return Respuesta del Stack (tal cual)
     */
    public byte[] processStackData(byte[] input) {
        // The ConnectionException thrown here is caught by IsoDepProtocolLayer, which answers 6F
        // 00 and resets its state.
        byte[] result;
        if (this.stack != null) {
            result = this.stack.exchange(input);
        } else {
            throw new ConnectionException("HceStackCoordinator error: NO stack initialized");
        }
        return result;
    }

    /**
     * Procesar el resultado del stack (o error) del Servicio
     */
    public void completeSession() {
        deliverResult();
    }

    /**
     * Each missing precondition (key, empty-entry response, callback, keyName) only logs and
     * returns, so no callback is ever invoked. Accepted or rejected audits go to onAuditResult;
     * everything else goes to onError.
     */
    private void deliverResult() {
        BleErrorStatus status;
        if (selectedKey == null) {
            // Nunca se obtuvo una llave; no generar nada
            logger.logInfo("HceStackCoordinator error: Process completed prior to obtaining a key");
            return;
        } else if (!selectedKey.contains(new ApduData(ApduData.EMPTY))) {
            logger.logError("HceStackCoordinator error: Key doesn't contain no result nor audit data!");
            return;
        }

        final ResultCallback callback = HceSdkConfig.getResultCallback();
        if (callback == null) {
            logger.logError("HceStackCoordinator error: No user callback defined!");
            return;
        }
        if (this.keyName == null) {
            logger.logError("HceStackCoordinator error: Opening failed prior to selecting a key!");
            return;
        }
        KeyResponse keyResponse = selectedKey.getResponse(new ApduData(ApduData.EMPTY));
        // La llave abierta no es la asociada
        if (!keyId.equalsIgnoreCase(selectedKey.getKeyId()))
            if (callback instanceof KeyUsageCallback)
                ((KeyUsageCallback) callback).onOtherKeyUsed(selectedKey, keyName);

        // A null or empty value skips parsing and reports maxResponseLength as the error code.
        if (keyResponse.getData() != null && keyResponse.getData().length > 0) {
            // Only parse the audit data if there is audit data
            AuditTrail auditTrail = new AuditTrail(keyResponse.getData());
            // Obtener el código de resultado
            Byte resultVersion = auditTrail.getVersion();
            StatusCodeMapper.StatusCode statusCode = StatusCodeMapper.fromCode(resultVersion);
            if (statusCode == StatusCodeMapper.StatusCode.ACCEPTED || statusCode == StatusCodeMapper.StatusCode.REJECTED) {
                callback.onAuditResult(auditTrail.getAuditInfo(), keyName);
                return;
            } else {
                // Only versions outside ACCEPTED and REJECTED reach this point.
                switch (resultVersion) {
                    case (byte) 0x01:
                        status = new BleErrorStatus(414);
                        break;
                    case (byte) 0x05:
                        status = new BleErrorStatus(402);
                        break;
                    default:
                        status = new BleErrorStatus(maxResponseLength);
                }
            }
        } else {
            status = new BleErrorStatus(maxResponseLength);
        }
        // notify error callback
        callback.onError(status, keyName);
    }

    // KeyProvider2
    @Override
    public Pair<Key, Boolean> checkKey(String keyId) {
        // The id received here becomes keyName, which deliverResult requires before it reports
        // anything.
        this.keyName = keyId;
        selectedKey = HceSdkConfig.getKeyRetriever().getKey(keyId);
        // The key keeps the audit of its last session; this session reports only the one it writes.
        if (selectedKey.contains(new ApduData(ApduData.EMPTY)))
            selectedKey.getResponse(new ApduData(ApduData.EMPTY)).setData(new byte[0]);
        this.keyId = keyId;
        return new Pair<>(selectedKey, true);
    }

    // KeyProvider
    @Override
    public Key getKey() {
        // Always throws; keys are only obtained through checkKey.
        throw new UnsupportedOperationException("This version only supports rw keys"); // No implementado
    }
}
