package org.quarolio.MsgConnect.MCBase;

import java.util.Vector;

public class MCRouter extends MCBaseRouter {
  /**
   * Each entry is stored as an "address=routeTo" string, in the order the rules were added.
   */
  protected Vector fRoutingTable = new Vector();


  /**
   * The key is the text before the first '='; null is returned if there is none.
   */
  protected String getKey(int i)
  {
    String value = (String) fRoutingTable.get(i);
    int j = value.indexOf('=');
    if(j == -1){
      return null;
    }
    return value.substring(0, j);
  }

  protected String getByIndex(int i)
  {
    String value = (String) fRoutingTable.get(i);
    int j = value.indexOf('=');
    if(j == -1){
      return null;
    }
    return value.substring(j+1);
  }

  /**
   * Keys are compared case-insensitively.
   */
  protected int indexOfKey(String aKey)
  {
    String sKey = aKey.toLowerCase();
    for(int i=0; i<fRoutingTable.size(); i++){
      String value = (String) fRoutingTable.get(i);
      int j = value.indexOf('=');
      if(j == -1){
        continue;
      }
      String key = value.substring(0, j).toLowerCase();
      if(key.equals(sKey)){
        return i;
      }
    }
    return -1;
  }

/**
 * Given an address in the format <transport part>:<address part>,
 * returns what address route to.
 * @return String
 * @param Address java.lang.String
 */
public synchronized String TranslateAddress(String Address) {
    String result = "";

    // Listeners get the first chance. If one clears useDefaultRoutingTable, its routeTo is
    // returned and the table is skipped.
    MCTranslateAddressEvent e = new MCTranslateAddressEvent(this, Address);
    e.setUseDefaultRoutingTable(true);
    fireTranslateAddress(e);

    if(!e.getUseDefaultRoutingTable()) return e.getRouteTo();

    String FTransportPart = "";
    String FAddressPart = "";
    // The address is split at the first ':' and both parts are lowercased. For example,
    // "TCP:Host1" gives "tcp" and "host1". An address without ':' yields "".
    int j = Address.indexOf(":");
    if (j < 0) return result;
    FTransportPart = Address.substring(0, j).toLowerCase();
    FAddressPart = Address.substring(j+1,Address.length()).toLowerCase();

    // An empty transport part or address part yields "".
    if (FTransportPart.length() <= 0 || FAddressPart.length() <= 0 ) return result;
    // The first matching rule in table order wins. An address part of "*" matches any address for
    // that transport. A rule whose address has no ':' matches nothing.
    for(int i=0; i<fRoutingTable.size(); i++){
      String ad = getKey(i);
      j = ad.indexOf(":");
      if (j < 0) continue;
      String tp = ad.substring(0, j).toLowerCase();
      String ap = ad.substring(j+1, ad.length()).toLowerCase();
      if( (FTransportPart.equals(tp)) &&
          ((ap.equals("*")) || (FAddressPart.equals(ap))) ) {
        result = getByIndex(i);
        break;
      }
    }
    return result;
}
/**
 * Define rules for transforming addresses in the format of
 * <transport part>:<address part>
 * @param Address java.lang.String
 * @param RouteTo java.lang.String
 */
public synchronized void SetRoutingRule(String Address, String RouteTo)
{
  // An existing rule for the same address, matched case-insensitively, is removed first. An empty
  // RouteTo then only deletes it. A replaced rule moves to the end of the table.
  int i = indexOfKey(Address);
  if (i != -1) {
    fRoutingTable.remove(i);
    if(RouteTo.length() == 0) return;
  }

  String Value = Address+"="+RouteTo;
  fRoutingTable.add(Value);
}

public synchronized void ClearRoutingRules() {
  fRoutingTable.clear();
}
}
