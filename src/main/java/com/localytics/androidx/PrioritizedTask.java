/*
 * A task that can be run, ordered against other tasks, tagged with a priority, group and order
 * value, and scheduled.
 */
package com.localytics.androidx;

interface PrioritizedTask extends Runnable, Comparable<PrioritizedTask> {
  public enum Priority {
    NORMAL,
    HIGH;
  }

  public Priority getPriority();

  public CreativeAsset getGroup();

  public int getOrder();

  public void schedule(final Runnable futureHolder);
}
