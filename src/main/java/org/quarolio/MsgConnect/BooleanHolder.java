package org.quarolio.MsgConnect;

/**
 * Mutable box for one boolean, so a callee can set the value its caller reads back.
 */
public class BooleanHolder {

  private boolean b = false;

  public boolean getB() {
    return b;
  }

  public void setB(boolean b) {
    this.b = b;
  }
}
