/*
 * Contract for messages that can turn themselves into a byte array.
 */
package com.mibetix.activeviewerpi;

public interface Encodable {
  public byte[] encode();
}
