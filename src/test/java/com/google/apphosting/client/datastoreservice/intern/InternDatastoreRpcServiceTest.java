/*
 * Checks how ResponseFutureWrapper turns a failed or unparsable backend reply into the canonical
 * code of the DatastoreRpcException that getResponse throws. Backend ApplicationExceptions map by
 * their datastore_v4 ErrorCode number, while other proxy failures and replies that cannot be
 * parsed end up as INTERNAL.
 */
package com.google.apphosting.client.datastoreservice.intern;

import static org.junit.Assert.assertEquals;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.datastore.DatastoreV4;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class InternDatastoreRpcServiceTest {

  /**
   * Wraps the reply with CommitHandler's spec, so parsing uses the commit response type, and
   * returns the code of the thrown exception. A reply that parses without error fails the test
   * instead.
   */
  private static Codes.Code failureCode(CompletableFuture<byte[]> reply) {
    try {
      new InternDatastoreRpcService.ResponseFutureWrapper<>(CommitHandler.INTERN_RPC_SPEC, reply)
          .getResponse();
    } catch (DatastoreRpcException e) {
      return e.getErrorCode();
    }
    throw new AssertionError("no failure");
  }

  /**
   * Builds the failure as the backend reports it: the ErrorCode's number as the application error
   * and its name as the detail.
   */
  private static Codes.Code codeFor(DatastoreV4.ErrorCode error) {
    return failureCode(CompletableFuture.failedFuture(
        new ApiProxy.ApplicationException(error.getNumber(), error.name())));
  }

  @Test
  public void backendErrorCodesMapToCanonicalCodes() {
    assertEquals(Codes.Code.INVALID_ARGUMENT, codeFor(DatastoreV4.ErrorCode.BAD_REQUEST));
    assertEquals(Codes.Code.ABORTED, codeFor(DatastoreV4.ErrorCode.CONCURRENT_TRANSACTION));
    assertEquals(Codes.Code.FAILED_PRECONDITION, codeFor(DatastoreV4.ErrorCode.NEED_INDEX));
    assertEquals(Codes.Code.DEADLINE_EXCEEDED, codeFor(DatastoreV4.ErrorCode.TIMEOUT));
    assertEquals(Codes.Code.PERMISSION_DENIED, codeFor(DatastoreV4.ErrorCode.PERMISSION_DENIED));
    assertEquals(Codes.Code.UNAVAILABLE, codeFor(DatastoreV4.ErrorCode.CAPABILITY_DISABLED));
    assertEquals(Codes.Code.INTERNAL, codeFor(DatastoreV4.ErrorCode.INTERNAL_ERROR));
    // Two distinct backend codes, INTERNAL_ERROR and BIGTABLE_ERROR, both collapse onto INTERNAL.
    assertEquals(Codes.Code.INTERNAL, codeFor(DatastoreV4.ErrorCode.BIGTABLE_ERROR));
  }

  @Test
  public void otherFailuresAndUnparsableRepliesAreInternal() {
    // A plain ApiProxyException carries no application error number to map from.
    assertEquals(Codes.Code.INTERNAL, failureCode(
        CompletableFuture.failedFuture(new ApiProxy.ApiProxyException("call not found"))));
    // Here the future completes normally, but its bytes do not parse as a commit response, and
    // that too must surface as INTERNAL.
    assertEquals(Codes.Code.INTERNAL,
        failureCode(CompletableFuture.completedFuture(new byte[] {(byte) 0xff})));
  }
}
