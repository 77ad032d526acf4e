package org.quarolio.MsgConnect.MCBase;

import org.quarolio.MsgConnect.MCStream;

/**
 * Class used for storing the credentials used for messages sending
 * to remote message queue.
 */
public class MCMessageCredentials implements java.io.Serializable, Cloneable{

	private String fUserName = null;
	private String fPassword = null;

  /**
* Class constructor. Creates user credentials for specified <code>UserName</code> and <code>Password</code>.
* <code>null</code> values are stored as empty strings.
* @see org.quarolio.MsgConnect.MCBase
* @param UserName name of the user which credentials are stored.
* @param Password password user can be authorized with.
* @exception ArrayIndexOutOfBoundsException if a value is longer than 15 characters.
*/
	public MCMessageCredentials(String UserName, String Password)
							throws NullPointerException{
		super();
		setUserName(UserName);
		setPassword(Password);
	} // end_MCMessageCredentials

  /**
* Procedure used to store the 32 ASCII NULLs.
* @see org.quarolio.MsgConnect.MCBase
* @param outStream stream to be stored the null characters to.
* @exception java.io.IOException if outStream connection fails.
*/

	public static void writeNullToStream(MCStream outStream)
							throws java.io.IOException{
		byte[] buf = new byte[32];

		outStream.write(buf, 0, buf.length);
	} // end_writeNullToStream


  /**
* Procedure used to store the supplied user credentials.
* @see org.quarolio.MsgConnect.MCBase
* @param outStream stream to be used to store user's credentials.
* @exception java.io.IOException if outStream connection fails.
*/

	public void writeToStream(MCStream outStream)
								throws java.io.IOException{

		byte userNT[] = new byte[16];

		byte[] buffer = fUserName.getBytes();
		for(int i = 0; (i < buffer.length) && (i <= 15); i++)
			userNT[i] = buffer[i];

		outStream.write(userNT, 0, userNT.length);

		buffer = fPassword.getBytes();

		for(int i = 0; i < userNT.length; i++)
			userNT[i] = 0;

		for(int i = 0; (i < buffer.length) && (i <= 15); i++)
			userNT[i] = buffer[i];

		outStream.write(userNT, 0, userNT.length);
	} // end_writeToStream

  /**
* Procedure used to retrieve the user credentials stored.
* @see org.quarolio.MsgConnect.MCBase
* @param inStream stream used for storing user credentials.
* @exception java.io.IOException if inStream connection fails.
*/

	public void readFromStream(MCStream inStream)
							throws java.io.IOException{
		byte[] userNT = new byte[16];

		inStream.read(userNT, 0, userNT.length);

		int len = 0;		// null-terminated type data used

		while((len < userNT.length) && (userNT[len] != 0)) len++;

		fUserName = new String(userNT, 0, len);

		inStream.read(userNT, 0, userNT.length);

		len = 0;

		while((len < userNT.length) && (userNT[len] != 0)) len++;

		fPassword = new String(userNT, 0, len);

	} // end_readFromStream

  /**
* Property procedure to change the user name. <code>null</code> is stored as an empty string.
* @see org.quarolio.MsgConnect.MCBase
* @param UserName Name of the user.
* @exception ArrayIndexOutOfBoundsException if the name is longer than 15 characters.
*/
	public void setUserName(String UserName)
							throws NullPointerException{

		if ( UserName == null ) UserName = "";

		if ( UserName.length() > 15 )
			throw new ArrayIndexOutOfBoundsException("Too big user name.");

		fUserName = UserName;

	} // end_setUserName

  /**
* Property procedure used to get user name from credentials stored.
* @see org.quarolio.MsgConnect.MCBase
* @return user name from the credentials.
*/
	public String getUserName(){
		return fUserName;
	} // end_getUserName

  /**
* Property procedure allows to assign new password to credentials.
* User name stays unchanged. <code>null</code> is stored as an empty string.
* @see org.quarolio.MsgConnect.MCBase
* @param Password password to perform.
* @exception ArrayIndexOutOfBoundsException if the password is longer than 15 characters.
*/
	public void setPassword(String Password)
							throws NullPointerException{

		if ( Password == null ) Password = "";

		if ( Password.length() > 15 )
			throw new ArrayIndexOutOfBoundsException("Too big password.");

		fPassword = Password;

	} // end_setPassword

  /**
* Property procedure used to get user password for authorization.
* @see org.quarolio.MsgConnect.MCBase
* @return Password from the credentials.
*/
	public String getPassword(){
		return fPassword;
	} // end_getPassword

/**
* Returns copy of the original credentials object, or <code>null</code> if copying fails.
* @see org.quarolio.MsgConnect.MCBase
* @return Credentials object that can be freely used by operation processor.
*/

	public Object clone(){
		MCMessageCredentials clonedObj = null;

		try{
			clonedObj = (MCMessageCredentials) super.clone();
			clonedObj.setUserName(fUserName);
			clonedObj.setPassword(fPassword);
		}
		catch(Exception e){
			clonedObj = null;
		}

		return clonedObj;
	} // end_clone

} // end_MCMessageCredentials
