// Stand-in for the host platform's OAuth API: thrown when the request has no signed-in caller.
package com.google.appengine.api.oauth;

public class OAuthRequestException extends Exception {
  public OAuthRequestException(String message) {
    super(message);
  }
}
