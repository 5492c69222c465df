// Stand-in for the host platform's app identity API: the service account is the system property
// app.serviceAccount (default service@example.com).
package com.google.appengine.api.appidentity;

public final class AppIdentityServiceFactory {
  private AppIdentityServiceFactory() {}

  public static AppIdentityService getAppIdentityService() {
    return new AppIdentityService() {
      @Override
      public String getServiceAccountName() {
        return System.getProperty("app.serviceAccount", "service@example.com");
      }

      @Override
      public ParsedAppId parseFullAppId(String fullAppId) {
        return new ParsedAppId(fullAppId);
      }
    };
  }
}
