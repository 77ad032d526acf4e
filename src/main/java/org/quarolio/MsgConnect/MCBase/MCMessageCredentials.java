/*
 * Holds a user name and a password of at most 15 characters each and writes them as two fixed
 * 16-byte fields padded with zeros. readFromStream reads each field back up to its first zero
 * byte. A null value is stored as an empty string.
 */
package org.quarolio.MsgConnect.MCBase;

import java.io.IOException;
import java.io.Serializable;

import org.quarolio.MsgConnect.MCStream;

/**
 *  class for keeping message user credentials
 */
public class MCMessageCredentials implements Serializable, Cloneable {

    private String userName = null; // user name
    private String password = null; // password

    public MCMessageCredentials(String userName, String password) throws NullPointerException {
        setUserName(userName);
        setPassword(password);
    }

    public static void writeNullToStream(MCStream outStream) throws IOException {
        byte b[] = new byte[32];
        outStream.write(b, 0, b.length);
    }

    /**
     * Each field takes at most 16 bytes of getBytes() and zero-fills the rest; "bob", for
     * instance, becomes three letters and 13 zeros. buf is cleared between fields so a shorter
     * password does not keep bytes of the user name.
     */
    public void writeToStream(MCStream outStream) throws IOException {
        byte buf[] = new byte[16];
        byte b[] = userName.getBytes();

        for (int i = 0; (i < b.length && i <= 15); i++) {
            buf[i] = b[i];
        }
        outStream.write(buf, 0, 16);

        b = password.getBytes();
        for (int i = 0; i < buf.length; i++) {
            buf[i] = 0;
        }
        for (int i = 0; (i < b.length && i <= 15); i++) {
            buf[i] = b[i];
        }
        outStream.write(buf, 0, 16);
    }

    /**
     * Each string ends at the first zero byte, or after all 16 bytes if there is none.
     */
    public void readFromStream(MCStream inStream) throws IOException {
        byte[] buf = new byte[16];

        inStream.read(buf, 0, 16);

        int i = 0;
        while (i < buf.length && buf[i] != 0) {
            i++;
        }
        userName = new String(buf, 0, i--);

        inStream.read(buf, 0, 16);

        i = 0;
        while (i < buf.length && buf[i] != 0) {
            i++;
        }
        password = new String(buf, 0, i--);
    }

    /**
     * Null becomes ""; a name over 15 characters throws ArrayIndexOutOfBoundsException and keeps
     * the old value. The limit leaves at least one zero byte in the 16-byte field when each
     * character encodes to one byte.
     */
    public void setUserName(String userName) throws NullPointerException {
        if (userName == null) {
            userName = "";
        }
        if (userName.length() > 15) {
            throw new ArrayIndexOutOfBoundsException("Too big user name.");
        }
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) throws NullPointerException {
        if (password == null) {
            password = "";
        }
        if (password.length() > 15) {
            throw new ArrayIndexOutOfBoundsException("Too big password.");
        }
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The setters are applied again to the clone's strings; returns null if cloning fails.
     */
    public Object clone() {
        MCMessageCredentials cred;

        try {
            cred = (MCMessageCredentials) super.clone();
            cred.setUserName(userName);
            cred.setPassword(password);
            return cred;
        } catch (Exception e) {
            return null;
        }
    }
}
