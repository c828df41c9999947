// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/** Tasks run when the server's ticks reach them; a delay below one tick means the next tick. */
public final class BukkitScheduler {
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int nextId = 1;
    private long currentTick;

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(nextId, new Task(task, currentTick + Math.max(1, delay), period));
        return nextId++;
    }

    public int runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return scheduleSyncRepeatingTask(plugin, task, delay, 0);
    }

    public void cancelTask(int id) {
        tasks.remove(id);
    }

    public void tick(long ticks) {
        for (long step = 0; step < ticks; step++) {
            currentTick++;
            for (Map.Entry<Integer, Task> entry : new ArrayList<>(tasks.entrySet())) {
                Task task = entry.getValue();
                if (task.due > currentTick || !tasks.containsKey(entry.getKey())) {
                    continue;
                }
                task.run.run();
                // Paper repeats a period of 0 every tick, whereas here 0 or less runs the task
                // once, which runTaskLater relies on.
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(entry.getKey());
                }
            }
        }
    }

    private static final class Task {
        private final Runnable run;
        private final long period;
        private long due;

        private Task(Runnable run, long due, long period) {
            this.run = run;
            this.due = due;
            this.period = period;
        }
    }
}
