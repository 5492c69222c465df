// Stand-in for the canonical error code library, which no registry serves: the codes this
// service reports.
package com.google.appengine.repackaged.com.google.net.util.error;

public final class Codes {
  private Codes() {}

  /** The canonical error codes that the service's handlers and error replies use. */
  public enum Code {
    INVALID_ARGUMENT,
    DEADLINE_EXCEEDED,
    PERMISSION_DENIED,
    RESOURCE_EXHAUSTED,
    FAILED_PRECONDITION,
    ABORTED,
    INTERNAL,
    UNAVAILABLE
  }
}
