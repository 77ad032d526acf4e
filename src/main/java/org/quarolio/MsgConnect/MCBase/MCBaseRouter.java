package org.quarolio.MsgConnect.MCBase;

/**
 * Base class for routers. A router translates addresses into the form that is
 * accepted by transports. Listeners may be registered to translate particular
 * addresses.
 */
@SuppressWarnings("serial")
public abstract class MCBaseRouter extends java.beans.Beans implements java.io.Serializable
{
    
    /**
     * Kept in step with the messenger by setMessenger.
     */
    protected MCMessenger fMessenger;

	/**
	 * Copy-on-write: add and remove install a new Vector instead of changing the current one.
	 * fireTranslateAddress can therefore iterate without taking the lock.
	 */
	protected java.util.Vector MCTranslateAddressListeners;

	/**
	 * gets the Messenger, this router is attached to.
	 * @return The MCMessenger instance, this router is attached to (if any).
	 */
    public MCMessenger getMessenger()
    {
        return fMessenger;
    }

	/**
	 * Sets the messenger to attach this router to.
	 * @param messenger The MCMessenger to attach to.
	 */
    public void setMessenger(MCMessenger messenger)
    {
        // Nothing happens when the messenger is unchanged. The old messenger is told to drop its
        // router before the field changes, and the new one is told to take it after.
        if (fMessenger != messenger)
        {
            if (fMessenger != null)
            {
                fMessenger.setRouter(null);
            }
            fMessenger = messenger;
            if (fMessenger != null)
            {
                fMessenger.setRouter(this);
            }
        }
    }

	/**
	 * Translates the address.
	 * @param addr The address to translate.
	 * @return The translated address.
	 */
    public abstract String TranslateAddress( String addr );

	/**
	 * Performs serialization.
	 * @param oos The output stream.
	 * @throws java.io.IOException Thrown in case of write error.
	 */
    private void writeObject(java.io.ObjectOutputStream oos) throws java.io.IOException
    {
        oos.defaultWriteObject();
    }

	/**
	 * Performs de-serialization.
	 * @param ois The input stream.
	 * @throws ClassNotFoundException Thrown if de-serialized class is not found.
	 * @throws java.io.IOException Thrown in case of read error.
	 */
    private void readObject(java.io.ObjectInputStream ois) throws ClassNotFoundException, java.io.IOException
    {
        ois.defaultReadObject();
    }

	/**
	 * Removes a listener for <code>TranslateAddressEvent</code>s.
	 * @param l The listener.
	 * @see #addTranslateAddessListener(MCTranslateAddressListener)
	 *
	 */
	public synchronized void removeTranslateAddressListener(MCTranslateAddressListener l)
	{
		// A null list or an unregistered listener leaves everything as it is.
		if( MCTranslateAddressListeners == null || !MCTranslateAddressListeners.contains(l) ) return;
		java.util.Vector v = (java.util.Vector) MCTranslateAddressListeners.clone();
		v.removeElement(l);
		MCTranslateAddressListeners = v;
	}

	/**
	 * Adds a listener to be fired when an address to be translated. Use this
	 * method to be notified of address translations and to be able to translate
	 * particular exceptional addresses.
	 * @param l The listener.
	 * @see #removeTranslateAddressListener(MCTranslateAddressListener)
	 * @see #fireTranslateAddress(MCTranslateAddressEvent)
	 */
    public synchronized void addTranslateAddessListener(MCTranslateAddressListener l)
    {
        // Duplicates are ignored, and the field is replaced only when a listener is actually
        // added.
        java.util.Vector v = MCTranslateAddressListeners == null
                ? new java.util.Vector(2)
                : (java.util.Vector)MCTranslateAddressListeners.clone();
        if(!v.contains(l))
        {
            v.addElement(l);
            MCTranslateAddressListeners = v;
        }
    }

    /**
     * Iterates through the listeners and calls their translateAddress method
     * until one of them processes the event.
     * @param e The event to fire
     * @return true if some listener has processed it, false otherwise
     */
	protected boolean fireTranslateAddress(MCTranslateAddressEvent e)
	{
		// Listeners are asked in registration order, and the first one returning true stops the
		// loop. With no listeners the result is false.
		boolean res = false;
		if( MCTranslateAddressListeners != null ) {
			// The field is read once, so an add or remove during this pass does not change the
			// list being walked.
			java.util.Vector listeners = MCTranslateAddressListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				res = ((MCTranslateAddressListener) listeners.elementAt(i)).translateAddress(e);
				if( res ) break;
			}
		}
		return res;
	}

}
