// Stand-in for the RPC framework, which no registry serves: one call, holding its request and
// response objects, finished when its handler says so.
package com.google.net.rpc;

public class RPC {
  private final Object request;
  private final Object response;
  private boolean finished;

  public RPC(Object request, Object response) {
    this.request = request;
    this.response = response;
  }

  public Object internalRequest() {
    return request;
  }

  public Object internalResponse() {
    return response;
  }

  public Callback internalCallback() {
    return () -> finished = true;
  }

  public boolean isFinished() {
    return finished;
  }

  /** Told by the handler when the response is complete. */
  public interface Callback {
    void rpcFinished();
  }
}
