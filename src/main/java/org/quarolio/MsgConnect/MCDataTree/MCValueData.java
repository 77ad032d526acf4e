package org.quarolio.MsgConnect.MCDataTree;

import java.util.Vector;

/**
 * The value of a tree item. ValueType: 0 none, 1 bool, 2 integer, 3 ansi string, 4 multi ansi
 * string, 5 binary data, 6 double, 7 wide string, 8 multi wide string.
 */
public class MCValueData {
   public byte ValueType = 0;
   public boolean BoolValue = false;
   public int IntValue = 0;
   public byte[] StrValue = null;
   public Vector MStrValue = new Vector();
   public byte[] DataValue = null;
   public double DoubleValue = 0;
   public String WideStrValue = null;
   public Vector MWideStrValue = new Vector();
}
