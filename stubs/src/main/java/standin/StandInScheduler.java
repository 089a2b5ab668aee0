// Stand-in for the Minecraft server's scheduler (Bukkit's BukkitScheduler): runs plug-in tasks on the server thread,
// one round a tick; delays and periods are in ticks.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final StandInServer server;
    private long currentTick;
    private int nextId = 1;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long nextRun;

        Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = currentTick + Math.max(0, delay);
        }

        @Override
        public void cancel() {
            synchronized (tasks) {
                tasks.remove(this);
            }
        }
    }

    /**
     * No check is made that the plug-in is enabled, unlike CraftBukkit's scheduler, which throws
     * IllegalPluginAccessException when a disabled plug-in schedules a task.
     */
    private Task add(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, delay, period);
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    /** Advances the server by one tick and runs every task that is due. */
    public void tick() {
        currentTick++;
        List<Task> due;
        synchronized (tasks) {
            due = new ArrayList<>(tasks);
        }
        for (Task task : due) {
            synchronized (tasks) {
                if (!tasks.contains(task) || task.nextRun > currentTick) {
                    continue;
                }
                if (task.period > 0) {
                    task.nextRun += task.period;
                } else {
                    tasks.remove(task);
                }
            }
            try {
                task.runnable.run();
            } catch (Throwable e) {
                server.console("[WARNING] Task #" + task.id + " for " + task.plugin.getDescription().getName() + " generated an exception: " + e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1).id;
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 becomes 1 here, so a negative period repeats every tick; CraftBukkit
        // turns only 0 into 1 and runs a task with a negative period just once.
        return add(plugin, task, delay, Math.max(1, period)).id;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.removeIf(task -> task.plugin == plugin);
        }
    }
}
