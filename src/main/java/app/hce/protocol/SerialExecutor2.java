package app.hce.protocol;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Interno para ordenar la ejecución de los segmentos atómicos de proceso del protocolo
 */

public class SerialExecutor2 implements Executor {
    private Executor delegate;

    /**
     * Commands run one at a time, in submission order, on a single worker thread.
     */
    public SerialExecutor2() {
        this.delegate = Executors.newSingleThreadExecutor();
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(command);
    }
}
