package app.hce.protocol;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Implements a very simple executor. Tasks run one at a time on the calling thread; a task
 * submitted while another one is running is queued and run by the loop already in progress,
 * newest first.
 */
public class SerialExecutor implements Executor {
    private ArrayList<Runnable> tasks = new ArrayList<>();
    private boolean active = false;

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
        if ( !active ) {
            while( !tasks.isEmpty() ){
                Runnable t = tasks.remove(tasks.size() - 1);
                active = true;
                try {
                    t.run();
                } finally {
                    active = false;
                }
            }
        }
    }
}
