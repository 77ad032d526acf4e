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

  public int read(byte[] b, int nOffset, int nLength) {
    return 0;
  }

  public int getLength() {
    return 0;
  }

  public void setPosition(int nPosition) {

  }

  public int getPosition() {
    return 0;
  }

  public void close() {

  }

}
