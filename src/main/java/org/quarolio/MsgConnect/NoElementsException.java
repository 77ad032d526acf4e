package org.quarolio.MsgConnect;

/**
 * NoElementsException - used to indicate
 * 		that the get operation on an empty
 * 		vector, was about to be performed.
 * 
 *
 */
public class NoElementsException extends Exception {

  /**
   * Fixed message. The constructor accepts no detail.
   */
  private static final String errMsg = "There are no elements in vector.";
  
  public NoElementsException() {
    super(errMsg);
  }
}
