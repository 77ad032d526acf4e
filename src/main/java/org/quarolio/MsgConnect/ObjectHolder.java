/*
 * Wraps one object reference, which may be null, that callers read and replace.
 */
package org.quarolio.MsgConnect;

public class ObjectHolder
{
  private Object cargo = null;

  public ObjectHolder(Object value)
  {
    this.cargo = value;
  }

  public Object getCargo()
  {
    return cargo;
  }

  public void setCargo(Object value)
  {
    cargo = value;
  }

}
