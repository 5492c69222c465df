// Stand-in for the RPC bridge's base classes, which no registry serves: serves a protobuf
// service's methods to the RPC framework, request and response bytes in the protobuf wire format.
package com.google.appengine.repackaged.com.google.protobuf.bridge;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.Message;
import com.google.net.rpc.RPC;
import com.google.net.rpc.impl.ApplicationHandler;

public abstract class AbstractStubbyService {
  private final ExtensionRegistry registry;

  /** The name is the one the framework exports the service under; calls here name only methods. */
  AbstractStubbyService(String name, ExtensionRegistry registry) {
    this.registry = registry;
  }

  /** Parses the request for the named method, serves it and returns the response bytes. */
  public byte[] call(String methodName, byte[] request) throws InvalidProtocolBufferException {
    Descriptors.MethodDescriptor method = getDescriptorForType().findMethodByName(methodName);
    Message query = getRequestPrototype(method).getParserForType().parseFrom(request, registry);
    DowngradedMessage response = new DowngradedMessage(null);
    RPC rpc = new RPC(new DowngradedMessage(query), response);
    newApplicationHandler(method, registry).handleRequest(rpc);
    if (!rpc.isFinished()) {
      throw new IllegalStateException(methodName + " did not finish");
    }
    return response.getProto2Message().toByteArray();
  }

  abstract Descriptors.ServiceDescriptor getDescriptorForType();

  abstract Message getRequestPrototype(Descriptors.MethodDescriptor methodDescriptor);

  abstract Message getResponsePrototype(Descriptors.MethodDescriptor methodDescriptor);

  abstract ApplicationHandler newApplicationHandler(
      Descriptors.MethodDescriptor methodDescriptor, ExtensionRegistry registry);
}
