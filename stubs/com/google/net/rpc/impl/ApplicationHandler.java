// Stand-in for the RPC framework, which no registry serves: what serves one method's calls.
package com.google.net.rpc.impl;

import com.google.net.rpc.RPC;

public interface ApplicationHandler {
  void handleRequest(RPC rpc);
}
