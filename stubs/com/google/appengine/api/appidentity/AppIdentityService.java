// Stand-in for the host platform's app identity API: the app's service account and the parts of
// a full app id.
package com.google.appengine.api.appidentity;

public interface AppIdentityService {
  String getServiceAccountName();

  ParsedAppId parseFullAppId(String fullAppId);

  /** A full app id, such as "s~example" or "example", split into its parts. */
  final class ParsedAppId {
    private final String id;

    public ParsedAppId(String fullAppId) {
      String withoutPartition = fullAppId.substring(fullAppId.lastIndexOf('~') + 1);
      this.id = withoutPartition.substring(withoutPartition.lastIndexOf(':') + 1);
    }

    /** The id alone, without partition or domain. */
    public String getId() {
      return id;
    }
  }
}
