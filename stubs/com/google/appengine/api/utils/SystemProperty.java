// Stand-in for the host platform's system properties: the environment comes from the system
// property app.environment, Production or Development (default Production).
package com.google.appengine.api.utils;

public final class SystemProperty {
  public static final Environment environment = new Environment();

  private SystemProperty() {}

  /** The environment the service runs in. */
  public static final class Environment {
    public enum Value { Production, Development }

    public Value value() {
      return Value.valueOf(System.getProperty("app.environment", "Production"));
    }
  }
}
