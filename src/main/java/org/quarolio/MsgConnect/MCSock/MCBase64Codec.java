/*
 * Encodes bytes as Base64 text using a phase counter that cycles 0, 1, 2. Each input byte emits
 * one or two characters depending on its position in its group, and leftover bits are carried in
 * prev. After the loop, the phase shows how many bytes of the last group remain to be flushed.
 */
package org.quarolio.MsgConnect.MCSock;

import java.io.IOException;

/** Base64 encoder: every 3 input bytes become 4 output characters, padded with '='. */
class MCBase64Codec {

  public static String encode( byte[] pInput) {
	char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    StringBuffer pEncoded = new StringBuffer();
    char prev = 0;
    int phase = 0;

    for ( int i = 0; i < pInput.length; i++ ) {
      // The cast sign-extends negative bytes, but every mask below keeps only bits of the low
      // byte, so the output is unaffected.
      char current = (char) pInput[i];

      try {
         switch ( phase ) {
         case 0: {
               pEncoded.append(alphabet[(current & 0xFC) >> 2]);
               break;
            }

         case 1: {
               pEncoded.append(alphabet[((prev & 0x03) << 4)
                  ^ ((current & 0xF0) >> 4)]);
               break;
            }

         // Example: 'M','a','n' (0x4D,0x61,0x6E) yields indices 19, 22, 5 and 46, giving "TWFu".
         // Phase becomes -1 so that the increment brings it back to 0.
         case 2: {
               pEncoded.append(alphabet[((prev & 0x0F) << 2)
                  ^ ((current & 0xC0) >> 6)]);

               pEncoded.append(alphabet[current & 0x3F]);
               phase = -1;
               break;
            }

         default: {
               if ( phase == 1 )
                  throw new IOException();
            }
         }
      }
      catch (IOException pException) {
      }

      phase++;
      prev = current;
    }

    // flush the remaining bits of an incomplete group
    try {
      switch ( phase ) {
         // With one byte left over, 'M' gives 'T' in the loop, then 'Q' here plus two pads,
         // producing "TQ==".
         case 1: {
                pEncoded.append(alphabet[(prev & 0x03) << 4]);
                pEncoded.append('=');
                pEncoded.append('=');
                break;
            }

          case 2: {
                pEncoded.append(alphabet[(prev & 0x0F) << 2]);
                pEncoded.append('=');
                break;
            }

          default: {
                if ( phase == 1 )
                    throw new IOException();
            }
      }
    }
    catch (IOException pException) {
    }

    return pEncoded.toString();
  }

};
