// Stand-in for the host platform's OAuth API: who signed the request and whether it is an admin.
package com.google.appengine.api.oauth;

import com.google.appengine.api.users.User;

public interface OAuthService {
  User getCurrentUser(String scope) throws OAuthRequestException;

  boolean isUserAdmin(String scope) throws OAuthRequestException;
}
