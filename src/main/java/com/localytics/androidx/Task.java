/*
 * A single unit of work that takes no arguments, returns nothing and is run on demand.
 */
package com.localytics.androidx;

public interface Task {

    void run();
}
