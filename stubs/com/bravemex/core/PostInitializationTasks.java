// Stand-in for the session-monitoring SDK's deferred tasks (see SDK): a task waits until the
// core exists, then runs with the core and the current time.
package com.bravemex.core;

import java.util.ArrayList;
import java.util.List;

public class PostInitializationTasks {
  public interface Task {
    void run(BraveMexCore core, long timestamp);
  }

  private static final List<Task> pending = new ArrayList<>();

  public static void run(Task task) {
    BraveMexCore core;
    synchronized (pending) {
      core = BraveMexCore.maybeGetInstance();
      if (core == null) {
        pending.add(task);
        return;
      }
    }
    task.run(core, System.currentTimeMillis());
  }

  static void start(BraveMexCore core) {
    List<Task> queued;
    synchronized (pending) {
      BraveMexCore.setInstance(core);
      queued = new ArrayList<>(pending);
      pending.clear();
    }
    for (Task task : queued) {
      task.run(core, System.currentTimeMillis());
    }
  }
}
