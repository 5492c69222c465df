package com.google.appengine.repackaged.com.google.protobuf.bridge;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;
import com.google.appengine.repackaged.com.google.protobuf.Message;
import com.google.appengine.repackaged.com.google.protobuf.RpcCallback;
import com.google.appengine.repackaged.com.google.protobuf.Service;
import com.google.net.rpc.RPC;
import com.google.net.rpc.impl.ApplicationHandler;

/**
 * This class extends {@link AbstractStubbyService} for a
 * {@link com.google.appengine.repackaged.com.google.protobuf.Service} object that was generated using the
 * proto2 code generator.
 *
 */
public class StubbyService extends AbstractStubbyService {

  private final Service service;

  /**
   * Creates a new {@link StubbyService} for a protobuf-generated service. This
   * convenience constructor calls the base class constructor with the name of
   * the service, retrieved from
   * {@code service.getDescriptorForType().getName()}.
   *
   * @param service instance of the protobuf-generated service
   */
  public StubbyService(Service service) {
    // The service name defaults to the descriptor's simple name, and no extensions are recognised
    // because the registry is empty.
    this(service, service.getDescriptorForType().getName(),
        ExtensionRegistry.getEmptyRegistry());
  }

  public StubbyService(Service service, String formalServiceName) {
    this(service, formalServiceName, ExtensionRegistry.getEmptyRegistry());
  }

  public StubbyService(Service service, ExtensionRegistry registry) {
    this(service, service.getDescriptorForType().getName(), registry);
  }

  /**
   * The name and registry go to the base class; this class only keeps the service and delegates
   * descriptors and prototypes to it.
   */
  public StubbyService(
      Service service, String formalServiceName, ExtensionRegistry registry) {
    super(formalServiceName, registry);
    this.service = service;
  }

  @Override
  Descriptors.ServiceDescriptor getDescriptorForType() {
    return service.getDescriptorForType();
  }

  @Override
  Message getRequestPrototype(Descriptors.MethodDescriptor methodDescriptor) {
    return service.getRequestPrototype(methodDescriptor);
  }

  @Override
  Message getResponsePrototype(Descriptors.MethodDescriptor methodDescriptor) {
    return service.getResponsePrototype(methodDescriptor);
  }

  @Override
  ApplicationHandler newApplicationHandler(
        Descriptors.MethodDescriptor methodDescriptor, ExtensionRegistry registry) {
    return new StubbyApplicationHandler(methodDescriptor, service, registry);
  }

  static final class StubbyApplicationHandler
      extends AbstractStubbyApplicationHandler {

    private final Descriptors.MethodDescriptor methodDescriptor;
    private final Service service;

    StubbyApplicationHandler(
        Descriptors.MethodDescriptor methodDescriptor,
        Service service, ExtensionRegistry registry) {
      super(registry);
      this.methodDescriptor = methodDescriptor;
      this.service = service;
    }

    @Override
    void internalHandleRequest(
        final RPC rpc, StubbyRpcController controller) {
      // Both casts assume the RPC carries DowngradedMessage request and response objects; any
      // other type throws ClassCastException here.
      final DowngradedMessage query = (DowngradedMessage) rpc.internalRequest();
      final DowngradedMessage response =
          (DowngradedMessage) rpc.internalResponse();
      RpcCallback<Message> callback = new RpcCallback<Message>() {
        @Override
        public void run(Message result) {
          // A null result is replaced by the response prototype, so the response always receives a
          // message.
          if (result == null) {
            // The RPC didn't fail, but the protobuf return is null
            // (this isn't really supposed to happen).
            // In that case the response prototype is sent instead.
            result = service.getResponsePrototype(methodDescriptor);
          }
          response.setProto2Message(result);
          // Completion is signalled only after the response message is set. It happens only when
          // the service runs this callback, which may be later than callMethod's return.
          rpc.internalCallback().rpcFinished();
        }
      };
      service.callMethod(methodDescriptor, controller,
          query.getProto2Message(), callback);
    }

    @Override
    String getStreamType() {
        return methodDescriptor.isClientStreaming()
            ? (methodDescriptor.isServerStreaming() ? "BIDI" : "CLIENT")
            : (methodDescriptor.isServerStreaming() ? "SERVER" : "NONE");
    }

  }

}
