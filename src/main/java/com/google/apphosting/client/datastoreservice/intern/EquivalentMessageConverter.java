package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.base.Converter;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;

/**
 * Converts two functionally equivalent messages into each other by parsing their bytes.
 *
 * <p>WARNING: This function is not safe to use with a mapping where {@code F} and {@code T} are not
 * functionally equivalent.
 */
class EquivalentMessageConverter<F extends MessageLite, T extends MessageLite>
    extends Converter<F, T> {

  /** Creates a converter to map between two messages by parsing their bytes. */
  public static <F extends MessageLite, T extends MessageLite> EquivalentMessageConverter<F, T>
      create(Parser<F> fromParser, Parser<T> toParser) {
    // No check is made that the two parsers accept each other's bytes.
    return new EquivalentMessageConverter<>(fromParser, toParser);
  }

  /**
   * Parses messages using the given parsers, which must each accept the serialization of the other
   * message.
   */
  private EquivalentMessageConverter(Parser<F> fromParser, Parser<T> toParser) {
    this.fromParser = fromParser;
    this.toParser = toParser;
  }

  /**
   * Converts the given message into the other equivalent version by parsing the bytes in the given
   * message and parses them using the parser of the toMessageType.
   */
  @Override
  protected T doForward(F from) {
    try {
      // The message is converted by serializing it and reparsing the bytes. A parse failure means
      // the types were not equivalent, so it is raised as an unchecked IllegalStateException.
      return toParser.parseFrom(from.toByteString());
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalStateException(
          String.format(
              "The %s message could not be parsed with the %s parser.",
              from.getClass(), toParser.getClass()),
          e);
    }
  }

  @Override
  protected F doBackward(T to) {
    try {
      // Same conversion in reverse, parsing with the parser for F.
      return fromParser.parseFrom(to.toByteString());
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalStateException(
          String.format(
              "The %s message could not be parsed with the %s parser.",
              to.getClass(), fromParser.getClass()),
          e);
    }
  }

  /** The parser for messages of type {@code F} and {@code T}, respectively. */
  private final Parser<F> fromParser;

  private final Parser<T> toParser;
}
