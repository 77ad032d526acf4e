/*
 * Unchecked exception for an unrecognised data type; the no-argument form uses a fixed message.
 */
package org.quarolio.MsgConnect.MCBase;

public class UnknownDataTypeException extends RuntimeException {
  private final static String errMsg = "Unknown DataType Exception";

  public UnknownDataTypeException() {
    super(errMsg);
  }

  public UnknownDataTypeException(String msg) {
    super(msg);
  }
}
