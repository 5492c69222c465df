// Stand-in for the entity storage library, which no registry serves: the reference that
// AllocateIdsHandler builds to name an id range, with value equality and a wire form.
package com.google.storage.onestore.v3;

import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public final class OnestoreEntity {
  private OnestoreEntity() {}

  /** A dataset, name space and path. Two references are equal when their wire forms are. */
  public static final class Reference {
    private String app = "";
    private String nameSpace = "";
    private final Path path = new Path();

    public void setApp(String app) {
      this.app = app;
    }

    public void setNameSpace(String nameSpace) {
      this.nameSpace = nameSpace;
    }

    public Path getMutablePath() {
      return path;
    }

    /** app (1), name space (2), then each path element as type (3) with id (4) or name (5). */
    public ByteString toByteString() {
      ByteString.Output bytes = ByteString.newOutput();
      CodedOutputStream out = CodedOutputStream.newInstance(bytes);
      try {
        out.writeString(1, app);
        out.writeString(2, nameSpace);
        for (Path.Element element : path.elements) {
          out.writeString(3, element.type);
          if (element.name != null) {
            out.writeString(5, element.name);
          } else {
            out.writeInt64(4, element.id);
          }
        }
        out.flush();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      return bytes.toByteString();
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Reference
          && toByteString().equals(((Reference) other).toByteString());
    }

    @Override
    public int hashCode() {
      return toByteString().hashCode();
    }
  }

  /** The elements of a reference, from the root down. */
  public static final class Path {
    private final List<Element> elements = new ArrayList<>();

    public Element addElement() {
      Element element = new Element();
      elements.add(element);
      return element;
    }

    /** A kind with an id or a name. */
    public static final class Element {
      private String type = "";
      private long id;
      private String name;

      public void setType(String type) {
        this.type = type;
      }

      public void setId(long id) {
        this.id = id;
      }

      public void setName(String name) {
        this.name = name;
      }
    }
  }
}
