package org.quarolio.MsgConnect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MCFileStream extends MCStream {

  protected File fFile = null;
  protected FileInputStream fFileIn = null;
  protected FileOutputStream fFileOut = null;
  
  /**
   * The file must already exist, or FileInputStream throws. Opening FileOutputStream afterwards
   * truncates it to zero length.
   */
  public MCFileStream(File fl) throws FileNotFoundException {
    fFile = fl;
    fFileIn = new FileInputStream(fFile);
    fFileOut = new FileOutputStream(fl);
  }
  
  
  /**
   * Bytes follow whatever was written earlier through this stream.
   */
  public void write(byte[] b, int nOffset, int nLength) throws IOException {
    fFileOut.write(b, nOffset, nLength);
  }

  /**
   * Reads from the position that writes and setPosition leave, like MCMemStream; 0 at the end.
   */
  public int read(byte[] b, int nOffset, int nLength) throws IOException {
    fFileIn.getChannel().position(getPosition());
    int bytesRead = fFileIn.read(b, nOffset, nLength);
    if (bytesRead <= 0) return 0;
    setPosition(getPosition() + bytesRead);
    return bytesRead;
  }

  public int getLength() {
    return (int) fFile.length();
  }

  public void setPosition(int nPosition) throws IOException {
    fFileOut.getChannel().position(nPosition);
  }

  public int getPosition() throws IOException {
    return (int) fFileOut.getChannel().position();
  }

  /**
   * Closes both streams and deletes the file, which is a temp file of the transport.
   */
  public void close() {
    try {
      fFileIn.close();
      fFileOut.close();
    } catch (IOException e) {
      MCGlobals.DEBUG_STACKTRACE(e);
    }
    fFile.delete();
  }

}
