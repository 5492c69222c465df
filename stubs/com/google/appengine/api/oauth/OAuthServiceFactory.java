// Stand-in for the host platform's OAuth API, whose sign-in is not rebuilt: the signed-in caller
// is the system property app.user.email (default service@example.com; empty for none) and
// app.user.admin (default false) says whether it is an admin. The scope is not checked.
package com.google.appengine.api.oauth;

import com.google.appengine.api.users.User;

public final class OAuthServiceFactory {
  private OAuthServiceFactory() {}

  public static OAuthService getOAuthService() {
    return new OAuthService() {
      @Override
      public User getCurrentUser(String scope) throws OAuthRequestException {
        String email = System.getProperty("app.user.email", "service@example.com");
        if (email.isEmpty()) {
          throw new OAuthRequestException("no signed-in caller");
        }
        return new User(email);
      }

      @Override
      public boolean isUserAdmin(String scope) throws OAuthRequestException {
        getCurrentUser(scope);
        return Boolean.getBoolean("app.user.admin");
      }
    };
  }
}
