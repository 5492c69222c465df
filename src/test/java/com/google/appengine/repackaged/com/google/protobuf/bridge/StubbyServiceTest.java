/*
 * Tests StubbyService, which serves a protobuf Service through byte-array calls, and the
 * constructors of StubbyServiceException. The fake service answers BeginTransaction with a
 * transaction of "group" for cross-group requests and with null otherwise. The first test shows
 * that a null reply comes back as an empty byte array, and that a handler built for the method
 * reports stream type NONE. The second test checks which code, message and cause each constructor
 * keeps.
 */
package com.google.appengine.repackaged.com.google.protobuf.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;
import com.google.appengine.repackaged.com.google.protobuf.Message;
import com.google.appengine.repackaged.com.google.protobuf.RpcCallback;
import com.google.appengine.repackaged.com.google.protobuf.RpcController;
import com.google.appengine.repackaged.com.google.protobuf.Service;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.net.rpc.RpcException;

import java.io.IOException;

import org.junit.Test;

public class StubbyServiceTest {

  /** Serves BeginTransaction: a cross-group request gets "group", any other no result. */
  private static final Service SERVICE = new Service() {
    @Override
    public Descriptors.ServiceDescriptor getDescriptorForType() {
      // The method descriptor used in the first test is found through this service descriptor.
      return DatastoreV4.getDescriptor().findServiceByName("DatastoreV4Service");
    }

    @Override
    public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
        Message request, RpcCallback<Message> done) {
      // The callback runs before callMethod returns, with either a built response or null; the
      // null branch is what the empty-request call exercises.
      done.run(((DatastoreV4.BeginTransactionRequest) request).getCrossGroup()
          ? DatastoreV4.BeginTransactionResponse.newBuilder()
              .setTransaction(ByteString.copyFromUtf8("group")).build()
          : null);
    }

    @Override
    public Message getRequestPrototype(Descriptors.MethodDescriptor method) {
      // The same prototype is given for every method, since the fake only understands
      // BeginTransaction.
      return DatastoreV4.BeginTransactionRequest.getDefaultInstance();
    }

    @Override
    public Message getResponsePrototype(Descriptors.MethodDescriptor method) {
      return DatastoreV4.BeginTransactionResponse.getDefaultInstance();
    }
  };

  @Test
  public void servesTheServiceMethodThroughTheBridge() throws Exception {
    StubbyService stubby = new StubbyService(SERVICE);
    // With cross_group set to true, the fake answers with the transaction "group".
    byte[] reply = stubby.call("BeginTransaction",
        DatastoreV4.BeginTransactionRequest.newBuilder().setCrossGroup(true).build().toByteArray());
    assertEquals("group",
        DatastoreV4.BeginTransactionResponse.parseFrom(reply).getTransaction().toStringUtf8());
    // Empty request bytes give a request with cross_group unset, so the fake answers null and the
    // bridge returns zero bytes.
    assertArrayEquals(new byte[0], stubby.call("BeginTransaction", new byte[0]));

    Descriptors.MethodDescriptor method =
        SERVICE.getDescriptorForType().findMethodByName("BeginTransaction");
    // The handler is built directly with the empty extension registry; for BeginTransaction it
    // reports NONE.
    assertEquals("NONE", new StubbyService.StubbyApplicationHandler(
        method, SERVICE, ExtensionRegistry.getEmptyRegistry()).getStreamType());
  }

  @Test
  public void exceptionCarriesTheRpcExceptionAndItsAppErrorCode() {
    // From a message: the code and the message are kept, and the cause is the wrapped stubby
    // RpcException itself.
    StubbyServiceException fromMessage = new StubbyServiceException(7, "boom");
    assertEquals(7, fromMessage.appErrorCode());
    assertEquals("boom", fromMessage.getMessage());
    assertSame(fromMessage.getStubbyRpcException(), fromMessage.getCause());

    IOException cause = new IOException("io");
    // From a cause: the wrapped RpcException takes code 3 and the cause's message "io", while
    // getCause is the original IOException.
    StubbyServiceException fromCause = new StubbyServiceException(3, cause);
    assertEquals(3, fromCause.getStubbyRpcException().appErrorCode());
    assertEquals("io", fromCause.getStubbyRpcException().getMessage());
    assertSame(cause, fromCause.getCause());

    RpcException rpc = new RpcException(5, "rpc");
    // Wrapping an existing RpcException keeps its application error code.
    assertEquals(5, new StubbyServiceException(rpc).appErrorCode());
  }
}
