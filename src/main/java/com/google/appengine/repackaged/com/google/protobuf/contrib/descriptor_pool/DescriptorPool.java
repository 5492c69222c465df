package com.google.appengine.repackaged.com.google.protobuf.contrib.descriptor_pool;

import com.google.appengine.repackaged.com.google.common.collect.Maps;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.appengine.repackaged.com.google.protobuf.Message;

import java.util.HashMap;

/**
 * An immutable lookup of message types by full name and of files by name; lookups of unknown names
 * return null.
 */
public final class DescriptorPool {

  private final HashMap<String, Descriptors.Descriptor> typeNameToDescriptor;
  private final HashMap<String, Descriptors.FileDescriptor> fileNameToFileDescriptor;

  private DescriptorPool(HashMap<String, Descriptors.Descriptor> typeNameToDescriptor,
      HashMap<String, Descriptors.FileDescriptor> fileNameToFileDescriptor) {
    // The maps are copied, so Builder calls after build() do not change a pool that was already
    // built.
    this.typeNameToDescriptor = Maps.newHashMap(typeNameToDescriptor);
    this.fileNameToFileDescriptor = Maps.newHashMap(fileNameToFileDescriptor);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Descriptors.Descriptor getDescriptorForTypeName(String typeName) {
    return typeNameToDescriptor.get(typeName);
  }

  public Descriptors.FileDescriptor getFileDescriptorForFileName(String fileName) {
    return fileNameToFileDescriptor.get(fileName);
  }

  public static final class Builder {
    private final HashMap<String, Descriptors.Descriptor> typeNameToDescriptor =
        Maps.newHashMap();
    private final HashMap<String, Descriptors.FileDescriptor> fileNameToFileDescriptor =
        Maps.newHashMap();

    private Builder() {
    }

    /**
     * Adds to the {@link DescriptorPool} all descriptors contained in the
     * file that declares the given {@code message}, along with those of its
     * dependencies, recursively.
     */
    public Builder populateFromMessageType(Message message) {
      Descriptors.Descriptor desc = message.getDescriptorForType();
      addFile(desc.getFile());
      return this;
    }

    /**
     * Adds all descriptors to the {@link DescriptorPool} that are contained in
     * the given {@code file}, along with the descriptors for all dependencies
     * declared in this file, as well as all dependencies of those recursively.
     *
     * <p>Note that this method can pick up unintended declarations from those
     * dependencies if the declaring file only uses some of the declarations in
     * the dependencies (as opposed to using the entire file). That can lead
     * to conflicting names in the {@link DescriptorPool}.
     */
    public Builder populateFromFileDescriptor(Descriptors.FileDescriptor file) {
      addFile(file);
      return this;
    }

    public DescriptorPool build() {
      return new DescriptorPool(typeNameToDescriptor, fileNameToFileDescriptor);
    }

    /** Adds {@code file} and all imported dependencies to
     * {@link #fileNameToFileDescriptor} and {@link #typeNameToDescriptor}.
     * If {@code file} is already present in {@link #fileNameToFileDescriptor}
     * we return immediately. Otherwise, we add all dependencies to
     * {@link #fileNameToFileDescriptor} and {@link #typeNameToDescriptor}. All
     * message types declared in {@code file} are also recursively added to
     * {@link #typeNameToDescriptor}. */
    private void addFile(Descriptors.FileDescriptor file) {
      // The file is recorded before its dependencies are visited, so a file reached again through
      // a shared import returns at once instead of being walked twice.
      if (fileNameToFileDescriptor.put(file.getName(), file) != null) {
        return;
      }

      // Dependencies are added before this file's own types. Only message types and their nested
      // types are indexed; enums and services are not.
      for (Descriptors.FileDescriptor dependency : file.getDependencies()) {
        addFile(dependency);
      }

      for (Descriptors.Descriptor type : file.getMessageTypes()) {
        addMessageType(type);
      }
    }

    private void addMessageType(Descriptors.Descriptor type) {
      // A type whose full name is already present stops the walk, so its nested types are not
      // revisited. The put still stores the later descriptor under that name.
      if (typeNameToDescriptor.put(type.getFullName(), type) != null) {
        return;
      }

      for (Descriptors.Descriptor nestedType : type.getNestedTypes()) {
        addMessageType(nestedType);
      }
    }
  }
}
