// Stand-in for the Paper server's scheduler, written for QualaviaAntiCheat; not Paper's code.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks fall due at a tick; at that tick a sync task runs on the main thread and an async one is
 * handed to a worker. An async task with no delay goes to a worker at once.
 */
final class Scheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final boolean async;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void run() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable e) {
                errors.accept(e);
            }
        }
    }

    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final List<Task> active = new ArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async Task");
        t.setDaemon(true);
        return t;
    });
    private final Consumer<Throwable> errors;
    private volatile long currentTick;

    Scheduler(Consumer<Throwable> errors) {
        this.errors = errors;
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        Task task = new Task(plugin, body, async, delay, period);
        if (async && delay <= 0 && period <= 0) workers.execute(task::run);
        else added.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, 0); }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    /** One server tick, on the main thread. */
    void tick() {
        currentTick++;
        for (Task t; (t = added.poll()) != null; ) active.add(t);
        for (Iterator<Task> it = active.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (task.cancelled) {
                it.remove();
                continue;
            }
            if (task.due > currentTick) continue;
            // A period of 0 or less runs the task once here; Paper turns a timer period of 0 into
            // 1, so it repeats every tick.
            if (task.period > 0) task.due += task.period;
            else it.remove();
            // Async tasks fall due only when the main thread ticks here; Paper's async scheduler
            // keeps its own clock, so async timers there keep running while the main thread
            // stalls.
            if (task.async) workers.execute(task::run);
            else task.run();
        }
    }

    void cancelTasks(Plugin plugin) {
        for (Task t; (t = added.poll()) != null; ) active.add(t);
        active.forEach(task -> {
            if (task.plugin == plugin) task.cancel();
        });
    }

    /** Lets the async tasks already handed out finish. */
    void shutdown() throws InterruptedException {
        workers.shutdown();
        workers.awaitTermination(10, TimeUnit.SECONDS);
    }
}
