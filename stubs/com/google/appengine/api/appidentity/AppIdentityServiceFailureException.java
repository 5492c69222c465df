// Stand-in for the host platform's app identity API: a failure of the identity service.
package com.google.appengine.api.appidentity;

public class AppIdentityServiceFailureException extends RuntimeException {
  public AppIdentityServiceFailureException(String message) {
    super(message);
  }
}
