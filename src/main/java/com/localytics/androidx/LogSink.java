package com.localytics.androidx;

/**
 * Defines the interface for receiving Localytics log messages.
 */
interface LogSink {

  /**
   * Returns the name of the log.
   *
   * @return String name of the log.
   */
  String getName();

  /**
   * Writes a message to the log
   *
   * @param level        The log level
   * @param message      The log message to be written
   * @param includeTrace Whether a stack trace is requested for the message
   */
  void write(int level, String message, boolean includeTrace);

}
