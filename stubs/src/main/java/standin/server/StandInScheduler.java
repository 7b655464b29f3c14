/* Plain stand-in for the Paper server, written for this project: its main thread and scheduler. */
package standin.server;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The server's own main thread: 20 ticks a second, running due tasks at each tick and, between
 * ticks, the jobs handed over by {@link #execute} (input lines, start and stop).
 */
final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final StandInServer server;
    private final Thread thread = new Thread(this::loop, "Server thread");
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;
    private volatile long tick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    /** A task that runs once or every period ticks until cancelled. */
    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    void start() {
        thread.start();
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == thread;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // Any zero or negative period becomes 1 here, so the task repeats every tick; Paper also
        // turns 0 into 1, but it runs a task with a negative period only once.
        return schedule(plugin, task, delayTicks, Math.max(1, periodTicks));
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> {
            if (task.plugin == plugin) task.cancel();
        });
    }

    /** Runs the job on the main thread and waits for it; on the main thread itself, right away. */
    void execute(Runnable job) {
        if (isPrimaryThread()) {
            job.run();
            return;
        }
        if (!running) throw new IllegalStateException("the stand-in server has stopped");
        FutureTask<Void> future = new FutureTask<>(job, null);
        jobs.add(future);
        try {
            future.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", exception);
        } catch (ExecutionException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
            if (exception.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(exception.getCause());
        }
    }

    /** Ends the main thread after the job it is running; jobs still waiting are cancelled. */
    void shutdown() {
        running = false;
        if (isPrimaryThread()) return;
        try {
            thread.join();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait <= 0) {
                tick();
                next = Math.max(next + TICK_NANOS, System.nanoTime() - TimeUnit.SECONDS.toNanos(1));
                continue;
            }
            try {
                Runnable job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                if (job != null) job.run();
            } catch (InterruptedException exception) {
                break;
            }
        }
        for (Runnable job; (job = jobs.poll()) != null; ) {
            if (job instanceof Future<?> future) future.cancel(false);
        }
    }

    private void tick() {
        long now = ++tick;
        for (Task task : tasks) {
            if (!task.cancelled && task.due <= now) {
                try {
                    task.body.run();
                } catch (RuntimeException | LinkageError exception) {
                    server.log("Task of " + task.plugin.getName() + " failed", exception);
                }
                if (task.period == 0) task.cancel(); else task.due = now + task.period;
            }
            if (task.cancelled) tasks.remove(task);
        }
    }
}
