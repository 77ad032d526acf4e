/*
 * Keeps an ordered list of message handlers tied to an owning queue. setItems appends when the
 * index is at or past the end and replaces otherwise, and assign copies another list's elements
 * and takes over its owner.
 */
package org.quarolio.MsgConnect.MCBase;

import java.util.Enumeration;
import java.util.Vector;

public class MCMessageHandlers extends Vector
{

		private MCQueue queue = null;
			public MCMessageHandlers( org.quarolio.MsgConnect.MCBase.MCQueue fQueue)
		{
			super();
			queue = fQueue;
		}

		public MCMessageHandler getItems( int index)
		{
			return (MCMessageHandler)get(index);
		}


		public void setItems( int index, MCMessageHandler value)
		{
			// With index 3 on a two-element list, the value is appended at position 2, not at 3.
			if(size() <= index)
				add(value);
			else
				set(index,value);
		}

		public MCMessageHandler add() throws InstantiationException,IllegalAccessException
		{
			MCMessageHandler result = new MCMessageHandler();
			add(result);
			return result;
		}

		private MCQueue getOwner()
		{
			return queue;
		}
		private void setOwner(MCQueue value)
		{
			queue = value;
		}

		public void assign(Object source)
		{
			if( source instanceof MCMessageHandlers)
			{
				MCMessageHandlers srcColl = (MCMessageHandlers)source;
				clear();
				for(Enumeration e = srcColl.elements(); e.hasMoreElements();)
				{
					add(e.nextElement());
				}
			}
			setOwner(((MCMessageHandlers)source).getOwner());
		}
  }
