// Stand-in for the host platform's API proxy, whose host program is not rebuilt: the app id is the
// system property app.id (default "example"), and every call goes to the in-memory datastore
// (InMemoryDatastore) in this folder.
package com.google.apphosting.api;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class ApiProxy {
  private static final InMemoryDatastore DATASTORE = new InMemoryDatastore();

  private ApiProxy() {}

  /** What the host knows of the running app. */
  public interface Environment {
    String getAppId();
  }

  public static Environment getCurrentEnvironment() {
    return () -> System.getProperty("app.id", "example");
  }

  /** Hands the request to the service's method; the future holds the reply or the failure. */
  public static Future<byte[]> makeAsyncCall(String packageName, String methodName, byte[] request) {
    FutureTask<byte[]> call =
        new FutureTask<>(() -> DATASTORE.call(packageName, methodName, request));
    call.run();
    return call;
  }

  /** A failure of an API call. */
  public static class ApiProxyException extends RuntimeException {
    public ApiProxyException(String message) {
      super(message);
    }
  }

  /** A failure that the called service reports, with its own error number. */
  public static class ApplicationException extends ApiProxyException {
    private final int applicationError;
    private final String errorDetail;

    public ApplicationException(int applicationError, String errorDetail) {
      super("application error " + applicationError + ": " + errorDetail);
      this.applicationError = applicationError;
      this.errorDetail = errorDetail;
    }

    public int getApplicationError() {
      return applicationError;
    }

    public String getErrorDetail() {
      return errorDetail;
    }
  }
}
