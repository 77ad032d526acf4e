package org.quarolio.MsgConnect;

/**
 * Mutable box for one int, so a callee can set the value its caller reads back.
 */
public class IntegerHolder {

  public int i = 0;

  public int getI() {
    return i;
  }

  public void setI(int i) {
    this.i = i;
  }
}
