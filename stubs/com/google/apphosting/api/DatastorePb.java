// Stand-in for the datastore_v3 protocol library, which no registry serves: the AllocateIds
// request and response, built with setters and sent in their own wire form.
package com.google.apphosting.api;

import com.google.appengine.repackaged.com.google.protobuf.AbstractParser;
import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.CodedInputStream;
import com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistryLite;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.storage.onestore.v3.OnestoreEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public final class DatastorePb {
  private DatastorePb() {}

  /** Asks for {@code size} ids (2) in the range that the model key (1) names. */
  public static final class AllocateIdsRequest extends Message {
    private OnestoreEntity.Reference modelKey;
    private long size;

    public void setModelKey(OnestoreEntity.Reference modelKey) {
      this.modelKey = modelKey;
    }

    public void setSize(long size) {
      this.size = size;
    }

    @Override
    void write(CodedOutputStream out) throws IOException {
      if (modelKey != null) {
        out.writeBytes(1, modelKey.toByteString());
      }
      out.writeInt64(2, size);
    }
  }

  /** The allocated ids, from start (1) to end (2), both included. */
  public static final class AllocateIdsResponse extends Message {
    public static final Parser<AllocateIdsResponse> PARSER =
        new AbstractParser<AllocateIdsResponse>() {
          @Override
          public AllocateIdsResponse parsePartialFrom(
              CodedInputStream in, ExtensionRegistryLite registry)
              throws InvalidProtocolBufferException {
            AllocateIdsResponse response = new AllocateIdsResponse();
            try {
              for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                if (tag == 1 << 3) {
                  response.start = in.readInt64();
                } else if (tag == 2 << 3) {
                  response.end = in.readInt64();
                } else {
                  in.skipField(tag);
                }
              }
            } catch (IOException e) {
              throw new InvalidProtocolBufferException(e);
            }
            return response;
          }
        };

    private long start;
    private long end;

    public long getStart() {
      return start;
    }

    public long getEnd() {
      return end;
    }

    public AllocateIdsResponse setRange(long start, long end) {
      this.start = start;
      this.end = end;
      return this;
    }

    @Override
    void write(CodedOutputStream out) throws IOException {
      out.writeInt64(1, start);
      out.writeInt64(2, end);
    }
  }

  /** A message that writes its own fields; these are not built with builders. */
  abstract static class Message implements MessageLite {
    abstract void write(CodedOutputStream out) throws IOException;

    @Override
    public void writeTo(CodedOutputStream out) throws IOException {
      write(out);
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
      CodedOutputStream out = CodedOutputStream.newInstance(output);
      write(out);
      out.flush();
    }

    @Override
    public ByteString toByteString() {
      ByteString.Output bytes = ByteString.newOutput();
      try {
        writeTo(bytes);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      return bytes.toByteString();
    }

    @Override
    public byte[] toByteArray() {
      return toByteString().toByteArray();
    }

    @Override
    public int getSerializedSize() {
      return toByteString().size();
    }

    @Override
    public boolean isInitialized() {
      return true;
    }

    /**
     * Unlike protobuf's MessageLite, which writes the message's size as a varint and then the
     * message, this stub throws UnsupportedOperationException.
     */
    @Override
    public void writeDelimitedTo(OutputStream output) {
      throw new UnsupportedOperationException();
    }

    /**
     * Protobuf messages return their parser here; this stub throws instead, so callers must use
     * AllocateIdsResponse.PARSER directly, and the request has no parser.
     */
    @Override
    public Parser<? extends MessageLite> getParserForType() {
      throw new UnsupportedOperationException();
    }

    /**
     * Builders are not offered in this stub: this, toBuilder and getDefaultInstanceForType throw
     * where protobuf messages return a builder or default instance.
     */
    @Override
    public MessageLite.Builder newBuilderForType() {
      throw new UnsupportedOperationException();
    }

    @Override
    public MessageLite.Builder toBuilder() {
      throw new UnsupportedOperationException();
    }

    @Override
    public MessageLite getDefaultInstanceForType() {
      throw new UnsupportedOperationException();
    }
  }
}
