/*
 * Compresses and decompresses the bytes of a message data holder in place, in zlib format, through
 * java.util.zip, and reports its numeric ID as 1. Both directions return false and leave the
 * holder untouched on empty input or any failure, because the bytes are replaced only after the
 * whole stream has been processed. The setter checks that the level is in 0..9, and the level
 * constructor goes through it.
 */
package org.quarolio.MsgConnect.MCCompression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import org.quarolio.MsgConnect.MCBase.EMCError;
import org.quarolio.MsgConnect.MCBase.MCBaseCompression;
import org.quarolio.MsgConnect.MCBase.MCMessageDataHolder;

public class MCZLibCompression extends MCBaseCompression {
  private static final boolean DEBUG = true;

  /**
   * Defaults to 0, which Deflater treats as no compression, so data is only wrapped in zlib
   * framing until a level is set.
   */
  private int compressionLevel = 0;

  public MCZLibCompression() {
    super();
  }

  public MCZLibCompression(int compressionLevel)
    throws EMCError
  {
    super();

    setCompressionLevel(compressionLevel);
  }

  public int getID() {
    return 1;
  }

  public void setCompressionLevel(int compressionLevel)
    throws EMCError
  {
    if (compressionLevel < 0 ||
        compressionLevel > 9)
      throw new EMCError("Compression level must be in range 0..9.");

    this.compressionLevel = compressionLevel;
  }

  public int getCompressionLevel() {
    return compressionLevel;
  }

  protected boolean compress(String remote, MCMessageDataHolder data) {
    if (data.getDataSize() == 0)
      return false;

    ByteArrayOutputStream baos =
      new ByteArrayOutputStream();

    // Closing the stream does not end a Deflater that was passed in to it, so the finally block
    // ends it to free its native memory.
    Deflater deflater = new Deflater(compressionLevel);

    DeflaterOutputStream dflos =
      new DeflaterOutputStream(baos, deflater);

    try {
      dflos.write(data.getData(), 0, data.getData().length);
      // finish flushes the remaining compressed bytes and the trailer into baos before the bytes
      // are read out.
      dflos.finish();

      data.setData(baos.toByteArray());
      return true;
    } catch (Exception e) {
      // something went wrong - skip data compression
      return false;
    } finally {
      try {
        dflos.close();
      } catch (IOException ex) {}
      deflater.end();
    }
  }

  protected boolean decompress(String remote, MCMessageDataHolder data) {
    boolean ok = false;

    if (data.getDataSize() == 0)
      return false;

    ByteArrayOutputStream baos =
      new ByteArrayOutputStream();

    ByteArrayInputStream bais =
      new ByteArrayInputStream(data.getData());

    InflaterInputStream infis =
      new InflaterInputStream(bais);

    try {
      // nothing available to inflate - treat as failure
      if (infis.available() == 0)
        throw new Exception();

      int r;

      // Inflates one byte at a time until end of stream; a damaged stream throws ZipException
      // before setData can run.
      while ((r = infis.read()) != -1) {
        baos.write(r);
      }

      data.setData(baos.toByteArray());

      ok = true;
    } catch (ZipException e) {
      // damaged stream - treat as failure
    } catch (Exception e) {
    } finally {
      try {
        baos.close();
        infis.close();
        bais.close();
      } catch (Exception ex) {}
    }

    if (ok)
      return true;
    else
      return false;
  }

}
