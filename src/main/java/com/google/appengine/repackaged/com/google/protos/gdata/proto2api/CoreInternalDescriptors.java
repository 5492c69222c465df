/*
 * Builds a protobuf FileDescriptor once, during class initialization, from serialized descriptor
 * data held as string chunks, and publishes it in a static field. The static block passes the
 * chunks, this class, and a dependency's descriptor class name and file name to the protobuf
 * runtime. The runtime resolves the dependency, builds the descriptor, then calls the assigner
 * callback, which stores the result.
 */
package com.google.appengine.repackaged.com.google.protos.gdata.proto2api;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;

public class CoreInternalDescriptors {
  /**
   * Set only by the assigner below, inside the static initializer, so any read of it first
   * triggers class initialization and sees the built descriptor.
   */
  public static Descriptors.FileDescriptor descriptor;
  static {
    // The runtime joins these literals in order into one serialized descriptor, so their order
    // must stay as is; splitting keeps each constant under the class-file limit on string length.
    String[] descriptorData = {
      "\n\033gdata/rosy/proto/core.proto\022\005gdata\032)net" +
      "/proto2/bridge/proto/message_set.proto\"\330" +
      "\002\n\006Errors\022\022\n\nrequest_id\030\002 \001(\t\022 \n\005error\030" +
      "\003 \003(\0132\021.gdata.ErrorProto\022)\n\004code\030\001 \001(\0162\027" +
      ".gdata.Errors.ErrorCodeB\002\030\001\"\240\001\n\tErrorCod" +
      "e\022\020\n\013BAD_REQUEST\020\220\003\022\016\n\tFORBIDDEN\020\223\003\022\016\n\tN" +
      "OT_FOUND\020\224\003\022\r\n\010CONFLICT\020\231\003\022\t\n\004GONE\020\232\003\022\030" +
      "\n\023PRECONDITION_FAILED\020\234\003\022\023\n\016INTERNAL_ERR" +
      "OR\020\364\003\022\030\n\023SERVICE_UNAVAILABLE\020\367\0032J\n\025messag" +
      "e_set_extension\022\031.proto2.bridge.MessageS",
      "et\030\270\222\366\025 \001(\0132\r.gdata.Errors\"\344\001\n\nErrorProto" +
      "\022\016\n\006domain\030\001 \001(\t\022\014\n\004code\030\002 \001(\t\022\020\n\010argumen" +
      "t\030\003 \003(\t\022;\n\rlocation_type\030\004 \001(\0162\036.gdata.Er" +
      "rorProto.LocationType:\004PATH\022\020\n\010location\030" +
      "\005 \001(\t\022\022\n\ndebug_info\030\006 \001(\t\022\036\n\026external_er" +
      "ror_message\030\007 \001(\t\"#\n\014LocationType\022\010\n\004PAT" +
      "H\020\001\022\t\n\005OTHER\020\003\"a\n\010Response\"U\n\014ResponseCod" +
      "e\022\006\n\002OK\020\001\022\013\n\007CREATED\020\002\022\t\n\005EMPTY\020\003\022\t\n\005MULT" +
      "I\020\004\022\014\n\010ACCEPTED\020\005\022\014\n\010CONFLICT\020\006\"H\n\rPageS" +
      "election\022\023\n\013max_results\030\001 \001(\r\022\023\n\013st",
      "art_index\030\002 \001(\r\022\r\n\005token\030\003 \001(\t\"O\n\010PageInf" +
      "o\022\025\n\rtotal_results\030\001 \001(\005\022\027\n\017result_per_p" +
      "age\030\002 \001(\005\022\023\n\013start_index\030\003 \001(\005\"E\n\021Indexe" +
      "dPagination\022\025\n\rhas_next_page\030\002 \001(\010\022\031\n\021ha" +
      "s_previous_page\030\003 \001(\010\"G\n\017TokenPagination" +
      "\022\027\n\017next_page_token\030\002 \001(\t\022\033\n\023previous_pag" +
      "e_token\030\003 \001(\t\"\211\001\n\tCondition\0226\n\004type\030\001 \001(" +
      "\0162\036.gdata.Condition.ConditionType:\010IF_MAT" +
      "CH\022\023\n\013fingerprint\030\002 \003(\f\"/\n\rConditionType" +
      "\022\014\n\010IF_MATCH\020\000\022\020\n\014UNLESS_MATCH\020\001\"8\n\tF",
      "ieldMask\022\n\n\002id\030\001 \001(\005\022\037\n\005field\030\002 \003(\0132\020.gdata." +
      "FieldMask\"\021\n\017DescribeRequest\"/\n\020Describe" +
      "Response\022\033\n\023resource_collection\030\001 \001(\f2T\n" +
      "\025IntrospectableService\022;\n\010Describe\022\026.gdat" +
      "a.DescribeRequest\032\027.gdata.DescribeRespon" +
      "seB\017\020\002 \001(\001\200\001\001\210\001\001\220\001\001"
    };
   // The runtime builds the descriptor first and then hands it here, so the field is assigned only
   // after the build has succeeded.
   Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
            descriptor = root;
            // Returning null tells the runtime there is no extension registry to reparse the
            // descriptor's options with.
            return null;
          }
        };
    // The two dependency arrays are matched by index: the class name is where the runtime looks
    // for the built descriptor of the file named at the same position.
    Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
        CoreInternalDescriptors.class,
        new String[] { "com.google.protos.proto2.bridge.MessageSetProtosInternalDescriptors" },
        new String[] { "net/proto2/bridge/proto/message_set.proto" },
        assigner);
  }
}
