/*
 * Holds a hierarchical store of named keys and typed values, addressed by paths split on a
 * delimiter character and rooted at one MCTreeItem. A cursor (currentKey with its entry curEntry)
 * is moved by OpenKey, and most public methods save the cursor, open the key they need, act on its
 * child entries, then re-open the saved path. Each value carries a type code that selects which
 * FValueData field holds it: 1 boolean, 2 int, 3 byte string, 4 list of byte strings, 5 binary, 6
 * double, 7 wide string, 8 list of wide strings. Load and Save move the whole tree to and from the
 * file at path. binaryMode picks the format: INI-style text, with sections and name=value lines
 * whose types are inferred on reading, or a little-endian binary record stream.
 */
package org.quarolio.MsgConnect.MCDataTree;

import java.beans.Beans;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.quarolio.MsgConnect.BooleanHolder;
import org.quarolio.MsgConnect.IntegerHolder;
import org.quarolio.MsgConnect.ObjectHolder;

public class MCDataTree extends Beans implements Serializable {
	/**
	 * Separates the components of a key path, a backslash by default; OpenKey keeps currentKey as
	 * an absolute path that starts with it.
	 */
	private char delimiter;
	/**
	 * Separates a value's name from its text on each text-format line, '=' by default.
	 */
	private char divChar;
	/**
	 * When set, keys form a flat list directly under root (see OpenKey) and booleans are saved as
	 * 1 or 0. The binary, boolean and list writers refuse to store in this mode.
	 */
	private boolean simple;
	private boolean binaryMode;
	/**
	 * Set by structural changes and writes; cleared only by a Save that completes, or by
	 * setModified.
	 */
	private boolean modified;
	private String path;
	private String comment;
	/**
	 * Absolute path of the cursor key. OpenKey updates it together with curEntry, so code that
	 * changes one must change the other.
	 */
	private String currentKey;
	private MCTreeItem curEntry;
	private MCTreeItem root;
	/**
	 * When false, every Write method, ClearKey and setDelimiter save the whole tree to path at
	 * once.
	 */
	private boolean lazyWrite;

	/**
	 * Written after the comment prefix as the first text line by Save and SaveToStream; null
	 * suppresses it. Since the line starts with the comment prefix, IntLoadKey skips it on reload.
	 */
	public String warningMessage = "Automatically generated file. DO NOT MODIFY!!!";

	// Reverses the byte order of an int (little-endian <-> big-endian).
	int turn_int(int a) {
		// Example: 0x01020304 becomes 0x04030201. The unsigned shifts keep the sign bit from
		// spreading into the other bytes.
		return ((a & 255) << 24) + (((a >>> 8) & 255) << 16)
				+ (((a >>> 16) & 255) << 8) + (((a >>> 24) & 255));
	}

	// Reverses the byte order of the raw bits of a double.
	double turn_double(double b) {
		// Swaps the raw bit pattern, so the result only makes sense once it is written with
		// writeDouble or swapped back.
		long a = Double.doubleToRawLongBits(b);
		a = (((a) & 255) << 56) + (((a >>> 8) & 255) << 48)
				+ (((a >>> 16) & 255) << 40) + (((a >>> 24) & 255) << 32)
				+ (((a >>> 32) & 255) << 24) + (((a >>> 40) & 255) << 16)
				+ (((a >>> 48) & 255) << 8) + (((a >>> 56) & 255));

		return Double.longBitsToDouble(a);
	}

	// Parses the hex digits that follow the four-character "454C" prefix.
	byte[] Str2Data(String s) {
		if (s == null)
			return null;
		// Starts at offset 4 to pass the prefix that Data2Str writes, then reads two hex digits
		// per byte. Any non-hex pair makes the whole result null. Example: "454C0AFF" gives the
		// bytes 0x0A and 0xFF.
		int i = 4;
		byte[] BinaryData = new byte[(s.length() - 4) / 2];
		int j = 0;
		while (i < s.length()) {
			try {
				BinaryData[j] = (byte) (Integer.valueOf(s.substring(i, i + 2),
						16).intValue());
			} catch (NumberFormatException e) {
				return null;
			}
			j++;
			i += 2;
		}
		return BinaryData;
	}

	/**
	 * Forces a hex string to exactly two digits by keeping its last two. This turns the
	 * sign-extended form of a negative byte, such as "ffffff80" for -128, into "80", and pads "5"
	 * to "05".
	 */
	String To2Chars(String s) {
		if (s.length() > 2)
			s = s.substring(s.length() - 2, s.length());
		else if (s.length() < 1)
			s = "00";
		else if (s.length() == 1)
			s = "0" + s;
		return s;
	}

	/**
	 * Emits the four-character prefix and then two hex digits per byte, the inverse of Str2Data.
	 * For the bytes {10, -1} the result is "454C0aff"; null input gives null.
	 */
	String Data2Str(byte[] buf) {
		String s = "454C";
		if (buf == null)
			return null;
		for (int i = 0; i < buf.length; i++)
			s += To2Chars(Integer.toHexString(buf[i]));
		return s;
	}

	/**
	 * Reads lines while the stream reports bytes available and drops empty ones.
	 * DataInputStream.readLine turns each byte into one char, so each line keeps its bytes
	 * unchanged.
	 */
	void LoadListFromStream(Vector list, DataInputStream stream)
			throws IOException {
		if ((list == null) || (stream == null))
			return;

		String s;
		while (stream.available() > 0) {
			s = stream.readLine();
			if ((s != null) && (s.length() > 0))
				list.add(s);
		}
		return;

	}

	/**
	 * Reads len raw bytes. A negative len first reads a byte-swapped four-byte length, as
	 * WriteAnsiString writes it. A zero or non-positive length gives null rather than an empty
	 * array.
	 */
	byte[] ReadAnsiString(DataInputStream stream, int len) throws IOException {
		if (len == 0)
			return null;

		// A negative length means the length is read from the stream.
		if (len < 0)
			len = turn_int(stream.readInt());

		if (len <= 0)
			return null;

		byte[] b = new byte[len];
		stream.read(b, 0, len);

		return b;
	}

	/**
	 * With FWithLen, a little-endian length comes before the bytes. Null is written as length 0
	 * with no data, and ReadAnsiString reads that back as null.
	 */
	void WriteAnsiString(DataOutputStream stream, byte[] b, boolean FWithLen)
			throws IOException {
		if (FWithLen) {
			int leng = 0;
			if (b != null)
				leng = b.length;
			stream.writeInt(turn_int(leng));
		}

		if ((b != null) && (b.length > 0))
			stream.write(b, 0, b.length);

	}

	/**
	 * len is a byte count and is halved to get the number of chars. A negative len means the count
	 * is read from the stream first.
	 */
	String ReadWideString(DataInputStream stream, int len) throws IOException {

		String s = "";
		byte[] b = new byte[5];
		if (len == 0)
			return "";
		if (len < 0)
			len = turn_int(stream.readInt());
		if (len <= 0)
			return "";
		len /= 2;

		// Characters are stored as little-endian 16-bit units.
		while (len > 0) {
			// Example: the bytes 0x41 then 0x00 give 'A'.
			b[1] = stream.readByte();
			b[0] = stream.readByte();
			s += (char) (((b[0] & 255) << 8) + (b[1] & 255));
			len--;
		}
		return s;
	}

	/**
	 * Writes each char low byte first. With FWithLen a little-endian byte count of twice the
	 * length comes first, so "hi" gives the count 4 and then the bytes 'h', 0, 'i', 0.
	 */
	void WriteWideString(DataOutputStream stream, String s, boolean FWithLen)
			throws IOException {
		char c;
		int leng = s.length();
		if (FWithLen)
			stream.writeInt(turn_int(leng * 2));
		if (leng > 0)
			for (int i = 0; i < leng; i++) {
				c = s.charAt(i);
				stream.writeByte((byte) (c & 255));
				stream.writeByte((byte) ((c >> 8) & 255));
			}
		return;
	}

	/**
	 * Maps each byte to the char with the same unsigned value, 0 to 255; null or empty input gives
	 * "". DecodeAnsiString is the inverse for chars below 256.
	 */
	String EncodeAnsiString(byte[] b) {
		String s = "";
		if ((b == null) || (b.length < 1))
			return s;
		for (int i = 1; i <= b.length; i++)
			s += (char) (b[i - 1] & 255);
		return s;
	}

	/**
	 * Keeps only the low eight bits of each char, so chars above 255 do not survive the round
	 * trip.
	 */
	byte[] DecodeAnsiString(String s) {
		if (s == null)
			return null;
		byte[] result = new byte[s.length()];
		for (int i = 1; i <= s.length(); i++)
			result[i - 1] = (byte) ((s.charAt(i - 1)) & 255);
		return result;
	}

	// Encodes to UTF-8 bytes held one per char, preceded by a byte order mark.
	String EncodeUTF8string(String s) {
		// The result holds one char per UTF-8 byte, so writeBytes, which keeps the low byte of
		// each char, emits exactly those bytes. Example: 'é' (U+00E9) becomes the two chars 0xC3
		// and 0xA9, while ASCII passes through unchanged. Null gives an empty string without the
		// mark.
		String result = "ï»¿";
		char ch;
		if (s == null)
			return "";
		int len = s.length();
		for (int i = 0; i < len; i++) {
			ch = s.charAt(i);
			if (ch <= 0x007F)
				result += (char) ch;
			else if (ch > 0x07FF) {
				result += (char) (0xE0 | ((ch >> 12)));
				result += (char) (0x80 | ((ch >> 6) & 0x3F));
				result += (char) (0x80 | ((ch) & 0x3F));
			} else {
				result += (char) (0xC0 | ((ch >> 6)));
				result += (char) (0x80 | ((ch) & 0x3F));
			}
		}
		return result;

	}

	// Decodes UTF-8 bytes held one per char, skipping the byte order mark.
	String DecodeUTF8string(String s) {
		String result = "";
		char ch, ch2;

		if (s == null)
			return "";
		if (s.length() < 4)
			return "";

		// Index 3 skips the three-char mark that EncodeUTF8string puts first, so input shorter
		// than four chars gives "". Example for 0xC3, 0xA9 after the mark: the lead byte masked
		// with 0x3F is 0x03, and bit 0x20 is clear, so one continuation byte follows. (0x03 << 6)
		// | 0x29 then gives 0xE9, which is 'é'.
		for (int i = 3, len = s.length(); i < len;) {
			ch = s.charAt(i);
			i++;
			ch &= 0xFF;
			if ((ch & 0x80) == 0)
				result += ch;
			else {
				ch &= 0x3F;
				if (i > len)
					break;
				// Bit 0x20 of the masked lead byte marks a three-byte sequence; its first
				// continuation byte is folded in here, before the last one below. A continuation
				// byte that fails its check makes the whole result null.
				if ((ch & 0x20) != 0) {
					ch2 = s.charAt(i);
					i++;
					if ((ch2 & 0xC0) != 0x80)
						return null;
					ch = (char) ((ch << 6) | (ch2 & 0x3F));
					if (i > len)
						return result;
				}
				ch2 = s.charAt(i);
				i++;
				if ((ch2 & 0xCC0) != 0x80)
					return null;
				ch = (char) ((ch << 6) | (ch2 & 0x3F));
				result += ch;
			}
		}
		return result;
	}

	/**
	 * Rebuilds entries from text lines, starting at list[index]. Each '[name]' line opens the key
	 * OpenAt + name, creating it if needed. Later name=value lines go into the last key opened, or
	 * into root before any section. Lines of the form 'name[n]=...' append to a list value. Plain
	 * values get a type inferred from the text, in this order: boolean, int, double, binary, wide
	 * string, else byte string. Existing values are overwritten in place, so loading into a tree
	 * that is not empty merges.
	 */
	private void IntLoadKey(Vector list, int index, String OpenAt) {
		boolean Res;
		String S, S1, keyName = String.valueOf(delimiter);
		byte[] val = null;
		String valName, section;
		int StartPos = 0, EndPos = 0, ind;
		int num = 0;
		boolean bEnd;
		MCTreeItem entry;
		MCTreeItem sect = null;
		entry = null;
		boolean SkipSection;
		bEnd = false;
		sect = root;
		SkipSection = false;
		// OpenAt is normalised to end with one delimiter, so section names can be appended to it
		// directly.
		if (OpenAt.equals(""))
			OpenAt = "" + delimiter;
		if (OpenAt.charAt(OpenAt.length() - 1) != delimiter)
			OpenAt = OpenAt + delimiter;

		while (!bEnd) {
			// num counts every line read, including comments and section lines; it names lines
			// that have no separator.
			num++;
			S = null;
			S1 = null;
			section = null;
			if (list.size() <= index)
				return;
			S = ((String) list.elementAt(index++));
			// Skips lines that start with the comment prefix. LoadListFromStream puts no empty
			// lines in the list, so charAt(0) below always has a character to read.
			if ((S != null)
					&& (!(comment != null && S.substring(0, comment.length())
							.equals(comment)))) {

				if (S.charAt(0) == '[') {
					SkipSection = false;

					// A closed bracket makes the section relative to OpenAt, so '[A\B]' loaded at
					// the root opens "\A\B". Without a closing bracket, the rest of the line is
					// taken as a path from the root.
					if (S.charAt(S.length() - 1) == ']')
						section = OpenAt
								+ S.substring(1, S.length() - 1) ;
					else
						section = delimiter + S.substring(1) ;

					// If the key cannot be opened, value lines are ignored until the next section
					// line.
					if ((section != currentKey) && (!OpenKey(section, true))) {
						SkipSection = true;
						continue;
					}

					// The section's entry becomes the parent for new values, and the cursor is
					// sent back to the root.
					keyName = section;
					sect = null;
					sect = curEntry;
					OpenKey(String.valueOf(delimiter), false);
				} else {
					if (!SkipSection) {
						boolean isWString = false;
						Vector ResArray = new Vector();
						Res = ParseLine(S, ResArray);

						// Lines without a separator are named by their number.
						if (Res == false) {
							// A line with no separator becomes a value named after the line
							// counter, with empty text. For example, the fifth line read gives a
							// value named "5".
							valName = S1;
							S = String.valueOf(num);
						} else {
							S = (String) ResArray.get(0);
							S1 = (String) ResArray.get(1);
						}

						if (S1 == null)
							S1 = "";
						if (S == null)
							S = "";
						ind = -1;
						// "name[n]" is element n of a multi-string value.
						if (S.charAt(S.length() - 1) == ']') {
							// The index is the text between the first '[' and the final ']'. A
							// missing bracket or a non-numeric index sets the name to null and the
							// index to -1.
							StartPos = -1;
							for (int k = 0; k < S.length(); k++) {
								if (S.charAt(k) == '[') {
									StartPos = k;
									break;
								}
							}

							EndPos = -1;
							for (int k = StartPos + 1; k < S.length(); k++) {
								if (S.charAt(k) == ']') {
									EndPos = k;
									break;
								}
							}

							if (StartPos == -1 || EndPos == -1) {
								S = null;
								ind = -1;
							} else {
								String indexText = S.substring(StartPos + 1,
										S.length() - 1);
								S = S.substring(0, StartPos);
								try {
									ind = Integer.parseInt(indexText.trim());
								} catch (NumberFormatException e) {
									S = null;
									ind = -1;
								}
							}

						}
						valName = S;

						// An existing entry is reused. A plain line clears it, and an indexed line
						// turns a value that is not a list into an empty byte-string list. A new
						// entry is attached to the current section.
						entry = GetValueEntry(keyName, valName);
						if (entry != null) {
							if (ind == -1)
								entry.Invalidate();
							if ((ind >= 0)
									&& (entry.FValueData.ValueType != 4 && entry.FValueData.ValueType != 8)) {
								entry.Invalidate();
								entry.FValueData.ValueType = 4;
								entry.FValueData.MStrValue = new Vector();
							}
						} else {
							if (valName == null)
								continue;
							entry = new MCTreeItem();
							entry.FValueName = valName;
							valName = null;
							entry.SetParent(sect);
						}

						if (valName != null) {
							val = null;
						}

						// Indexed elements are appended in file order, and the number only matters
						// when it is 0. Index 0 switches the entry, if needed, to the kind that
						// matches its first element: the mark prefix gives a wide-string list (8),
						// anything else a byte-string list (4). Example: 'L[0]=a' then 'L[1]=b'
						// give type 4 holding "a" and "b" as bytes.
						if (ind != -1) {
							isWString = false;
							if (S1 != null && S1.length() > 2) {
								String t = S1.substring(0, 3);
								if (t.equals("ï»¿"))
									isWString = true;
							}

							if (0 == ind) {
								if (isWString == false
										&& entry.FValueData.ValueType != 4) {
									entry.Invalidate();
									entry.FValueData.ValueType = 4;
									entry.FValueData.MStrValue = new Vector();
								} else if (isWString
										& entry.FValueData.ValueType != 8) {
									entry.Invalidate();
									entry.FValueData.ValueType = 8;
									entry.FValueData.MWideStrValue = new Vector();
								}

							}
							if (entry.FValueData.ValueType == 4) {
								entry.FValueData.MStrValue
										.add(DecodeAnsiString(S1));
							} else if (isWString)
								entry.FValueData.MWideStrValue
										.add(DecodeUTF8string(S1));
							else
								entry.FValueData.MWideStrValue
										.add(DecodeAnsiString(S1));

							continue;
						}

						// Type inference, where the first match wins: "true" or "false", in any
						// case and with surrounding spaces, becomes a boolean.
						boolean ok = false;
						String lowered = S1.toLowerCase().trim();
						ok = lowered.equals("false");
						if (!ok)
							ok = lowered.equals("true");
						if (ok) {
							entry.FValueData.ValueType = 1;
							if (lowered.equals("true"))
								entry.FValueData.BoolValue = true;
							else
								entry.FValueData.BoolValue = false;
							continue;
						}
						int IntValue;

						// Whole decimal numbers that fit in an int become type 2, for example
						// "42".
						try {
							IntValue = Integer.parseInt(S1.trim());
							entry.FValueData.ValueType = 2;
							entry.FValueData.IntValue = IntValue;
							continue;

						} catch (NumberFormatException e) {
						}

						double DoubleValue;
						// A double is only accepted when Java's own formatting reproduces the
						// trimmed text. "3.5" is stored as type 6, while "3.50" or "1e3"
						// (formatted as "1000.0") fall through and stay strings.
						try {
							DoubleValue = Double.valueOf(S1.trim())
									.doubleValue();
							// Only exact round-trip text counts as a double.
							if (S1.trim().equals(String.valueOf(DoubleValue)))
								ok = true;
							else
								throw new NumberFormatException();

							entry.FValueData.ValueType = 6;
							entry.FValueData.DoubleValue = DoubleValue;
							continue;

						} catch (NumberFormatException e) {
						}

						// Text that starts with the hex prefix written by Data2Str, in either
						// case, becomes binary data. Str2Data gives null if the digits are not
						// valid hex.
						if ((S1 != null ) &&(S1.length() > 3)
								&& (S1.trim().toLowerCase().substring(0, 4)
										.equals("454c"))) {
							entry.FValueData.ValueType = 5;
							entry.FValueData.DataValue = Str2Data(S1);
							continue;
						}

						// Text that starts with the mark written by EncodeUTF8string is decoded
						// back into a wide string.
						if ((S1 != null) && (S1.length() > 2)
								&& (S1.substring(0, 3).equals("ï»¿"))) {
							entry.FValueData.ValueType = 7;
							S1 = DecodeUTF8string(S1);
							entry.FValueData.WideStrValue = S1;
							continue;
						}
						// Anything else is kept as its bytes, type 3.
						entry.FValueData.ValueType = 3;
						entry.FValueData.StrValue = DecodeAnsiString(S1);
					}
				}
			}
		}
	}

	/**
	 * Reads records until the stream reports no more bytes, in the layout IntSaveBinKey writes.
	 * Each record starts with a boolean. True marks a key record carrying the key path. False
	 * marks a value record carrying the name, a type byte, a little-endian byte length and the
	 * data. Relative key paths are placed under OpenAt, and values go into the key named by the
	 * last key record.
	 */
	private void IntLoadBinKey(DataInputStream stream, String OpenAt)
			throws IOException {
		boolean IsKey, SkipSection;
		String keyName, value, section = null;
		byte ValueType;

		MCTreeItem sect;
		MCTreeItem entry = null;

		int len, i;

		sect = root;
		keyName = null;
		SkipSection = false;
		if (OpenAt.equals(""))
			OpenAt = "" + delimiter;
		if (OpenAt.charAt(OpenAt.length() - 1) != delimiter)
			OpenAt = OpenAt + delimiter;

		// Creates OpenAt and takes its entry as the first parent, then puts the cursor back where
		// it was.
		value = currentKey;
		OpenKey(OpenAt, true);
		sect = curEntry;
		OpenKey(value, false);

		while (stream.available() > 0) {
			value = "";
			section = "";
			IsKey = stream.readBoolean();
			section = EncodeAnsiString(ReadAnsiString(stream, -1));

			if (IsKey) {

				// Paths without a leading delimiter are relative to OpenAt. IntSaveBinKey writes
				// child keys of the root this way, so "A\B" read at the root opens "\A\B".
				if ((section != null) && (section.length() > 0)
						&& (section.charAt(0) != delimiter))
					section = OpenAt + section;
				// A key that cannot be opened sets SkipSection; the payload of later value records
				// is then skipped using their length field.
				if (!OpenKey(section, true)) {
					SkipSection = true;
					continue;
				}
				keyName = section;
				sect = null;
				sect = curEntry;
				OpenKey(String.valueOf(delimiter), false);
			} else {
				// IntSaveBinKey writes a key record before any value, so in a stream it produced
				// keyName is already set when a value record arrives.
				entry = GetValueEntry(keyName, section);

				ValueType = (byte) stream.read();

				len = turn_int(stream.readInt());

				if (SkipSection) {
					stream.skip(len);
					continue;
				}

				if (entry != null) {
					// The entry's old storage is only replaced when the byte-string list type is
					// entered or left. In all other cases the fields are reused and overwritten
					// below.
					if (((ValueType == 4) ^ (entry.FValueData.ValueType == 4))) {
						if (ValueType == 8)
							{
								entry.FValueData.ValueType = 8;
								entry.FValueData.MWideStrValue = new Vector();

							}
						else
						{

						if (ValueType == 4) {
							entry.FValueData.ValueType = 4;
							entry.FValueData.MStrValue = new Vector();
						} else
							entry.Invalidate();
						}
					}
				} else {
					entry = new MCTreeItem();
					entry.FValueName = section;
					entry.SetParent(sect);
				}
				entry.FValueData.ValueType = ValueType;
				switch (ValueType) {

				// Booleans, ints and doubles are read by their fixed size and ignore len, which
				// the writer sets to 1, 4 and 8 for them.
				case 1: {
					entry.FValueData.BoolValue = stream.readBoolean();
					break;
				}
				case 2: {
					i = stream.readInt();
					entry.FValueData.IntValue = turn_int(i);
					break;
				}
				case 3: {
					entry.FValueData.StrValue = ReadAnsiString(stream, len);
					break;
				}

				// len is the total element payload: four length bytes plus the data, per element.
				// It is used up element by element, after any existing element vector is replaced
				// by an empty one. Example: the elements "ab" and "" give len 6 + 4 = 10.
				case 4: {
					if (entry.FValueData.MStrValue != null)
						entry.FValueData.MStrValue = new Vector();
					byte[] bs;
					// Each element is a length-prefixed byte string.
					while (len > 0) {
						bs = ReadAnsiString(stream, -1);
						if (bs == null)
							bs = new byte[0];
						entry.FValueData.MStrValue.add(bs);
						len -= 4 + bs.length;
					}
					break;
				}
				case 5: {
					byte[] b = null;
					b = new byte[len];
					entry.FValueData.DataValue = b;
					stream.read(b, 0, len);
					break;
				}

				case 6: {
					double d1 = stream.readDouble();
					entry.FValueData.DoubleValue = turn_double(d1);
					break;
				}
				case 7: {
					entry.FValueData.WideStrValue = ReadWideString(stream, len);
					break;
				}

				// Works like type 4, except each element costs four bytes plus two per char.
				case 8: {
					if (entry.FValueData.MWideStrValue != null)
						entry.FValueData.MWideStrValue = new Vector();
					while (len > 0) {
						value = ReadWideString(stream, -1);
						entry.FValueData.MWideStrValue.add(value);
						len -= 4 + value.length() * 2;
					}
					break;
				}
				}
			}
		}
	}

	/**
	 * Writes aCurEntry's values as text lines under a '[OpenAt]' header, then recurses into each
	 * child key with the path extended by the delimiter. The root is saved with OpenAt null, which
	 * leaves out its header. Its child keys then get relative section names such as 'A' and 'A\B',
	 * which IntLoadKey resolves against its own OpenAt.
	 */
	private void IntSaveKey(DataOutputStream stream, String OpenAt,
			MCTreeItem aCurEntry) throws IOException {

		int i;
		String S;
		MCTreeItem val;
		MCTreeItem FCurEntry;

		FCurEntry = aCurEntry;
		if (OpenAt != null)
			stream.writeBytes("\n[" + OpenAt + "]\n");

		for (i = 1; i <= FCurEntry.FChildren.size(); i++) {
			val = (MCTreeItem) FCurEntry.FChildren.elementAt(i - 1);
			if ((val.FValueName != null) && (val.FValueName.charAt(0) != '#'))
				S = val.FValueName + divChar;
			else
				S = null;

			switch (val.FValueData.ValueType) {
			case 0: {
				break;
			}
			case 1: {
				// Simple mode writes booleans as 1 or 0, which reload as ints; ReadBool accepts
				// both.
				if (simple)
					S = S + (val.FValueData.BoolValue ? 1 : 0);
				else
					S = S + (new Boolean(val.FValueData.BoolValue)).toString();
				stream.writeBytes(S + "\n");
				break;
			}
			case 2: {
				S = S + Integer.toString(val.FValueData.IntValue);
				stream.writeBytes(S + "\n");
				break;
			}
			case 3: {
				S = S + (EncodeAnsiString(val.FValueData.StrValue));
				stream.writeBytes(S + "\n");
				break;
			}
			// Each list element gets its own line, 'name[i]=text' with i counted from 0, which is
			// the form IntLoadKey gathers back into a list.
			case 4: {
				S = "";
				for (int ii = 1; ii <= val.FValueData.MStrValue.size(); ii++) {
					stream.writeBytes(val.FValueName + "[" + (ii - 1) + "]"
							+ divChar
							+ EncodeAnsiString((byte[]) (val.FValueData.MStrValue
									.elementAt(ii - 1))) + "\n");

				}
				break;
			}
			case 5: {
				S = S + (Data2Str(val.FValueData.DataValue));
				stream.writeBytes(S + "\n");
				break;
			}
			case 6: {
				S = S + (Double.toString(val.FValueData.DoubleValue));
				stream.writeBytes(S + "\n");
				break;
			}
			case 7: {
				// Wide strings are written as their mark-prefixed UTF-8 chars; writeBytes keeps
				// their low bytes, which are exactly the UTF-8 bytes.
				S = S + (EncodeUTF8string(val.FValueData.WideStrValue));
				stream.writeBytes(S + "\n");
				break;
			}
			case 8: {
				S = "";
				for (int ii = 1; ii <= val.FValueData.MWideStrValue.size(); ii++) {
					String k_checkstring = EncodeUTF8string((String) (val.FValueData.MWideStrValue
							.elementAt(ii - 1)));
					stream.writeBytes(val.FValueName + "[" + (ii - 1) + "]"
							+ divChar + k_checkstring + "\n");

				}
				break;
			}

			}
		}
		// Subkeys are written only after all values of this key, so each section's value lines
		// follow its own header before the next header starts.
		for (i = 1; i <= FCurEntry.FChildren.size(); i++) {
			val = (MCTreeItem) FCurEntry.FChildren.elementAt(i - 1);
			if (val.FIsKey) {
				if (OpenAt != null)
					IntSaveKey(stream, OpenAt + delimiter + val.FValueName, val);
				else
					IntSaveKey(stream, val.FValueName, val);
			}
		}
	}

	/**
	 * Writes a key record for aCurEntry: true, then OpenAt as a length-prefixed string, with
	 * length 0 for the root's null path. One record follows per typed value, then the method
	 * recurses into child keys. Child paths of the root carry no leading delimiter, which
	 * IntLoadBinKey treats as relative to its OpenAt.
	 */
	private void IntSaveBinKey(DataOutputStream stream, String OpenAt,
			MCTreeItem aCurEntry) throws IOException {

		int i, i2;
		String section;
		MCTreeItem val, sect;
		int check;

		sect = aCurEntry;
		stream.writeBoolean(true);
		WriteAnsiString(stream, DecodeAnsiString(OpenAt), true);

		for (i = 1; i <= sect.FChildren.size(); i++) {
			val = (MCTreeItem) sect.FChildren.elementAt(i - 1);
			// Entries of type 0 are not written.
			if (val.FValueData.ValueType != 0) {

				stream.writeBoolean(false);
				section = val.FValueName;
				WriteAnsiString(stream, DecodeAnsiString(section), true);

				stream.write(val.FValueData.ValueType);

				// Size in bytes of the value data that follows.
				switch (val.FValueData.ValueType) {


				// The length lets the reader skip or split the payload, so it must match exactly
				// what the second switch writes. Example: a type 3 value of 5 bytes gives 5, and a
				// type 7 "hi" gives 4.
				case 1: {
					i2 = 1;
					break;
				}
				case 2: {
					i2 = 4;
					break;
				}
				case 3: {
					if (val.FValueData.StrValue != null)
						i2 = val.FValueData.StrValue.length;
					else
						i2 = 0;
					break;
				}
				case 4: {
					i2 = 0;
					for (int ii = 1; ii <= val.FValueData.MStrValue.size(); ii++) {
						check = 4
								+ ((byte[]) (val.FValueData.MStrValue
										.elementAt(ii - 1))).length;
						i2 += check;
					}
					break;
				}
				case 5: {
					if (val.FValueData.DataValue != null)
						i2 = val.FValueData.DataValue.length;
					else
						i2 = 0;
					break;
				}
				case 6: {
					i2 = 8;
					break;
				}
				case 7: {
					if (val.FValueData.WideStrValue != null)
						i2 = val.FValueData.WideStrValue.length() * 2;
					else
						i2 = 0;
					break;
				}
				case 8: {
					i2 = 0;
					for (int ii = 1; ii <= val.FValueData.MWideStrValue.size(); ii++)
						i2 += 4
								+ ((String) val.FValueData.MWideStrValue
										.elementAt(ii - 1)).length() * 2;
					break;
				}
				default:
					i2 = 0;
				}

				// Byte-swapping keeps numbers in the stream little-endian, matching turn_int on
				// reading.
				stream.writeInt(turn_int(i2));

				switch (val.FValueData.ValueType) {

				case 1: {
					stream.writeBoolean(val.FValueData.BoolValue);
					break;
				}
				case 2: {
					stream.writeInt(turn_int(val.FValueData.IntValue));
					break;
				}
				case 3: {
					WriteAnsiString(stream, val.FValueData.StrValue, false);
					break;
				}
				case 4: {
					for (int ii = 1; ii <= val.FValueData.MStrValue.size(); ii++)
						WriteAnsiString(stream,
								((byte[]) (val.FValueData.MStrValue
										.elementAt(ii - 1))), true);
					break;
				}
				case 5: {
					stream.write(val.FValueData.DataValue);
					break;
				}
				case 6: {
					stream.writeDouble(turn_double(val.FValueData.DoubleValue));
					break;
				}
				case 7: {
					WriteWideString(stream, val.FValueData.WideStrValue, false);
					break;
				}
				case 8: {
					for (int ii = 1; ii <= val.FValueData.MWideStrValue.size(); ii++)
						WriteWideString(stream, ((String) (val.FValueData.MWideStrValue
								.elementAt(ii - 1))), true);

					break;
				}

				}
			}
		}

		for (i = 1; i <= sect.FChildren.size(); i++) {
			val = (MCTreeItem) sect.FChildren.elementAt(i - 1);
			if (val.FIsKey)
				if (OpenAt != null)
					IntSaveBinKey(stream, OpenAt + delimiter + val.FValueName,
							val);
				else
					IntSaveBinKey(stream, val.FValueName, val);
		}
	}

	/**
	 * Looks a name up inside KeyName without creating anything, then puts the cursor back. A null
	 * ValueName returns the key's own entry, except for the root, which gives null. A null KeyName
	 * searches the current key, since OpenKey accepts null without moving.
	 */
	protected MCTreeItem GetValueEntry(String KeyName, String ValueName) {
		MCTreeItem entry;
		String s = "";
		entry = null;
		s = currentKey;
		if (OpenKey(KeyName, false))
			if (ValueName != null)
				entry = curEntry.GetValue(ValueName);
			else if (curEntry != root)
				entry = curEntry;

		OpenKey(s, false);
		return entry;
	}

	/**
	 * Splits a line at the first divChar outside double quotes into a name and a value, keeping
	 * the quote characters. Returns whether a divChar was found. Example: '"k=1"=v' gives the name
	 * '"k=1"' and the value 'v', while 'name="a=b"' gives 'name' and '"a=b"'.
	 */
	protected boolean ParseLine(String S, Vector Result) {
		int i;

		boolean InQuotes, ok;
		String section, value;
		ok = false;
		InQuotes = false;
		i = 0;
		section = "";
		value = "";

		for (i = 0; i < S.length(); i++) {
			if (!InQuotes) {
				if (S.charAt(i) == '"')
					InQuotes = true;

				if (comment != null
						&& comment.equals(S.substring(i, i + comment.length()
								- 1))) {
					break;
				}

				if ((S.charAt(i) == divChar) && (!ok))
					ok = true;
				else if (ok == true)
					value = value + (S.charAt(i));
				else
					section = section + (S.charAt(i));
			} else {
				if (S.charAt(i) == '"')
					InQuotes = false;
				if (ok)
					value = value + (S.charAt(i));
				else
					section = section + (S.charAt(i));
			}
		}
		Result.clear();
		Result.add(section);
		Result.add(value);

		return ok;

	}

	/**
	 * Starts with an empty root as the cursor at the path "\", lazy writing on, ';' comments, '='
	 * separator and text mode. path stays empty until it is set.
	 */
	public MCDataTree() {
		super();
		root = new MCTreeItem();
		delimiter = '\\';
		currentKey = "" + delimiter;
		curEntry = root;
		lazyWrite = true;
		comment = ";";
		divChar = '=';
		simple = false;
		modified = false;
		binaryMode = false;
		path = "";
	}

	/**
	 * Drops every key and value, returns the cursor to the root and always reports true.
	 */
	public boolean Clear() {
		root.FChildren.clear();
		currentKey = "" + delimiter;
		curEntry = root;
		modified = true;
		return true;
	}

	public boolean ClearKey(String KeyName) throws IOException {
		MCTreeItem entry;

		// Only a key entry is cleared; a missing key, the root or a value name gives false.
		entry = GetValueEntry(KeyName, null);
		if ((entry != null) && (entry.FIsKey == true)) {
			entry.FChildren.clear();
			if (!lazyWrite)
				Save();
			modified = true;
			return true;
		} else
			return false;
	}

	/**
	 * Opens KeyName, creating it if needed, and returns a typeless entry for ValueName there. That
	 * is a new child of the key, or the existing entry with its data invalidated. On success the
	 * cursor stays at KeyName, so callers that need it back, such as the Write methods, re-open
	 * their saved path. On failure the cursor is restored here.
	 */
	public MCTreeItem CreateValue(String KeyName, String ValueName) {
		String s;
		MCTreeItem entry;
		s = currentKey;
		if (OpenKey(KeyName, true)) {
			entry = GetValueEntry(KeyName, ValueName);
			if (entry == null) {
				entry = new MCTreeItem();
				entry.FValueName = ValueName;
				entry.SetParent(curEntry);
			} else
				entry.Invalidate();
			modified = true;
			entry.FValueData.ValueType = 0;
			return entry;

		} else {
			OpenKey(s, false);
			return null;
		}
	}

	/**
	 * Removes a value or, with a null ValueName, the key itself with everything beneath it. The
	 * root cannot be removed.
	 */
	public boolean Delete(String KeyName, String ValueName) {
		MCTreeItem Entry;
		Entry = GetValueEntry(KeyName, ValueName);
		if ((Entry == null) || (Entry == root)) {
			return false;
		}

		// If the cursor is on the removed key, it moves to the parent and its path is cut at the
		// last delimiter, for example "\A\B" becomes "\A".
		if (curEntry == Entry) {
			curEntry = Entry.GetParent();
			for (int i = currentKey.length() - 1; i >= 0; i--)
				if (currentKey.charAt(i) == delimiter) {
					currentKey = currentKey.substring(0, i);
					break;
				}
		}
		Entry.FParent.FChildren.remove(Entry);
		modified = true;
		return true;
	}

	/**
	 * Appends the names of the direct child keys to list, without clearing it first. Returns false
	 * when KeyName does not exist; the cursor is restored either way.
	 */
	public boolean EnumSubKeys(String KeyName, Vector list) {
		String s;
		MCTreeItem child;
		s = currentKey;
		if (OpenKey(KeyName, false)) {
			Enumeration en = curEntry.FChildren.elements();
			while (en.hasMoreElements()) {
				child = (MCTreeItem) en.nextElement();
				if (child.FIsKey)
					list.add(child.FValueName);
			}
			en = null;
			OpenKey(s, false);
			return true;
		} else {
			OpenKey(s, false);
			return false;
		}
	}

	/**
	 * Works like EnumSubKeys but lists only entries that are not keys.
	 */
	public boolean EnumValues(String KeyName, Vector list) {
		String s;
		MCTreeItem child;
		s = currentKey;
		if (OpenKey(KeyName, false)) {
			Enumeration en = curEntry.FChildren.elements();
			while (en.hasMoreElements()) {
				child = (MCTreeItem) en.nextElement();
				if (child.FIsKey == false)
					list.add(child.FValueName);
			}
			en = null;
			OpenKey(s, false);
			return true;
		} else {
			OpenKey(s, false);
			return false;
		}
	}

	/**
	 * Resolves KeyName against the cursor without touching the tree, and drops one trailing
	 * delimiter. With the cursor at "\A": "B" gives "\A\B", "\X\" gives "\X", and null or "" gives
	 * "\A".
	 */
	public String FullKey(String KeyName) {
		String S = null;
		if ((KeyName == null) || (KeyName.length() < 1))
			S = currentKey;
		else if (KeyName.charAt(0) == delimiter)
			S = KeyName;
		else if (currentKey.equals("" + delimiter))
			S = delimiter + KeyName;
		else
			S = currentKey + delimiter + KeyName;
		if ((S.length() > 1) && (S.charAt(S.length() - 1) == delimiter))
			S = S.substring(0, S.length() - 1);
		return S;
	}

	/**
	 * Returns 0 both for a missing value and for an entry that has no type yet.
	 */
	public int GetValueType(String KeyName, String ValueName) {
		MCTreeItem entry;
		entry = GetValueEntry(KeyName, ValueName);
		if (entry != null)
			return entry.FValueData.ValueType;
		else
			return 0;
	}

	/**
	 * Checks without creating anything, and always restores the cursor.
	 */
	public boolean KeyExists(String Key) {
		String s;
		boolean res;
		s = currentKey;
		res = OpenKey(Key, false);
		OpenKey(s, false);
		return res;
	}

	/**
	 * Hook methods with empty bodies for subclasses to override. They run around Load,
	 * LoadFromStream, Save and SaveToStream, with the After hooks called from finally blocks.
	 */
	public void BeforeLoad() {
	}

	public void AfterLoad() {
	}

	public void BeforeSave() {
	}

	public void AfterSave() {
	}

	/**
	 * Replaces the whole tree with the stream's content, in the format chosen by binaryMode. The
	 * stream is not closed here.
	 */
	public void LoadFromStream(DataInputStream stream) throws IOException {

		BeforeLoad();
		try {

			root.FChildren.clear();
			currentKey = "" + delimiter;
			curEntry = root;
			if (binaryMode)
				IntLoadBinKey(stream, "" + delimiter);
			else {
				Vector list = new Vector();
				LoadListFromStream(list, stream);
				IntLoadKey(list, 0, "" + delimiter);
			}

		} finally {
			AfterLoad();
		}

		return;
	}

	/**
	 * Writes the whole tree in the current format; text output starts with the comment-prefixed
	 * warning line. The stream is neither flushed nor closed here.
	 */
	public void SaveToStream(DataOutputStream stream) throws IOException {
		BeforeSave();
		try {
			if (binaryMode) {
				IntSaveBinKey(stream, null, root);
			} else {
				if (warningMessage != null)
					WriteAnsiString(stream, DecodeAnsiString(comment
							+ warningMessage + "\n"), false);

				IntSaveKey(stream, null, root);
			}
		} finally {
			AfterSave();
		}

		return;
	}

	/**
	 * Replaces the tree with the content of the file at path. The old content is cleared before
	 * the file is opened, so a missing file leaves the tree empty and throws. Returns true
	 * whenever it returns normally.
	 */
	public boolean Load() throws IOException {

		DataInputStream stream = null;
		Vector list = null;
		BeforeLoad();
		try {
			root.FChildren.clear();
			currentKey = "" + delimiter;
			curEntry = root;

			stream = new DataInputStream(new BufferedInputStream(
					new FileInputStream(path)));

			if (stream != null) {
				if (binaryMode) {
					IntLoadBinKey(stream, "" + delimiter);
				} else {
					list = new Vector();
					LoadListFromStream(list, stream);
					IntLoadKey(list, 0, "" + delimiter);
				}

			}
		}

		finally {
			AfterLoad();
		}
		return true;
	}

	/**
	 * Reloads from path and discards any exception.
	 */
	public void Loaded() {
		if (this.path != null)
			try {
				Load();
			} catch (Exception E) {
			}
	}

	/**
	 * Moves the value ValueName from Section to the existing key ToSection by re-parenting it;
	 * neither key is created. Returns false, with the cursor restored, if any part is missing.
	 */
	public boolean MoveEntry(String Section, String ValueName,
			String ToSection) {
		MCTreeItem entry;
		String s;
		s = currentKey;
		if (OpenKey(Section, false)) {
			entry = curEntry.GetValue(ValueName);
			if ((entry != null) && OpenKey(ToSection, false)) {
				entry.SetParent(curEntry);
				OpenKey(s, false);
				return true;
			}
		}
		OpenKey(s, false);
		return false;
	}

	/**
	 * Copies a value into ToSection of ToTree through CreateValue and DubFrom. When Section is
	 * exactly the delimiter and ValueName is null, the whole tree is copied. The result only turns
	 * false when DubFrom reports failure, so a missing source copies nothing and still gives true.
	 */
	public boolean CopyToDataTree(String Section, String ValueName,
			MCDataTree ToTree, String ToSection, boolean Overwrite,
			boolean AllowNew) {
		MCTreeItem src, dst;
		boolean res;
		src = null;
		res = true;
		if (Section.equals(String.valueOf(delimiter)) && (ValueName == null))
			src = root;
		else {
			src = GetValueEntry(Section, ValueName);
		}
		if (src != null) {
			dst = ToTree.CreateValue(ToSection, ValueName);
			if (dst != null)
				res = res && dst.DubFrom(src, Overwrite, AllowNew);
		}
		return res;
	}

	public boolean CopyEntry(String Section, String ValueName, String ToSection,
			boolean Overwrite, boolean AllowNew) {
		return CopyToDataTree(Section, ValueName, this, ToSection, Overwrite,
				AllowNew);
	}

	/**
	 * Moves the cursor to location, optionally creating missing keys. The path is relative to the
	 * cursor unless it starts with the delimiter. Null, or a location equal to the cursor path
	 * (trimmed, compared case-insensitively), returns true at once. When false comes back part way
	 * through a path, the cursor may be left on an intermediate key. That is why callers save
	 * currentKey and re-open it afterwards.
	 */
	public boolean OpenKey(String location, boolean CanCreate) {

		String section, location2, s;
		MCTreeItem entry;
		section = null;

		if (location == null)
			return true;

		if (location.toLowerCase().trim().equals(
				currentKey.toLowerCase().trim()))
			return true;
		location2 = location;
		int i = 0;

		// In simple mode every key is a direct child of the root.
		if (simple) {
			// Example: "\A\B" names the single root-level key "A\B", because no splitting takes
			// place in this mode.
			curEntry = root;
			currentKey = "" + delimiter;
			if (location2.charAt(0) == delimiter)
				location2 = location2.substring(1, location2.length());
			entry = root.GetValue(location2);
			if (entry != null) {
				curEntry = entry;
				currentKey = delimiter + location2;
				return true;
			} else if (CanCreate) {
				entry = new MCTreeItem();
				entry.FIsKey = true;
				entry.FValueName = location2;
				entry.SetParent(root);
				modified = true;
				curEntry = entry;
				currentKey = delimiter + location2;
				return true;
			}

			return false;
		}

		// An absolute path restarts at the root. A relative one continues from curEntry, with a
		// trailing delimiter added to currentKey so that components can be appended.
		if ((location2 != null) && (location2.length() > 0)
				&& (location2.charAt(0) == delimiter)) {
			curEntry = root;
			currentKey = "" + delimiter;
			entry = root;
			location2 = location2.substring(1, location2.length());
		} else {
			entry = curEntry;
			if (!currentKey.equals("" + delimiter))
				currentKey = currentKey + delimiter;
		}

		// An empty remainder, as for the location "\", stops at the starting key.
		if (location2.length() < 1) {
			return true;
		}
		if (location2.charAt(location2.length() - 1) == delimiter)
			location2 = location2.substring(0, location2.length() - 1);

		// Walk the path one component at a time.
		do {
			// Example from the cursor "\A" with location "B\C", where B is an existing key, C is
			// missing and CanCreate is true. currentKey grows from "\A\" to "\A\B\" to "\A\B\C\",
			// C is created under B, and the trailing delimiter is then cut, leaving "\A\B\C".
			i = -1;
			for (int k = 0; k < location2.length(); k++) {
				if (location2.charAt(k) == delimiter) {
					i = k;
					break;
				}
			}

			if (i > -1) {

				s = location2.substring(0, i);
				// An empty component, from two delimiters in a row, makes the whole open fail.
				if (s.length() < 1)
					return false;
				location2 = location2.substring(i + 1);
			} else {
				s = location2;
				location2 = "";
			}


			entry = entry.GetValue(s);
			if (entry == null) {
				if (!CanCreate)
					return false;
				else {
					currentKey = currentKey + s + delimiter;
					entry = new MCTreeItem();
					entry.FIsKey = true;
					entry.FValueName = s;
					entry.SetParent(curEntry);
					modified = true;
				}
			} else if (entry.FIsKey == false) {
				// A value of the same name blocks the path unless CanCreate is set; in that case
				// the value entry is turned into a key in place.
				if (!CanCreate)
					return false;
				else {
					entry.FIsKey = true;
					modified = true;
					currentKey = currentKey + s + delimiter;
				}
			} else
				currentKey = currentKey + s + delimiter;
			curEntry = entry;

		} while (location2.length() >= 1);

		if ((currentKey.length() > 1)
				&& (currentKey.charAt(currentKey.length() - 1) == delimiter))
			currentKey = currentKey.substring(0, currentKey.length() - 1);
		return true;
	}

	/**
	 * Returns the last component of the resolved path, for example "\A\B" gives "B".
	 */
	public String OwnKey(String KeyName) {
		String S = FullKey(KeyName);
		int i;
		int j = S.length();
		i = -1;
		for (int k = j - 1; k >= 0; k--) {
			if (S.charAt(k) == delimiter) {
				i = k;
				break;
			}
		}
		if (i < 0)
			return S;
		else
			return S.substring(i + 1);
	}

	/**
	 * Returns the resolved path up to its last delimiter. "\A\B" gives "\A", and a top-level key
	 * such as "\A" gives the root "\".
	 */
	public String ParentKey(String KeyName) {
		String S = FullKey(KeyName);
		int i;
		int j = S.length();
		i = -1;
		for (int k = j - 1; k >= 0; k--) {
			if (S.charAt(k) == delimiter) {
				i = k;
				break;
			}
		}
		if (i < 1)
			return delimiter + "";
		else
			return S.substring(0, i);
	}


	/**
	 * Sets b to Default first, then overwrites it from a boolean value, or from an int value
	 * treated as true when nonzero. Returns true only for those two types.
	 */
	public boolean ReadBool(String KeyName, String ValueName, boolean Default,
			BooleanHolder b) {
		boolean Res;
		MCTreeItem entry;
		b.setB(Default);
		entry = GetValueEntry(KeyName, ValueName);
		Res = false;
		if (entry != null) {
			if (entry.FValueData.ValueType == 1) {
				Res = true;
				b.setB(entry.FValueData.BoolValue);
			} else if (entry.FValueData.ValueType == 2) {
				Res = true;
				b.setB(entry.FValueData.IntValue != 0);
			}
		}
		return Res;
	}

	/**
	 * Takes ints directly and parses byte or wide strings as decimal. Text that cannot be parsed
	 * sets 0, not Default, and returns false. Other types, or a missing value, give Default and
	 * false.
	 */
	public boolean ReadInteger(String KeyName, String ValueName, int Default,
			IntegerHolder i) {
		MCTreeItem entry;
		boolean Res;
		Res = false;
		entry = GetValueEntry(KeyName, ValueName);
		if (entry != null) {
			if (entry.FValueData.ValueType == 2)
			{
				Res = true;
				i.setI(entry.FValueData.IntValue);

			} else if (entry.FValueData.ValueType == 3)
			{
				try {
					i.setI(Integer.parseInt(EncodeAnsiString(entry.FValueData.StrValue)));
					Res = true;
				} catch (NumberFormatException e) { i.setI(0);}
			} else if (entry.FValueData.ValueType == 7)
			{
				try {
					i.setI(Integer.parseInt(entry.FValueData.WideStrValue));
					Res = true;
				} catch (NumberFormatException e) {	i.setI(0);
				}
			} else
				i.setI(Default);

		} else
			i.setI(Default);

		return Res;
	}

	/**
	 * Replaces Results with the byte-array elements of a type 4 value. Any other type leaves
	 * Results untouched and returns false.
	 */
	public boolean ReadMultiString(String KeyName, String ValueName,
			Vector Results) {
		MCTreeItem entry;
		entry = GetValueEntry(KeyName, ValueName);
		if ((entry != null) && (entry.FValueData.ValueType == 4)) {
			Results.clear();
			Results.addAll(entry.FValueData.MStrValue);
			return true;
		}
		return false;
	}

	/**
	 * Works the same for type 8, whose elements are Strings.
	 */
	public boolean ReadMultiWideString(String KeyName, String ValueName,
			Vector Results) {
		MCTreeItem entry;
		entry = GetValueEntry(KeyName, ValueName);

		if ((entry != null) && (entry.FValueData.ValueType == 8)) {
			Results.clear();
			Results.addAll(entry.FValueData.MWideStrValue);
			return true;
		}
		return false;
	}

	/**
	 * Renders most types as text: lists in Vector's "[a, b]" form, booleans as "true" or "false",
	 * and binary in Data2Str hex form. Doubles (type 6) and typeless entries fall back to Default
	 * and return false.
	 */
	public boolean ReadWideString(String KeyName, String ValueName,
			String Default, ObjectHolder s) {

		MCTreeItem entry;
		entry = GetValueEntry(KeyName, ValueName);
		if (entry != null) {
			if (entry.FValueData.ValueType == 4) {
				Vector v = new Vector();
				for (int i = 0; i < entry.FValueData.MStrValue.size(); i++)
					v.add(EncodeAnsiString((byte[]) entry.FValueData.MStrValue.elementAt(i)));
				s.setCargo(v.toString());
				return true;
			} else if (entry.FValueData.ValueType == 8) {
				s.setCargo(entry.FValueData.MWideStrValue.toString());
				return true;
			} else if (entry.FValueData.ValueType == 3) {
				s.setCargo(EncodeAnsiString(entry.FValueData.StrValue));
				return true;
			} else if (entry.FValueData.ValueType == 7) {
				s.setCargo(entry.FValueData.WideStrValue);
				return true;
			} else if (entry.FValueData.ValueType == 2) {
				s.setCargo(String.valueOf(entry.FValueData.IntValue));
				return true;
			} else if (entry.FValueData.ValueType == 1) {
				if (entry.FValueData.BoolValue)
					s.setCargo("true");
				else
					s.setCargo("false");
				return true;
			} else if (entry.FValueData.ValueType == 5) {
				s.setCargo(Data2Str(entry.FValueData.DataValue));
				return true;
			} else
			s.setCargo(Default);
		} else
			s.setCargo(Default);

		return false;
	}


	/**
	 * Takes the text form from ReadWideString and converts it to bytes, keeping only the low byte
	 * of each char.
	 */
	public boolean ReadString(String KeyName, String ValueName,
			byte[] Default, ObjectHolder b) {
		ObjectHolder s = new ObjectHolder("");
		if (ReadWideString(KeyName, ValueName, "", s)) {
			b.setCargo(DecodeAnsiString((String) s.getCargo()));
			return true;
		} else
			b.setCargo(Default);
		return false;

	}

	/**
	 * Stores a Double in d from a double, an int, or decimal text. Text that cannot be parsed sets
	 * 0.0 and returns false; other types give Default.
	 */
	public boolean ReadDouble(String KeyName, String ValueName,
			double Default, ObjectHolder d) {

		MCTreeItem entry;
		entry = GetValueEntry(KeyName, ValueName);
		if (entry != null) {
			if (entry.FValueData.ValueType == 6) {
				d.setCargo(new Double(entry.FValueData.DoubleValue));
				return true;
			} else if (entry.FValueData.ValueType == 3) {
				try {
					d.setCargo(Double.valueOf(EncodeAnsiString(entry.FValueData.StrValue)));
					return true;
				} catch (NumberFormatException e) { d.setCargo(new Double(0));}
			} else if (entry.FValueData.ValueType == 7) {
				try {
					d.setCargo(Double.valueOf(entry.FValueData.WideStrValue));
					return true;
				} catch (NumberFormatException e) { d.setCargo(new Double(0));}
			} else if (entry.FValueData.ValueType == 2) {
				d.setCargo(new Double(entry.FValueData.IntValue));
				return true;
			} else
			d.setCargo(new Double(Default));
		} else
			d.setCargo(new Double(Default));

		return false;

	}

	/**
	 * Copies as many bytes as fit in Buffer. True only means a binary value exists; the stored
	 * length is not reported.
	 */
	public boolean ReadBinary(String KeyName, String ValueName, byte[] Buffer) {
		MCTreeItem entry;
		entry = GetValueEntry(KeyName, ValueName);
		if ((entry != null) && (entry.FValueData.ValueType == 5)) {
			// copy the stored data into the caller's buffer
			if (Buffer != null && entry.FValueData.DataValue != null)
				System.arraycopy(entry.FValueData.DataValue, 0, Buffer, 0, Math.min(Buffer.length, entry.FValueData.DataValue.length));
			return true;
		} else
			return false;

	}

	/**
	 * Renames a key in place. It refuses the root, names containing the delimiter, and names
	 * already used by a sibling. The sibling path is KeyName up to its last delimiter plus
	 * NewName, so renaming "\A\B" to "C" checks "\A\C".
	 */
	public boolean RenameKey(String KeyName, String NewName) {
		MCTreeItem entry;
		entry = GetValueEntry(KeyName, null);
		if ((entry == null) || (entry == root))
			return false;
		if (NewName.indexOf(delimiter) >= 0)
			return false;
		if (KeyExists(KeyName.substring(0, KeyName.lastIndexOf(delimiter) + 1)
				+ NewName))
			return false;
		entry.FValueName = NewName;
		modified = true;
		return true;
	}

	/**
	 * Refuses the root, a name already present in the same key, and names containing the
	 * delimiter.
	 */
	public boolean RenameValue(String KeyName, String ValName, String NewName) {
		MCTreeItem entry;

		entry = GetValueEntry(KeyName, ValName);
		if (entry == null || (entry == root))
			return false;

		if (GetValueEntry(KeyName, NewName) != null)
			return false;

		if (NewName.indexOf(delimiter) >= 0)
			return false;

		entry.FValueName = NewName;
		modified = true;
		return true;
	}

	/**
	 * Writes the whole tree to the file at path, overwriting it, and closes the file even on
	 * error. modified is only cleared when no exception escapes.
	 */
	public boolean Save() throws IOException {
		DataOutputStream stream;
		boolean ok;
		ok = false;
		BeforeSave();
		try {
			stream = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(path)));
			try {
				if (binaryMode) {
					IntSaveBinKey(stream, null, root);
				} else {
					if (warningMessage != null)
						stream.writeBytes(comment + warningMessage + "\n");

					IntSaveKey(stream, null, root);
				}

				ok = true;

			} finally {
				stream.close();
			}

		} finally {
			AfterSave();
		}

		modified = false;
		return ok;
	}

	/**
	 * Creates or resets the value and gives it type AType. List types get a fresh empty vector;
	 * other types keep only what Invalidate leaves.
	 */
	public void SetValueType(String KeyName, String ValueName, byte AType) {
		MCTreeItem entry;
		entry = CreateValue(KeyName, ValueName);
		if (entry != null) {
			entry.Invalidate();
			entry.FValueData.ValueType = AType;
			if (AType == 4)
				entry.FValueData.MStrValue = new Vector();
			if (AType == 8)
				entry.FValueData.MWideStrValue = new Vector();
		}
		modified = true;
	}

	/**
	 * Returns -1 when KeyName does not exist.
	 */
	public int SubKeysCount(String KeyName) {
		int res;
		Vector list = new Vector();
		res = -1;
		if (EnumSubKeys(KeyName, list))
			res = list.size();

		return res;
	}

	/**
	 * True only for an entry that is not a key; a subkey of the same name does not count.
	 */
	public boolean ValueExists(String KeyName, String ValueName) {
		MCTreeItem Entry;
		String s;
		boolean res;
		s = currentKey;
		res = false;

		if (OpenKey(KeyName, false)) {
			Entry = curEntry.GetValue(ValueName);
			res = (Entry != null) && (Entry.FIsKey == false);
		}

		OpenKey(s, false);

		return res;

	}

	public int ValuesCount(String KeyName) {
		int res;
		Vector list = new Vector();
		res = -1;
		if (EnumValues(KeyName, list))
			res = list.size();

		return res;
	}

	/**
	 * Every Write method follows the same order. It remembers the cursor and opens KeyName,
	 * creating it if needed. CreateValue(null, ...) then places the entry in the key just opened,
	 * the entry is filled, the tree is saved at once if lazyWrite is off, and the remembered path
	 * is re-opened. WriteBinary stores a copy of the first BufSize bytes, padded with zeros if
	 * Buffer is shorter, and is refused in simple mode.
	 */
	public boolean WriteBinary(String KeyName, String ValueName, byte[] Buffer,
			int BufSize) throws IOException {
		MCTreeItem entry;
		String s;
		if (simple)
			return false;
		s = currentKey;
		if (!OpenKey(KeyName, true)) {
			OpenKey(s, false);
			return false;
		}
		entry = CreateValue(null, ValueName);
		entry.FValueData.ValueType = 5;
		entry.FValueData.DataValue = java.util.Arrays.copyOf(Buffer, BufSize);
		modified = true;
		if (!lazyWrite)
			Save();
		OpenKey(s, false);
		return true;
	}

	/**
	 * Refused in simple mode, like WriteBinary and the two list writers.
	 */
	public boolean WriteBool(String KeyName, String ValueName, boolean Value)
			throws IOException {
		MCTreeItem entry;
		String s;
		if (simple)
			return false;
		s = currentKey;
		if (!OpenKey(KeyName, true)) {
			OpenKey(s, false);
			return false;
		}
		entry = CreateValue(null, ValueName);
		entry.FValueData.ValueType = 1;
		entry.FValueData.BoolValue = Value;
		modified = true;
		if (!lazyWrite)
			Save();
		OpenKey(s, false);
		return true;
	}

	public boolean WriteDouble(String KeyName, String ValueName, double Value)
			throws IOException {
		MCTreeItem entry;
		String s;
		s = currentKey;
		if (!OpenKey(KeyName, true)) {
			OpenKey(s, false);
			return false;
		}
		entry = CreateValue(null, ValueName);
		entry.FValueData.ValueType = 6;
		entry.FValueData.DoubleValue = Value;
		modified = true;
		if (!lazyWrite)
			Save();
		OpenKey(s, false);
		return true;
	}

	/**
	 * Allowed in simple mode, unlike the boolean writer.
	 */
	public boolean WriteInteger(String KeyName, String ValueName, int Value)
			throws IOException {
		MCTreeItem entry;
		String s;
		s = currentKey;
		if (!OpenKey(KeyName, true)) {
			OpenKey(s, false);
			return false;
		}
		entry = CreateValue(null, ValueName);
		entry.FValueData.ValueType = 2;
		entry.FValueData.IntValue = Value;
		modified = true;
		if (!lazyWrite)
			Save();
		OpenKey(s, false);
		return true;
	}

	/**
	 * Stores a shallow clone of Value. Later additions to the caller's vector do not reach the
	 * tree, but the byte arrays inside are shared.
	 */
	public boolean WriteMultiString(String KeyName, String ValueName,
			Vector Value) throws IOException {
		MCTreeItem entry;
		String s;
		if (simple)
			return false;
		s = currentKey;
		if (!OpenKey(KeyName, true)) {
			OpenKey(s, false);
			return false;
		}
		entry = CreateValue(null, ValueName);
		entry.FValueData.ValueType = 4;
		entry.FValueData.MStrValue = new Vector();
		entry.FValueData.MStrValue = (Vector) Value.clone();
		modified = true;
		if (!lazyWrite)
			Save();
		OpenKey(s, false);
		return true;
	}

	public boolean WriteMultiWideString(String KeyName, String ValueName,
			Vector Value) throws IOException {
		MCTreeItem entry;
		String s;
		if (simple)
			return false;
		s = currentKey;
		if (!OpenKey(KeyName, true)) {
			OpenKey(s, false);
			return false;
		}
		entry = CreateValue(null, ValueName);
		entry.FValueData.ValueType = 8;
		entry.FValueData.MWideStrValue = (Vector) Value.clone();
		modified = true;
		if (!lazyWrite)
			Save();
		OpenKey(s, false);
		return true;
	}

	/**
	 * Stores its own copy of Value's bytes.
	 */
	public boolean WriteString(String KeyName, String ValueName, byte[] Value)
			throws IOException {
		MCTreeItem entry;
		String s;
		s = currentKey;
		if (!OpenKey(KeyName, true)) {
			OpenKey(s, false);
			return false;
		}
		entry = CreateValue(null, ValueName);
		entry.FValueData.ValueType = 3;
		entry.FValueData.StrValue = new byte[Value.length];
		System.arraycopy(Value, 0, entry.FValueData.StrValue, 0, Value.length);
		modified = true;
		if (!lazyWrite)
			Save();
		OpenKey(s, false);
		return true;
	}

	/**
	 * Stores the String itself; in text mode it is saved as mark-prefixed UTF-8.
	 */
	public boolean WriteWideString(String KeyName, String ValueName, String Value)
			throws IOException {
		MCTreeItem entry;
		String s;
		s = currentKey;
		if (!OpenKey(KeyName, true)) {
			OpenKey(s, false);
			return false;
		}
		entry = CreateValue(null, ValueName);
		entry.FValueData.ValueType = 7;
		entry.FValueData.WideStrValue = Value;
		modified = true;
		if (!lazyWrite)
			Save();
		OpenKey(s, false);
		return true;
	}


	/**
	 * Moves the cursor and creates the key if needed. OpenKey also returns at once when the path
	 * already matches.
	 */
	public void setCurrentKey(String value) {
		if (currentKey != value) {
			OpenKey(value, true);

		}
	}

	public String getCurrentKey() {
		return currentKey;
	}

	public void setComment(String c) {
		comment = c;
	}

	public String getComment() {
		return comment;
	}

	public boolean Modified() {
		return modified;
	}

	public boolean getBinaryMode() {
		return binaryMode;
	}

	public void setBinaryMode(boolean value) {
		binaryMode = value;
	}

	/**
	 * Changes the delimiter used for later path handling; stored key names are not rewritten.
	 * Saves at once when lazyWrite is off.
	 */
	public void setDelimiter(char value) throws IOException {
		if (delimiter != value) {
			delimiter = value;

			if (curEntry == root)
				currentKey = delimiter + currentKey;
			if (!lazyWrite)
				Save();
		}
	}

	public char getDelimiter() {
		return delimiter;
	}

	public void setDivChar(char value) {
		divChar = value;
	}

	public char getDivChar() {
		return divChar;
	}

	public void setLazyWrite(boolean value) {
		if (lazyWrite != value) {
			lazyWrite = value;

		}
	}

	public boolean getLazyWrite() {
		return lazyWrite;
	}

	public void setPath(String value) {
		if (((path != null) && (value != null) && (path != value) || (value != null))) {
			path = value;

		}
	}

	public String getPath() {
		return path;
	}

	// Switching modes round-trips the tree through a temporary file.
	public void setSimple(boolean value) throws IOException {
		// Saves the tree under the old mode to a temporary file, flips simple, reloads, then
		// deletes the file and restores path. Entering simple mode reloads with a zero delimiter,
		// so in text mode a saved section such as '[A\B]' becomes the single root-level key "A\B".
		String SaveFileName;
		char SaveDelimiter;
		if (simple != value) {
			SaveFileName = path;
			path = File.createTempFile("initest", "tmp").getPath();
			Save();

			simple = value;

			if (simple) {
				SaveDelimiter = delimiter;
				delimiter = 0;
				Load();
				delimiter = SaveDelimiter;
			} else
				Load();

			File file = new File(path);
			if (file.exists())
				file.delete();

			path = SaveFileName;

		}
	}


	/**
	 * Merges the stream into the tree without clearing it, placing relative sections under Key;
	 * the load hooks are not called.
	 */
	public void LoadKeyFromStream(DataInputStream stream, String Key)
			throws Exception {

		Vector list = new Vector();

		if (binaryMode)
			IntLoadBinKey(stream, Key);
		else {
			LoadListFromStream(list, stream);
			IntLoadKey(list, 0, Key);
		}

		return;
	}


	/**
	 * Writes only the subtree at Key, headed by the key's own name rather than its full path.
	 * LoadKeyFromStream places such a subtree under its own Key. A missing key writes nothing, and
	 * the cursor is restored in every case.
	 */
	public void SaveKeyToStream(DataOutputStream stream, String Key)
			throws Exception {
		String s;
		s = currentKey;
		try {

			if (OpenKey(Key, false)) {
				if (binaryMode)
					IntSaveBinKey(stream, curEntry.FValueName, curEntry);
				else
					IntSaveKey(stream, curEntry.FValueName, curEntry);
			}
		} finally {
			OpenKey(s, false);
		}

		return;

	}

	public boolean getSimple() {
		return simple;
	}


	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
	}

	private void readObject(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {

		ois.defaultReadObject();

	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public String getwarningMessage() {
		return warningMessage;
	}

	public void setwarningMessage(String warningMessage) {
		this.warningMessage = warningMessage;
	}
}
