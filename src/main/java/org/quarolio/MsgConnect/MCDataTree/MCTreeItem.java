/*
 * Node of a named tree. Each item holds a typed value in MCValueData, a key flag and an ordered
 * list of child items. SetParent keeps FParent and the parent's child list consistent. GetValue
 * finds a direct child by name, and DubFrom recursively copies another item's value and subtree
 * under this one.
 */
package org.quarolio.MsgConnect.MCDataTree;

import java.util.Vector;

public class MCTreeItem{
   /**
    * Children are added and removed through SetParent in this code, so insertion order is
    * attachment order.
    */
   protected  Vector FChildren = new Vector();
   protected boolean FIsKey = false;
   protected MCTreeItem FParent = null;
   protected MCValueData FValueData = new MCValueData();
   protected String FValueName = "";
//methods
   protected MCTreeItem(){
	super();   
   }
   /**
    * Returns the first direct child whose name matches after lower-casing and trimming on both
    * sides, so " Foo" matches "foo". Returns null if nothing matches; a null Name throws
    * NullPointerException.
    */
   protected MCTreeItem GetValue(String Name){
     String n = Name.toLowerCase().trim();
     for(long i=1; i<=FChildren.size(); i++){
 		String p = ((MCTreeItem)FChildren.elementAt((int)i-1)).FValueName;
 		if(p.toLowerCase().trim().equals(n))return(MCTreeItem)FChildren.elementAt((int)i-1);
     }
     return null;
   }
   /**
    * Always copies the key flag, and copies the value only when CopyValue is set. Peer's children
    * are appended after any children already here and always get their values copied. Key children
    * are skipped unless CopySubKeys is set. Returns false for a null Peer or as soon as a child
    * copy fails, leaving any children already added in place.
    */
   protected boolean DubFrom(MCTreeItem Peer, boolean CopySubKeys, boolean CopyValue){
	 boolean r = true;
     if (Peer == null) return false;
     this.FIsKey = Peer.FIsKey;
     if (CopyValue) {
       this.FValueData.ValueType = Peer.FValueData.ValueType;
       // Types 3 and 5 get fresh byte arrays. Types 4 and 8 get a new Vector that shares its
       // elements. Type 7 shares the reference. Any other code changes only ValueType.
       switch (this.FValueData.ValueType) { 
       case 1 : 
         this.FValueData.BoolValue = Peer.FValueData.BoolValue; break;
       case 2 : 
         this.FValueData.IntValue = Peer.FValueData.IntValue; break;
       case 3 : 
         if (Peer.FValueData.StrValue != null) { 
           FValueData.StrValue = new byte[Peer.FValueData.StrValue.length];
           System.arraycopy(Peer.FValueData.StrValue, 0, this.FValueData.StrValue, 0, 
        		   Peer.FValueData.StrValue.length);
         }
         else FValueData.StrValue = null;
         break;
       case 4 : 
         this.FValueData.MStrValue = new Vector(Peer.FValueData.MStrValue); break;
       case 5 : 
         if (Peer.FValueData.DataValue != null) { 
           FValueData.DataValue = new byte[Peer.FValueData.DataValue.length];
           System.arraycopy(Peer.FValueData.DataValue, 0, this.FValueData.DataValue, 0, 
           		Peer.FValueData.DataValue.length);
         }
         else FValueData.DataValue = null;
         break;
       case 6 : 
         this.FValueData.DoubleValue = Peer.FValueData.DoubleValue; break;
       case 7 : 
         this.FValueData.WideStrValue = Peer.FValueData.WideStrValue; break;
       case 8 : 
         this.FValueData.MWideStrValue = new Vector(Peer.FValueData.MWideStrValue); break;
       }
     }  
     for (int i = 1; i <= Peer.FChildren.size(); i = i+1){ 
       MCTreeItem z = (MCTreeItem)Peer.FChildren.get(i-1);
       if (CopySubKeys || !z.FIsKey){
         MCTreeItem x = new MCTreeItem(); 
         // The copy is attached to this item before recursion, so its subtree builds under it in
         // place.
         x.SetParent(this); 
         x.FValueName = z.FValueName; 
         r = (r && x.DubFrom(z, CopySubKeys, true)); 
         if (!r) return r;
       } 
     } 
     return r;
   }
   protected MCTreeItem GetParent(){ 
     return FParent;
   }
   /**
    * Detaches from the old parent first, so an item is never in two child lists. A null Value only
    * detaches, and re-setting the same parent moves the item to the end of the list.
    */
   protected void SetParent(MCTreeItem Value){ 
     if (FParent != null) FParent.FChildren.remove(this); 
     FParent = Value; 
     if (Value != null) FParent.FChildren.add(this); 
   }
   /**
    * Drops the array or Vector payload for types 3, 4, 5 and 8, then marks the value untyped.
    * Scalar fields and children are left as they are.
    */
   public void Invalidate(){
     if (FValueData.ValueType == 4) FValueData.MStrValue = null;
     if (FValueData.ValueType == 8) FValueData.MWideStrValue = null;
     if (FValueData.ValueType == 5) FValueData.DataValue = null;
     if (FValueData.ValueType == 3) FValueData.StrValue = null;
     FValueData.ValueType = 0;
   }
   public boolean IsKey(){
     return this.FIsKey;
   }
   /**
    * Counts direct children only, both keys and plain values.
    */
   public long SubCount(){
     return FChildren.size();
   }
}
