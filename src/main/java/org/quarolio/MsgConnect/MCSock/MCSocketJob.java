/*
 * Adds a stop flag to the abstract job: terminate() sets the protected terminated field, which
 * starts false.
 */
package org.quarolio.MsgConnect.MCSock;

import org.quarolio.MsgConnect.MCAbstractJob;

public abstract class MCSocketJob extends MCAbstractJob{

	private static final boolean DEBUG = true;

	protected boolean terminated = false;

	public void terminate() {
		terminated = true;
	};


}
