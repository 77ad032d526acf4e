/*
 * Supplies MCStdSocket instances for both client and server socket creation.
 */
package org.quarolio.MsgConnect.MCSock;

public class MCStdSocketFactory extends MCSocketFactory {
	
	@Override
	protected MCSocket doCreateClientSocket() {
		return new MCStdSocket();
	}

	@Override
	protected MCSocket doCreateServerSocket() {
		return new MCStdSocket();
	}
}
