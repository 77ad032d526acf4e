/*
 * Routes messages between local queues and registered transports using two shared lists, each
 * guarded by its own mutex: incomingQueue holds messages delivered here, completeQueue holds
 * finished outgoing ones. Sends go through doSendMessage to the first active transport that
 * accepts them, and sendMessageTimeout waits on a reply event while dispatching incoming work.
 * Incoming messages are read by getMessage or peekMessage, passed to queues by dispatchMessages
 * and finished by messageProcessed. destroy fails pending incoming messages, destroys transports
 * and drops the shared state.
 */
package org.quarolio.MsgConnect.MCBase;

import java.beans.Beans;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.quarolio.MsgConnect.IntegerHolder;
import org.quarolio.MsgConnect.MCEvent;
import org.quarolio.MsgConnect.MCMutex;
import org.quarolio.MsgConnect.MCThreadPool;
import org.quarolio.MsgConnect.MCWaitForMultipleObjects;

public class MCMessenger extends Beans implements Serializable,Cloneable
{
    private static final boolean DEBUG = false;
    public static final long INFINITE = Long.MAX_VALUE;

    private boolean isDestroy = false;
    /**
     * Hash code of the constructing thread; destroy compares against it to decide whether to
     * signal the events.
     */
    private long fThreadID = 0;
	protected Vector fQueues = null;
    private Vector fTransportList = null;
    private MCThreadPool pool = new MCThreadPool();
    /**
     * Waited on together with incomingEvent by getMessage and waitMessage; a wake on it runs
     * dispatchCompleteMessages and then waits again.
     */
    public MCEvent completeEvent = new MCEvent();
    public Vector completeQueue = null;
    public Vector incomingQueue = null;
    public MCMutex completeMCMutex = null;
    public MCMutex incomingMCMutex = null;
    public MCEvent incomingEvent = new MCEvent();
	/**
	 * Limit that sendMessage passes to sendMessageTimeout.
	 */
	private long fMaxTimeout = Long.MAX_VALUE;


    public MCMessenger()
    {
        fQueues = new Vector();
        completeQueue = new Vector();
        incomingQueue = new Vector();
        completeMCMutex = new MCMutex();
        incomingMCMutex = new MCMutex();
        fTransportList = new Vector();
        fThreadID = Thread.currentThread().hashCode();
    }

    public void destroy()
    {
		    // Set first so that finalize does not run destroy a second time.
		    isDestroy = true;
			MCMessageInfo messageInfo;
			// Runs pending completion callbacks before the lists are dropped.
			dispatchCompleteMessages();
			if (incomingQueue != null)
			{
				incomingMCMutex.enter();
					// Each leftover incoming message is marked failed, and send-type ones whose
					// transport is still registered are handed back through the transport's
					// messageProcessed.
					while (incomingQueue.size() > 0)
					{
						messageInfo = (MCMessageInfo)incomingQueue.get(0);
						incomingQueue.remove(0);
						messageInfo.setState(MCMessageInfo.imsFailed);
						if (messageInfo.isSendMsg() && fTransportList.indexOf(messageInfo.getTransport()) != -1)
						{
							try
							{
								messageInfo.getTransport().messageProcessed(messageInfo);
							}
							catch(Exception e)
							{
									e.printStackTrace();
							}
						}
						messageInfo = null;
					}
				incomingMCMutex.leave();

			}

			// Only a thread other than the creator signals the events, which wakes threads blocked
			// in getMessage, waitMessage or sendMessageTimeout.
			if(fThreadID != Thread.currentThread().hashCode())
			{
				completeEvent.signal();
				incomingEvent.signal();
			}
			for(int i=0; i < fTransportList.size(); i++)
			{
				((MCBaseTransport)(fTransportList.elementAt(i))).destroy();
			}
			// After the fields below are nulled, any later call that touches them throws
			// NullPointerException.
			pool.clear();
			completeMCMutex = null;
			incomingMCMutex = null;
			incomingQueue = null;
			incomingEvent = null;
			completeQueue = null;
			completeEvent = null;
			fTransportList = null;
			fQueues = null;
    }

	public
	void finalize() throws Throwable
	{
	  if(!isDestroy)
		  destroy();
	  super.finalize();
	}

    public long getThreadID()
    {
	    return fThreadID;    	
    }
	

	protected
	void addQueue(MCQueue queue)
    {
    	// Adding the same queue twice (by equals) has no effect.
    	if (fQueues.indexOf(queue) == -1)
    		fQueues.add(queue);
    }

    protected
    void removeQueue(MCQueue queue)
    {
	  int i = fQueues.indexOf(queue);
	  if(i != -1)
      	fQueues.remove(i);
    }


	protected
    void addTransport(MCBaseTransport transport)
    {
    	if (fTransportList.indexOf(transport) == -1)
    		fTransportList.add(transport);
        else
    		return;
    }

    protected
    void removeTransport(MCBaseTransport transport)
    {
    	int i = fTransportList.indexOf(transport);
        if(i != -1)
          fTransportList.remove(i);
    }

    protected static
    void setMessageID(MCMessageInfo messageInfo)
    {
    	messageInfo.setMsgID();
    }

	protected
    void doSendMessage(String destination, MCMessageInfo messageInfo) throws EMCError
    {

        MCBaseTransport transport = null;
        boolean deliverFlag = false;
        // Transports are tried in registration order; the first active one whose deliverMessage
        // returns true is recorded on the info. If none accepts, MCError_BadTransport is thrown.
        for(int i=0; i < fTransportList.size(); i++)
        {
            transport = (MCBaseTransport)fTransportList.elementAt(i);
	        if( transport.getActive() )
	        	if(transport.deliverMessage(destination, messageInfo) )
                {
            		messageInfo.setTransport(transport);
            		deliverFlag = true;
                    break;
                }
        }
        if( !deliverFlag )
        	throw new EMCError(EMCError.MCError_BadTransport);
    }

    /**
     * Linear search by message ID; returns the index of the first match or -1.
     */
    protected static
    int findMessageInQueue(long id, Vector queue)
    {
    	for(int i = 0; i < queue.size(); i++)
            if((((MCMessageInfo)queue.elementAt(i)).getMessage()).getMsgID() == id)
            {
                return i;
            }
        return -1;
    }

    /**
     * The name match ignores case, and the first registered queue with that name wins.
     */
    protected MCQueue findQueue(String name)
    {
        for(Enumeration e = fQueues.elements(); e.hasMoreElements();)
        {
            MCQueue queue = (MCQueue)e.nextElement();
            if(queue.getQueueName().equalsIgnoreCase(name))
                return queue;
        }
        return null;
    }
	/**
	 * Returns the index of the first entry in imsWaiting state, or -1 when there is none.
	 */
	protected int hasPendingMessages(Vector mp)
	{
		for(int i=0; i < mp.size(); i++)
		{
			if(((MCMessageInfo)mp.get(i)).getState() == MCMessageInfo.imsWaiting)
					return i;
		}
		return -1;
	}

    /**
     * The lock is released around each callback, so the callback can call back into this
     * messenger. Entries without a reply flag are removed after notification. Entries with one
     * stay for sendMessageTimeout to read and remove.
     */
    protected void dispatchCompleteMessages()
    {
		MCMessageInfo messageInfo = null;
		completeMCMutex.enter();
		// i advances only for kept entries; after a removal it is reset to the entry's index found
		// again after the callback, which allows for changes made while the lock was released.
		for(int i = 0; i < completeQueue.size(); )
		{
		        messageInfo = (MCMessageInfo)completeQueue.get(i);
				// Only completed entries that have a callback are notified; failed ones without a
				// reply flag are removed silently.
				if( messageInfo.getState() == MCMessageInfo.imsComplete &&  messageInfo.getNotifyProc() != null)
			    {
					completeMCMutex.leave();
					messageInfo.getNotifyProc().notifyProc(messageInfo.getUserData(),messageInfo.getMessage());
					completeMCMutex.enter();
			    }

                if(messageInfo.getReplyFlag() == null)
				{
                    {
                	    int idx = completeQueue.indexOf(messageInfo);
                        if(-1 != idx)
                        {
                    	    completeQueue.remove(idx);
							messageInfo = null;
							i = idx;
                        }
                    }
                }
                else
                	i++;
		}
		completeMCMutex.leave();
    }

    public void setMaxTimeout(long timeout)
    {
	    	fMaxTimeout = timeout;
    }

    public long getMaxTimeout()
    {
    	return fMaxTimeout;
    }

    /**
     * Entries already in imsProcessing are skipped; every other entry goes to the queue named by
     * its destination.
     */
    synchronized public void dispatchMessages() throws EMCError
    {
	    MCMessageInfo messageInfo = null;
	    MCQueue queue = null;
	    int i;

	    dispatchCompleteMessages();
	    incomingMCMutex.enter();
	    for(i = 0; i < incomingQueue.size(); )
	    {
	        messageInfo = (MCMessageInfo)incomingQueue.get(i);
	        if(messageInfo.getState() == MCMessageInfo.imsProcessing)
				i++;
			else
			{
				queue = findQueue(messageInfo.getDQueue());
				if(queue != null)
				{
					// The lock is dropped around processMessage, which may call messageProcessed
					// and remove the entry.
					incomingMCMutex.leave();
					queue.processMessage(messageInfo);
					incomingMCMutex.enter();
				}
				else
				{
					// With no matching queue the entry gets MCError_BadDestinationName and is
					// removed through messageProcessed.
					messageInfo.setMCError(EMCError.MCError_BadDestinationName);
					messageProcessed(messageInfo.getMessage());
				}
				// i advances only if the entry is still present; after a removal the next entry
				// has shifted into slot i.
				if(incomingQueue.indexOf(messageInfo) != -1)
				{
					i++;
				}
			}
		}
	    incomingMCMutex.leave();
    }


    /**
     * Waits until an imsWaiting entry exists or a wait ends, then copies the first waiting message
     * into the caller's object and marks it imsDispatching so it is not returned again. If none is
     * waiting afterward, message is left unchanged.
     */
    synchronized public void getMessage(MCMessage message) throws EMCError, InterruptedException
    {
		MCMessageInfo messageInfo;
		int i;

		//Wait message
		dispatchCompleteMessages();
		incomingMCMutex.enter();
		i = hasPendingMessages(incomingQueue);
		if(i == -1)
		{
			    incomingMCMutex.leave();
			    MCEvent[] waitEvents = new MCEvent[2];
                waitEvents[0] = incomingEvent;
                waitEvents[1] = completeEvent;
                MCWaitForMultipleObjects w = new MCWaitForMultipleObjects(pool, waitEvents);
                // A wake on completeEvent only runs the completion callbacks and waits again;
                // incomingEvent, any other event or null ends the wait.
                MCEvent mo = w.waitAny();
			    while(mo != null)
			    {
				if (mo == incomingEvent)
					break;
				if( mo != completeEvent )
				{
					break;
				}
				dispatchCompleteMessages();

				mo = w.waitAny();
			    }

		} else {
		    incomingMCMutex.leave();
		}
		dispatchCompleteMessages();

		// Checked again under the lock, since a wake does not guarantee that an entry is waiting.
		incomingMCMutex.enter();
		i = hasPendingMessages(incomingQueue);
		if (i != -1)
		{
			messageInfo = (MCMessageInfo)(incomingQueue.elementAt(i));
			messageInfo.setState(MCMessageInfo.imsDispatching);
			(messageInfo.getMessage()).copy(message);
		}
		incomingMCMutex.leave();
	}

    /**
     * Removes the entry with the message's ID, stores the caller's message in it, and sets
     * imsComplete when its error code is 0 and imsFailed otherwise. An unknown ID is ignored.
     */
    synchronized public void messageProcessed(MCMessage message) throws EMCError
    {
		MCMessageInfo messageInfo;
		int i;
		incomingMCMutex.enter();
		i = findMessageInQueue(message.getMsgID(), incomingQueue);
		if(i!=-1)
		{
		    messageInfo = (MCMessageInfo)incomingQueue.elementAt(i);
		    incomingQueue.remove(i);
		    // The lock is released before the update and the transport call, so neither runs while
		    // holding incomingMCMutex.
		    incomingMCMutex.leave();
		    messageInfo.setMessage(message);
		    if(messageInfo.getMCError() == 0)
			    messageInfo.setState(MCMessageInfo.imsComplete);
		    else
			    messageInfo.setState(MCMessageInfo.imsFailed);
		    // The destination is cleared and constant-type data is dropped before the info goes
		    // back to its transport.
		    messageInfo.setDQueue("");
		    if( messageInfo.getMessage().getDataType() == MCMessage.bdtConst )
				messageInfo.getMessage().setData(null);

		    // Only send-type messages whose transport is still registered are reported back;
		    // exceptions from the transport are printed and swallowed.
		    if(messageInfo.isSendMsg() && fTransportList.indexOf(messageInfo.getTransport()) != -1)
		    {
			    // send messages to remote sender.
			    try
			    {
				    messageInfo.getTransport().messageProcessed(messageInfo);
			    }
			    catch(Exception e)
			    {
						e.printStackTrace();
			    }
		    }
		}
		else
		{
			incomingMCMutex.leave();
		}
    }


    /**
     * Like getMessage without the wait and without changing the entry's state: copies the first
     * waiting message and returns true, or returns false.
     */
    synchronized public boolean peekMessage(MCMessage message) throws EMCError
    {
		MCMessageInfo messageInfo;

		int i;
		boolean result = false;

		dispatchCompleteMessages();
		incomingMCMutex.enter();
		i = hasPendingMessages(incomingQueue);
		if(i!=-1)
		{
			messageInfo = (MCMessageInfo)incomingQueue.elementAt(i);
			(messageInfo.getMessage()).copy(message);
			result = true;
		}
		incomingMCMutex.leave();
		return result;
    }

    synchronized public void postMessage(String destinationMessenger, MCMessage message,MCMessageCredentials credentials) throws EMCError
    {
        // With no callback, the info is not marked as send-type.
        sendMessageCallback(destinationMessenger, message, null,0,credentials);
    }

    synchronized public void sendMessageCallback(String destinationMessenger,
			MCMessage message, MCNotifyProc notify, long userData, MCMessageCredentials credentials) throws EMCError
    {
		MCMessageInfo messageInfo;
		messageInfo  = new MCMessageInfo();
	    messageInfo.setMessage(message);

	    messageInfo.setOrigID(MCMessage.getUniqueID());
	    messageInfo.setNotifyProc(notify);
	    messageInfo.setUserData(userData);
	    messageInfo.setReplyFlag(null);
	    // A callback marks this as a send-type message; with no reply flag,
	    // dispatchCompleteMessages removes the entry after calling notify.
	    messageInfo.setSendMsg(notify!=null);
	    if(credentials!=null)
	    	messageInfo.setCredentials((MCMessageCredentials)credentials.clone());
	    try
	    {
				doSendMessage(destinationMessenger, messageInfo);
	    }
	    catch(EMCError e)
	    {
		    messageInfo = null;
		    throw e;
	    }
    }

    /**
     * Sends with a fresh reply event and waits for it, dispatching incoming messages between waits
     * unless noDispatch is true. On a reply it copies the result into result.i and message, plus
     * the data for bdtVar. An imsFailed reply throws its error code. With no reply before timeout
     * runs out, the transport cancels the message and MCError_TransportTimeout is thrown.
     */
    synchronized public boolean sendMessageTimeout(String destinationMessenger, MCMessage message, long timeout, boolean noDispatch, MCMessageCredentials credentials, IntegerHolder result) throws EMCError, InterruptedException
    {
	    boolean opResult = false;
    	long sTime = 0, spentTime = 0;
        MCEvent[] waitHandles = new MCEvent[2];
        long time = 0; //Loop iteration start time

		MCMessageInfo messageInfo = new MCMessageInfo();
	    messageInfo.setMessage(message);
	    messageInfo.setOrigID(MCMessage.getUniqueID());
	    messageInfo.setReplyFlag(new MCEvent());
	    messageInfo.setSendMsg(true);
	    if(credentials != null)
	    	messageInfo.setCredentials((MCMessageCredentials)credentials.clone());
	    try
	    {
		    doSendMessage(destinationMessenger, messageInfo);
	    }
	    catch(EMCError e)
	    {
		    messageInfo = null;
		    throw e;
	    }
        waitHandles[0] = messageInfo.getReplyFlag();
        waitHandles[1] = incomingEvent;

        MCEvent event = null;
        do
        {
			sTime = System.currentTimeMillis();
			// Each wait is capped at Integer.MAX_VALUE ms because the timeout is passed as an int.
			event = new MCWaitForMultipleObjects(pool,waitHandles).waitAny((int)Math.min(timeout, Integer.MAX_VALUE));
	  	  	// CANCEL LOOP
		   	 if(event != null && event == messageInfo.getReplyFlag())
        	 {
			 	opResult = true;
				// Setting timeout to -1 ends the loop after this pass, which still runs one
				// dispatchMessages unless noDispatch is set.
				timeout = -1;
				// BUT dispatch last incoming message
			 }
            spentTime = System.currentTimeMillis() - sTime;
            // Time spent waiting and dispatching is deducted on each pass: timeout 1000 with a 300
            // ms wait and a 50 ms dispatch leaves 650.
            timeout -= spentTime;
            if(!noDispatch)
            {
                time = System.currentTimeMillis();
		    	this.dispatchMessages();
                spentTime = (int)(System.currentTimeMillis() - time);
                timeout -= spentTime;
            }
        }
        while(timeout > 0);
		completeMCMutex.enter();
		// Removed here in every case, because dispatchCompleteMessages never removes entries that
		// carry a reply flag.
		completeQueue.remove(messageInfo);
		completeMCMutex.leave();
		if(opResult)
		{
		try
		{
			completeMCMutex.enter();
			if(messageInfo.getState() == MCMessageInfo.imsFailed)
				throw new EMCError( messageInfo.getMCError());
				result.i = messageInfo.getMessage().getResult();
				message.setResult(messageInfo.getMessage().getResult());
				if(message.getDataType()==MCMessage.bdtVar)
					message.setData(messageInfo.getMessage().getData());
			}
			finally
			{
				messageInfo = null;
				completeMCMutex.leave();
			}
		}
		else
		{
			messageInfo.getTransport().cancelMessage(messageInfo);
			throw new EMCError(EMCError.MCError_TransportTimeout);
		}
	    return opResult;
    }

	/**
	 * Blocking send limited by fMaxTimeout; returns the reply's result code.
	 */
	public int sendMessage(String toMessenger, MCMessage message,MCMessageCredentials credentials) throws EMCError, InterruptedException
	{
		IntegerHolder messageResult = new IntegerHolder();

		this.sendMessageTimeout(toMessenger, message, this.fMaxTimeout, false,credentials, messageResult);
		return messageResult.i;
	}

    /**
     * Same wait as getMessage, but nothing is taken from the queue.
     */
    synchronized public void waitMessage() throws EMCError, InterruptedException
    {
		int i;

		dispatchCompleteMessages();

		incomingMCMutex.enter();
		i = hasPendingMessages(incomingQueue);
		if (i == -1)
		{
			incomingMCMutex.leave();
		    MCEvent[] waitEvents =  new MCEvent[2];
		    waitEvents[0] = incomingEvent;
		    waitEvents[1] = completeEvent;
			MCWaitForMultipleObjects w = new MCWaitForMultipleObjects(pool, waitEvents);
		    MCEvent mo = w.waitAny();
		    while(mo != null)
		    {
			    if (mo == incomingEvent)
				    break;

				if (mo != completeEvent )
				{
					break;
				}

				dispatchCompleteMessages();

			    mo = w.waitAny();
		    }
		}
		else
		{
			incomingMCMutex.leave();
		}
		dispatchCompleteMessages();
	}

    /**
     * The listener list is copy-on-write: each change builds a new Vector, so
     * fireValidateCredentials can iterate the old one without the lock.
     */
    synchronized public void removeValidateCredentialsListener(ValidateCredentialsListener listener)
    {
        if (validateCredentialsListeners != null && validateCredentialsListeners.contains(listener))
        {
            Vector v = (Vector)validateCredentialsListeners.clone();
            v.removeElement(listener);
            validateCredentialsListeners = v;
        }
    }

    synchronized public void addValidateCredentialsListener(ValidateCredentialsListener listener)
    {
    	Vector v = (validateCredentialsListeners == null)
            ? new Vector(2)
            : (Vector)validateCredentialsListeners.clone();
		if (!v.contains(listener))
		{
			v.addElement(listener);
		    validateCredentialsListeners = v;
		}
    }
	/**
	 * Listeners are asked in order until one returns true. With no listeners the credentials pass,
	 * and if every listener returns false the result is false.
	 */
	public boolean fireValidateCredentials(ValidateCredentialsEvent data)
	{
	    boolean result = false;
		if (validateCredentialsListeners != null && validateCredentialsListeners.size() != 0)
	    {
        	Vector al = validateCredentialsListeners;
        	int sz = al.size();
	        for (int i = 0; i < sz; i++) {
	        	result = ((ValidateCredentialsListener)al.elementAt(i)).ValidateCredentials(data);
	        	if( result  )
	        		break;
            }
        }
	    else
	    	result = true;
	    return result;
	}

	/**
	 * Returns the transport's account of where the message came from, or an empty string if the ID
	 * is not in incomingQueue or its transport is no longer registered.
	 */
	synchronized public String getMessageSource(MCMessage message)
	{
		MCMessageInfo messageInfo;

		int i;
		String result = "";

		incomingMCMutex.enter();
		i=findMessageInQueue(message.getMsgID(), incomingQueue);
		if(i!=-1)
		{
			messageInfo = (MCMessageInfo)incomingQueue.elementAt(i);
			if( messageInfo != null && fTransportList.indexOf(messageInfo.getTransport()) != -1)
				result = messageInfo.getTransport().getMessageSource(messageInfo);
		}
		incomingMCMutex.leave();
		return result;
	}
    transient private Vector validateCredentialsListeners;
}
