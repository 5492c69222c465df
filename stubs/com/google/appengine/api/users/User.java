// Stand-in for the host platform's user: a signed-in caller known by its email.
package com.google.appengine.api.users;

public class User {
  private final String email;

  public User(String email) {
    this.email = email;
  }

  public String getEmail() {
    return email;
  }
}
