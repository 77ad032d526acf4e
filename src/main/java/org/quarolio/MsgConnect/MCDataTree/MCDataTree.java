/*
 * Keeps a tree of named keys and typed values in memory, addressed by paths such as "\Net\Tcp"
 * split on a delimiter character, and saves or loads it as INI-style text or as a little-endian
 * binary layout. A cursor made of currentKey and curEntry is moved by OpenKey. Most public readers
 * and writers save currentKey, open the key they need and then reopen the saved key. Values carry
 * a type code: 1 boolean, 2 int, 3 byte string, 4 byte-string list, 5 binary, 6 double, 7 wide
 * string, 8 wide-string list.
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

public
class MCDataTree  extends Beans implements Serializable {
    /**
     * Defaults: backslash delimiter, cursor at root as "\", lazy writing on, ";" comment prefix,
     * "=" between name and value, text mode, empty path.
     */
    public MCDataTree() {
        root = new MCTreeItem();
        delimiter = '\\';
        currentKey = delimiter+"";
        curEntry = root;
        lazyWrite = true;
        comment = ";";
        divChar = '=';
        simple = false;
        modified = false;
        binaryMode = false;
        path = "";
    }
    // reverses the byte order (stored values are little-endian)
    int turn_int(int l)
    {
        // Each byte is masked and moved to its mirrored position. For example, 0x01020304 becomes
        // 0x04030201, and applying it twice gives back the input, so the same call serves both
        // reading and writing.
        return ((l & 0xFF) << 24) + (((l >>> 8) & 0xFF) << 16) + (((l >>> 16) & 0xFF) << 8) + ((l >>> 24) & 0xFF);
    }
    // reverses the byte order of the double's bit pattern
    double turn_double(double d)
    {
        long j = Double.doubleToRawLongBits(d);
        // The same eight-byte mirror is applied to the raw bit pattern, so writeDouble of the
        // result lays the IEEE bytes out in reverse order, and turning a value read back restores
        // it.
        j = ((j & 0xFF) << 56) + (((j >>> 8) & 0xFF) << 48) + (((j >>> 16) & 0xFF) << 40) + (((j >>> 24) & 0xFF) << 32) +
                (((j >>> 32) & 0xFF) << 24) + (((j >>> 40) & 0xFF) << 16) + (((j >>> 48) & 0xFF) << 8) + ((j >>> 56) & 0xFF);
        d = Double.longBitsToDouble(j);
        return d;
    }
    // hex text after the 4-char "454C" marker back to bytes
    byte[] Str2Data(String src)
    {
        byte [] b = null;
        if (src == null) return null;
        // Two hex characters make one byte, so "454C0aff" yields two bytes; the prefix itself is
        // not checked here, since IntLoadKey only calls this after matching it.
        b = new byte[(src.length()-4)/2];
        int ix = 0;
        for (int x=4; x < src.length(); x+=2) {
            try 
            {
                // Radix-16 parsing turns "ff" into 255, and the byte cast wraps it to -1; any
                // non-hex pair makes the whole result null rather than partial data.
                b[ix] = (byte)Integer.valueOf(src.substring(x, x+2), 16).intValue();
                ix++;
            } catch (NumberFormatException e){return null;}
        }
        return b;
    }
    String To2Chars(String s)
    {
        // Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff" and only the
        // last two characters are kept; a single digit such as "a" is padded to "0a".
        if (s.length()>2) 
            s = s.substring(s.length()-2,s.length());
        else if (s.length()<1) 
            s = "00";
        else if (s.length()==1) 
            s = "0"+s;
        return s;
    }
    String Data2Str(byte[] b)
    {
        // The prefix is what IntLoadKey looks for to restore a binary value on reload. For
        // example, bytes {10, -1} become "454C0aff".
        String s = "454C";

        if (b==null) return  null;
        for (int x=0; x<b.length; x++)
            s += To2Chars(Integer.toHexString(b[x]));
        return s;
    }
    void LoadListFromStream(Vector l,DataInputStream f)
            throws java.io.IOException
    {
        String s;
        if (l==null || f == null) return;
        // Reads until no bytes remain available. Empty lines are dropped because IntLoadKey reads
        // charAt(0) of every line it gets.
        while (f.available()>0)
        {
            s  = f.readLine();
            if ((s != null) && (s.length()>0))
                l.add(s);
        }
    }
    byte[] ReadAnsiString(DataInputStream f, int i)
            throws java.io.IOException
    {
        byte[] r=null; 

        // A count of 0 returns null without reading. A negative count means a four-byte
        // little-endian length prefix comes first. A length of zero or less then also gives null.
        if (i == 0) return null;
        if (i<0) {
            i=f.readInt();
            i = turn_int(i);
        }
        if (i<=0) return r;
        r = new byte[i];
        f.read(r, 0, i);
        return r;
    }
    void WriteAnsiString(DataOutputStream f, byte[] s, 
            boolean write_len)
            throws java.io.IOException
    {
        // A null array is written as length 0, which ReadAnsiString(f, -1) turns back into null.
        if (write_len) {
            int i = 0;
            if (s!=null)
                i = s.length;
            i = turn_int(i);
            f.writeInt(i);
        }
        if (s != null && s.length>0)
            f.write(s, 0, s.length);
    }
    String ReadWideString(DataInputStream f, int i)
            throws java.io.IOException
    {
        String r = "";
        // The count is in bytes, with two bytes per char, low byte first. For example, bytes 0x41
        // 0x00 decode to 'A'.
        if (i == 0) return "";
        if (i<0) {
            i=f.readInt();
            i = turn_int(i);
        }
        if (i<=0) return r;

        byte b;
        byte b1;
        int lz;

        i = i / 2;
        for (;true;)
        {
            if (!(i > 0)) break;
            b = f.readByte();
            b1 = f.readByte();
            i--;
            lz = ((b1 & 0xFF) << 8) + (b & 0xFF);
            r += (char)lz;
        }
        return r;
    }
    void WriteWideString(DataOutputStream f, String s, 
            boolean write_len)
            throws java.io.IOException
    {
        char c;
        int i;
        int j;

        // The prefix holds the byte count, twice the char count. For example, "Hi" writes 4, then
        // 0x48 0x00 0x69 0x00.
        j = s.length();
        if (write_len) {
            i = j * 2;
            i = turn_int(i);
            f.writeInt(i);
        }
        if (j > 0) {
            for (i = 0; i < j; i++) {
                c = s.charAt(i);
                f.writeByte((byte)(c & 0xFF));
                f.writeByte((byte)((c >> 8) & 0xFF));
            }
        }
    }
    String EncodeAnsiString(byte[] s)
    {
        String r = "";

        if (s == null || s.length<1)
            return r;
        for (int i = 1; i <= s.length; i++)
            r += (char)(s[i-1] & 0xFF);
        return r;
    }
    byte[] DecodeAnsiString(String s)
    {
        byte[] r = null;

        // Inverse of EncodeAnsiString: each char keeps only its low eight bits, so chars above 255
        // lose their high byte. Null gives null.
        if (s == null)
            return null;
        r = new byte[s.length()];
        for (int i = 1; i <= s.length(); i++)
            r[i-1] = (byte)(s.charAt(i-1) & 0xFF);
        return r;
    }
    // UTF-8 encoding with a leading byte order mark, one char per byte
    String EncodeUTF8string(String s)
    {
        int l, i;
        char c;
        int l2;
        String ss;

        // Each UTF-8 byte is held as one char, so writeBytes, which writes the low byte of each
        // char, puts real UTF-8 on disk. A null input returns "" with no byte order mark.
        ss = "\u00ef\u00bb\u00bf";
        if (s == null) return "";
        l = s.length();
        for (i=0; i<l; i++)
        {
            c = s.charAt(i);
            if (c<=127)
                ss += c;
            else {
                if (c>2047) {
                    l2 = 0xe0 | (c>>12);
                    ss += (char)l2;
                    l2 = 0x80 | ((c>>6) & 0x3f);
                    ss += (char)l2;
                    l2 = 0x80 | (c & 0x3f);
                    ss += (char)l2;
                } else {
                    // Two-byte form for chars 128 to 2047. For example, 'é' (233) gives
                    // 0xC0|(233>>6) = 0xC3, then 0x80|(233&0x3F) = 0xA9.
                    l2 = 0xc0 | (c>>6);
                    ss += (char)l2;
                    l2 = 0x80 | (c & 0x3f);
                    ss += (char)l2;
                }
            }
        }
        return ss;
    }
    // decodes UTF-8 bytes (one per char) after the 3-char byte order mark
    String DecodeUTF8string(String s)
    {
        String r="";
        int i;
        int ss;

        // The first three chars are skipped without checking them. Input shorter than four chars
        // gives "".
        if (s==null || s.length()<4) return "";
        ss = s.length();
        i = 3;
        int ww;
        int c;
        while (i<ss) {
            ww = s.charAt(i) & 0xFF;
            i++;
            if ((ww & 0x80)==0) {
                r+=(char)ww;
                continue;
            }
            // Lead bytes with bit 0x20 set take two continuation bytes, the rest take one. For
            // example, C3 A9 gives ww = 0x03 and then (3<<6)|0x29 = 0xE9, which is 'é'. A
            // continuation byte failing the check makes the result null.
            ww = ww & 0x3F;
            if (i>ss) break;
            if ((ww & 0x20)!=0) {
                c = s.charAt(i);
                i++;
                if ((c&0xc0)!=0x80) return null;
                if (i>ss) return r;
                ww = (ww << 6) | (c & 0x3f);
            }
            c = s.charAt(i);
            i++;
            if ((c&0xcc0)!=0x80) return null;
            c = (ww << 6) | (c & 0x3f);
            r+=(char)c;
        }
        return r;
    }
    /**
     * Turns text lines from SL, starting at CurLine, into keys and values below LoadInto. "[name]"
     * lines open or create a key, and other lines are parsed as name=value. "name[n]" lines build
     * string lists. Other values get a type by trial: boolean, int, double, prefixed hex binary,
     * byte-order-marked wide string, else byte string.
     */
    private void IntLoadKey(Vector SL, int CurLine, 
            String LoadInto)
    {
        String S = null;
        String KEN = String.valueOf(delimiter);
        String ValueName=null;
        String Value=null;
        MCTreeItem KE=root;
        int j=0;
        int i;
        boolean eos=false;
        boolean SkipValues = false;

        // LoadInto is made to end with the delimiter, so a section "[A]" loaded under "\" becomes
        // "\A".
        if (LoadInto.equals("")) LoadInto=""+delimiter;
        if (LoadInto.charAt(LoadInto.length()-1) != delimiter)
            LoadInto += delimiter;

        while (!eos) {
            j++;

            ValueName = null;
            Value = null;

            if (SL.size()<= CurLine) break;

            S = (String)SL.elementAt(CurLine++);

            // Null lines and lines starting with the comment prefix are skipped; the warning line
            // written by Save starts with that prefix.
            if (S==null || (comment != null && (S.substring(0, comment.length()).equals(comment)))) continue;

            if (S.charAt(0) == '[') {
                SkipValues = false;
                // A closed section name is appended to LoadInto, so "[Net\Tcp]" under "\" opens
                // "\Net\Tcp". Without a closing bracket, the rest of the line becomes an absolute
                // path.
                if (S.charAt(S.length() - 1) == ']')
                    S = LoadInto + S.substring(1, S.length() - 1);
                else
                    S = delimiter + S.substring(1);
                // When the key cannot be opened, for example because of an empty segment as in
                // "A\\B", SkipValues drops every value line up to the next section.
                if ((S != currentKey) && !OpenKey(S, true)) {
                    SkipValues = true;
                    continue;
                }
                KEN = S;
                S = null;
                // KE becomes the parent for new values, and KEN the path used to look up existing
                // ones. The cursor is then put back at root.
                KE = curEntry;
                OpenKey(String.valueOf(delimiter), false);
                continue;
            }

            if (SkipValues) continue;

            Vector ss = new Vector();
            // A line without the name/value divider is kept under the running line counter j as
            // its name, with an empty value. j counts every pass, so comment and section lines
            // also raise it; for example, a bare third line is stored as "3".
            if (! ParseLine(S, ss))
            {
                ValueName = null;
                Value = null;
                ValueName = String.valueOf(j);
            } else {
                ValueName = (String)ss.get(0);
                Value = (String)ss.get(1);
            }
            if (Value == null) Value = "";
            if (ValueName == null) ValueName = "";
            i = -1;
            // A trailing index is split off, so "List[2]" gives ValueName "List" and i = 2. A
            // missing '[' or a non-numeric index sets ValueName to null, so a new entry for that
            // line is not created.
            if (ValueName.charAt(ValueName.length()-1)==']') {
                int l = -1;
                for (int x=0; x<ValueName.length(); x++)
                    if (ValueName.charAt(x)=='[') {
                        l = x;
                        break;
                    }
                int l1 = -1;
                for (int x1=l+1; x1<ValueName.length(); x1++)
                    if (ValueName.charAt(x1)==']') {
                        l1 = x1;
                        break;
                    }
                if (l != -1 && l1 != -1) {
                    String S1 = ValueName.substring(l + 1, ValueName.length() - 1);
                    ValueName = ValueName.substring(0, l);
                    try {i = Integer.parseInt(S1.trim());} catch (NumberFormatException e){
                        i=-1;
                        ValueName=null;
                    }
                } else {
                    i=-1;
                    ValueName=null;
                }
            }

            MCTreeItem E = GetValueEntry(KEN, ValueName);
            // An existing plain value is reset so the new line replaces it. An indexed line turns
            // it into a list unless it is already type 4 or 8, so that later indices append to it.
            if (E != null) {
                if (i == -1)
                    E.Invalidate();
                if ((i >= 0) &&
                        (E.FValueData.ValueType != 4) &&
                        (E.FValueData.ValueType != 8))
                {
                    E.Invalidate();
                    E.FValueData.ValueType = 4;
                    E.FValueData.MStrValue = new Vector();
                }
            } else {
                if (ValueName == null) continue;
                E = new MCTreeItem();
                E.FValueName = ValueName;
                ValueName = null;
                E.SetParent(KE);
            }
            if (ValueName != null)
                ValueName = null;
            // Index 0 decides the list kind: a byte-order-marked first element makes a wide list
            // (8), otherwise a byte list (4). Later indices append to whichever list exists. For
            // example, "L[0]=a" and "L[1]=b" give type 4 with two entries.
            if (i != -1) {
                boolean bw = (Value != null && Value.length()>2 && (Value.substring(0,3).equals(String.valueOf((char)0xef)+String.valueOf((char)0xbb)+String.valueOf((char)0xbf))));
                boolean bf = 0==i;
                if (bf) {
                    if ((!bw) && E.FValueData.ValueType != 4) {
                        E.Invalidate();
                        E.FValueData.ValueType = 4;
                        E.FValueData.MStrValue = new Vector();
                    } else
                        if (bw & E.FValueData.ValueType != 8) {
                            E.Invalidate();
                            E.FValueData.ValueType = 8;
                            E.FValueData.MWideStrValue = new Vector();
                        }
                }
                if (E.FValueData.ValueType == 4) {
                    E.FValueData.MStrValue.add(DecodeAnsiString(Value));
                } else
                    if (bw)
                        E.FValueData.MWideStrValue.add(DecodeUTF8string(Value));
                    else
                        E.FValueData.MWideStrValue.add(DecodeAnsiString(Value));
            } else {
                // "true" and "false", in any case, skip the number tests and fall through to the
                // boolean branch below. Every other typed result ends with continue.
                String tt = Value.toLowerCase().trim();
                if (!(tt.equals("false")||tt.equals("true"))) {
                    try {
                        i = Integer.parseInt(Value.trim());
                        E.FValueData.ValueType = 2;
                        E.FValueData.IntValue = i;
                        continue;
                    } catch (NumberFormatException e) {
                        try {
                            // A double is kept only if Double.toString gives back the exact text.
                            // So "1.5" becomes a double, while "1e3" (read back as "1000.0") falls
                            // through and is tried as binary, wide or byte string.
                            double d = Double.valueOf(Value.trim()).doubleValue();
                            if (Value.trim().equals(String.valueOf(d))) {
                                E.FValueData.ValueType = 6;
                                E.FValueData.DoubleValue = d;
                                continue;
                            } else
                                throw new NumberFormatException();
                        }
                        catch (NumberFormatException e1) {
                            // The hex-prefix test ignores case, matching the prefix written by
                            // Data2Str.
                            if (Value != null && Value.length() > 3 && (Value.trim().toLowerCase().substring(0,4).equals("454c"))) {
                                E.FValueData.ValueType = 5;
                                E.FValueData.DataValue = Str2Data(Value);
                                continue;
                            }
                            if (Value != null && Value.length() > 2 && (Value.substring(0,3).equals(String.valueOf((char)0xef)+String.valueOf((char)0xbb)+String.valueOf((char)0xbf)))) {
                                E.FValueData.ValueType = 7;
                                E.FValueData.WideStrValue = DecodeUTF8string(Value);
                                continue;
                            }
                            E.FValueData.ValueType = 3;
                            E.FValueData.StrValue = DecodeAnsiString(Value);
                            continue;
                        }
                    }
                }
                E.FValueData.ValueType = 1;
                if (tt.equals("true"))
                    E.FValueData.BoolValue = true;
                else
                    E.FValueData.BoolValue = false;
            }
        }
    }
    /**
     * Reads binary records until no bytes remain available. Each record starts with a key flag and
     * a length-prefixed name. Key records carry a path; value records add a type byte, a
     * little-endian payload size and the payload, and attach to the most recently opened key.
     */
    private void IntLoadBinKey(DataInputStream F, String LoadInto)
            throws java.io.IOException
    {
        int i, l;
        int d1;
        MCTreeItem KE;
        String S;
        String KEN;
        boolean IsKey;
        boolean SkipValues = false;
        byte VT;
        double d;

        MCTreeItem E = null;
        String S1;
        byte[] S1b;
        KE = root;
        S = null;
        KEN = null;
        if (LoadInto.equals("")) LoadInto=""+delimiter;
        if (LoadInto.charAt(LoadInto.length()-1) != delimiter)
            LoadInto += delimiter;
        // LoadInto is opened, created if missing, only to get its item as the parent for values
        // that come before any key record; the caller's key is then reopened.
        S = currentKey;
        OpenKey(LoadInto, true);
        KE = curEntry;
        OpenKey(S, false);
        for (;true;)
        {
            if (!(F.available() > 0)) break;
            IsKey = F.readBoolean();
            S = EncodeAnsiString(ReadAnsiString(F, -1));
            if (IsKey) {
                // Relative key names are placed under LoadInto, so a record "Net" loaded into
                // "\Cfg" opens "\Cfg\Net".
                if ((S != null) && (S.length()>0) && (S.charAt(0)!=delimiter))
                    S = LoadInto + S;
                if (!OpenKey(S, true)) {
                    SkipValues = true;
                    continue;
                }
                KEN = S;
                S = null;
                KE = curEntry;
                OpenKey(String.valueOf(delimiter), false);
                continue;
            }
            E = GetValueEntry(KEN, S);
            VT = (byte)(F.read());
            i = F.readInt();
            i = turn_int(i);
            // The declared size lets skipped values be passed over without knowing their type.
            if (SkipValues) {
                F.skip(i);
                continue;
            }
            if (E != null) {
                // The XOR is true only when exactly one of the incoming and stored types is the
                // byte list (4); only then is the stored value converted or reset before the new
                // data arrives.
                if (((VT == 4) ^ (E.FValueData.ValueType == 4))) {
                    if (VT == 8) {
                        E.FValueData.ValueType = 8;
                        E.FValueData.MWideStrValue = new Vector();
                    } else
                        if (VT == 4) {
                            E.FValueData.ValueType = 4;
                            E.FValueData.MStrValue = new Vector();
                        }
                        else
                            E.Invalidate();
                }
            } else {
                E=new MCTreeItem();
                E.FValueName = S;
                E.SetParent(KE);
            }
            E.FValueData.ValueType = VT;
            switch (VT) {
                case 1:
                    E.FValueData.BoolValue = F.readBoolean();
                    break;
                case 2:
                    d1 = F.readInt();
                    E.FValueData.IntValue = turn_int(d1);
                    break;
                case 3:
                    E.FValueData.StrValue = ReadAnsiString(F, i);
                    break;
                case 4:
                    // The declared size is used as a remaining byte budget: each element costs its
                    // four-byte prefix plus its length. For example, a size of 12 holds "ab" and
                    // "cdef" (6 + 6).
                    if (E.FValueData.MStrValue != null)
                        E.FValueData.MStrValue = new Vector();
                    for (;true;)
                    {
                        if (!(i > 0)) break;
                        S1b = ReadAnsiString(F, -1);
                        if (S1b == null) S1b = new byte[0];
                        E.FValueData.MStrValue.add(S1b);
                        i -= 4 + S1b.length;
                    }
                    break;
                case 5:
                    l = i;
                    E.FValueData.DataValue = new byte[l];
                    F.read(E.FValueData.DataValue, 0, l);
                    break;
                case 6:
                    d = F.readDouble();
                    E.FValueData.DoubleValue = turn_double(d);
                    break;
                case 7:
                    E.FValueData.WideStrValue = ReadWideString(F, i);
                    break;
                case 8:
                    if (E.FValueData.MWideStrValue != null)
                        E.FValueData.MWideStrValue = new Vector();
                    for (;true;)
                    {
                        if (!(i > 0)) break;
                        S1 = ReadWideString(F, -1);
                        E.FValueData.MWideStrValue.add(S1);
                        // Wide elements cost four bytes of prefix plus two bytes per char.
                        i -= 4 + S1.length() * 2;
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Writes a "[path]" header (none for root, where KeyName is null), then one line per value
     * child, then recurses into sub-keys with their joined path. Values must come before
     * sub-sections, because IntLoadKey attaches each line to the last section it saw.
     */
    private void IntSaveKey(DataOutputStream F, String KeyName, 
            MCTreeItem KeyEntry)
            throws java.io.IOException
    {
        int i, j;
        MCTreeItem E;
        String S;

        if (KeyName != null)
            F.writeBytes("\n["+KeyName+"]\n");
        for (i=1; i<=KeyEntry.FChildren.size(); i++)
        {
            E = (MCTreeItem)KeyEntry.FChildren.elementAt(i-1);
            if ((E.FValueName != null) && (E.FValueName.charAt(0) != '#'))
                S = E.FValueName + divChar;
            else
                S = null;
            switch (E.FValueData.ValueType) {
                case 1:
                    if (simple)
                        S += (E.FValueData.BoolValue ? 1 : 0);
                    else
                        S += new Boolean(E.FValueData.BoolValue).toString();
                    F.writeBytes(S+"\n");
                    break;
                case 2:
                    S += Integer.toString(E.FValueData.IntValue);
                    F.writeBytes(S+"\n");
                    break;
                case 3:
                    S += EncodeAnsiString(E.FValueData.StrValue);
                    F.writeBytes(S+"\n");
                    break;
                case 4:
                    // List elements are written as name[index]=value lines, the form IntLoadKey
                    // splits back into a list.
                    for (j=1; j<=E.FValueData.MStrValue.size(); j++)
                        F.writeBytes(E.FValueName+"["+(j-1)+"]"+divChar+EncodeAnsiString((byte[])E.FValueData.MStrValue.elementAt(j-1))+"\n");
                    break;
                case 5:
                    S += Data2Str(E.FValueData.DataValue);
                    F.writeBytes(S+"\n");
                    break;
                case 6:
                    S += Double.toString(E.FValueData.DoubleValue);
                    F.writeBytes(S+"\n");
                    break;
                case 7:
                    S += EncodeUTF8string(E.FValueData.WideStrValue);
                    F.writeBytes(S+"\n");
                    break;
                case 8:
                    for (j=1; j<=E.FValueData.MWideStrValue.size(); j++)
                        F.writeBytes(E.FValueName+"["+(j-1)+"]"+divChar+EncodeUTF8string((String)E.FValueData.MWideStrValue.elementAt(j-1))+"\n");
                    break;
                default:
                    break;
            }
        }
        for (i=1; i<=KeyEntry.FChildren.size(); i++) {
            E = (MCTreeItem)KeyEntry.FChildren.elementAt(i-1);
            if (E.FIsKey) {
                if (KeyName != null)
                    IntSaveKey(F, KeyName + delimiter + E.FValueName, E);
                else
                    IntSaveKey(F, E.FValueName, E);
            }
        }
    }
    /**
     * Writes a key record for KeyName, then a value record for each child whose type is not 0,
     * then recurses into sub-keys. Root's null name is written with length 0. Sub-keys carry the
     * joined path, so root's child "Net" is written as "Net" and its child as "Net\Tcp".
     */
    private void IntSaveBinKey(DataOutputStream F, String KeyName, 
            MCTreeItem KeyEntry)
            throws java.io.IOException
    {
        int i, j;
        int j1;
        int k;
        int d1;
        double d;
        MCTreeItem E;
        boolean b;

        b=true;
        F.writeBoolean(b);
        WriteAnsiString(F, DecodeAnsiString(KeyName), true);
        for (i=1; i<=KeyEntry.FChildren.size(); i++)
        {
            E = (MCTreeItem)KeyEntry.FChildren.elementAt(i-1);
            if (E.FValueData.ValueType != 0) {
                b=false;
                F.writeBoolean(b);
                WriteAnsiString(F, DecodeAnsiString(E.FValueName), true);
                F.write(E.FValueData.ValueType);
                // The size computed in this switch must equal the bytes written by the second
                // switch, because IntLoadBinKey uses it both to skip values and to bound list
                // reading. For example, int is 4, double 8, boolean 1, and a byte list of "ab" is
                // 4 + 2.
                j=0;
                switch (E.FValueData.ValueType)
                {
                    case 1:
                        j=1;
                        break;
                    case 2:
                        j=4;
                        break;
                    case 3:
                        if (E.FValueData.StrValue != null)
                            j = E.FValueData.StrValue.length;
                        else
                            j = 0;
                        break;
                    case 4:
                        j = 0;
                        for (k=1; k<=E.FValueData.MStrValue.size(); k++)
                            j+=4+((byte[])E.FValueData.MStrValue.elementAt(k-1)).length;
                        break;
                    case 5:
                        if (E.FValueData.DataValue != null)
                            j = E.FValueData.DataValue.length;
                        else
                            j = 0;
                        break;
                    case 6:
                        j = 8;
                        break;
                    case 7:
                        if (E.FValueData.WideStrValue != null)
                            j = E.FValueData.WideStrValue.length()*2;
                        else
                            j = 0;
                        break;
                    case 8:
                        j = 0;
                        for (k=1; k<=E.FValueData.MWideStrValue.size(); k++)
                            j+=4+((String)E.FValueData.MWideStrValue.elementAt(k-1)).length()*2;
                        break;
                    default:
                        break;
                }
                j1 = turn_int(j);
                F.writeInt(j1);
                switch (E.FValueData.ValueType)
                {
                    case 1:
                        F.writeBoolean(E.FValueData.BoolValue);
                        break;
                    case 2:
                        d1 = turn_int(E.FValueData.IntValue);
                        F.writeInt(d1);
                        break;
                    case 3:
                        WriteAnsiString(F, E.FValueData.StrValue, false);
                        break;
                    case 4:
                        for (k=1; k<=E.FValueData.MStrValue.size(); k++)
                            WriteAnsiString(F, (byte[])E.FValueData.MStrValue.elementAt(k-1), true);
                        break;
                    case 5:
                        F.write(E.FValueData.DataValue);
                        break;
                    case 6:
                        d = turn_double(E.FValueData.DoubleValue);
                        F.writeDouble(d);
                        break;
                    case 7:
                        WriteWideString(F, E.FValueData.WideStrValue, false);
                        break;
                    case 8:
                        for (k=1; k<=E.FValueData.MWideStrValue.size(); k++)
                            WriteWideString(F, (String)E.FValueData.MWideStrValue.elementAt(k-1), true);
                        break;
                    default:
                        break;
                }
            }
        }
        for (i=1; i<=KeyEntry.FChildren.size(); i++) {
            E = (MCTreeItem)KeyEntry.FChildren.elementAt(i-1);
            if (E.FIsKey) {
                if (KeyName != null)
                    IntSaveBinKey(F, KeyName + delimiter + E.FValueName, E);
                else
                    IntSaveBinKey(F, E.FValueName, E);
            }
        }
    }
    /**
     * The cursor visits Key and is then put back. A null Key means the current key, since
     * OpenKey(null) returns true without moving. A null ValueName returns the key item itself,
     * except for root, which yields null.
     */
    protected MCTreeItem GetValueEntry(String Key, String ValueName)
    {
        String S = currentKey;

        MCTreeItem r=null;
        if (OpenKey(Key, false))
            if (ValueName != null)
                r = curEntry.GetValue(ValueName);
            else
                if (curEntry != root)
                    r = curEntry;
        OpenKey(S, false);
        return r;
    }
    /**
     * Splits at the first divider outside double quotes; the quotes stay in the output. For
     * example, a="x=y" gives name "a" and value "\"x=y\"". Returns whether a divider was found,
     * and always leaves exactly two entries in ss.
     */
    protected boolean ParseLine(String S, Vector ss)
    {
        boolean b=false;
        boolean iv=false;
        int vx=0;
        int nx=0;
        String Name="";
        String Value="";

        for (int i = 0; i < S.length(); i++)
        {
            if (b) {
                if (S.charAt(i)=='"') b=false;
                if (iv)
                    Value += S.charAt(i);
                else
                    Name += S.charAt(i);
            } else {
                if (S.charAt(i)=='"') b=true;
                if (comment != null && (comment.equals(S.substring(i, (i + comment.length() - 1))))) break;
                if ((S.charAt(i) == divChar) && !iv) iv = true; else
                    if (iv)
                        Value += S.charAt(i);
                    else
                        Name += S.charAt(i);
            }
        }
        ss.clear();
        ss.add(Name);
        ss.add(Value);
        return iv;
    }
    /**
     * Empties the tree and moves the cursor to root. Unlike ClearKey, it does not save even when
     * lazy writing is off.
     */
    public boolean Clear()
    {
        boolean r = true;
        root.FChildren.clear();
        currentKey=""+delimiter;
        curEntry = root;
        modified = true;
        return r;
    }
    public boolean ClearKey(String Key)
            throws java.io.IOException
    {
        // Root cannot be cleared here, because GetValueEntry never returns root; the key itself
        // stays, with no children.
        MCTreeItem E = GetValueEntry(Key, null);
        if (E != null && E.FIsKey) {
            E.FChildren.clear();
            if (!lazyWrite) Save();
            modified = true;
            return true;
        }
        return false;
    }
    /**
     * On success the cursor is left at Key, not restored. The Write methods rely on this: they
     * open the key first and then call CreateValue(null, name) for the current key. An existing
     * value is reset, and the type is set to 0 for the caller to fill in.
     */
    public MCTreeItem CreateValue(String Key, String ValueName)
    {
        MCTreeItem E = null;
        String S = currentKey;

        if (OpenKey(Key, true)) {
            E = GetValueEntry(Key, ValueName);
            if (E == null) {
                E = new MCTreeItem();
                E.FValueName = ValueName;
                E.SetParent(curEntry);
            } else
                E.Invalidate();
            modified = true;
            E.FValueData.ValueType = 0;
            return E;
        }
        OpenKey(S, false);
        return null;
    }
    public boolean Delete(String Key, String ValueName)
    {
        MCTreeItem E = GetValueEntry(Key, ValueName);
        if (E != null && E != root) {
            // When the current key is deleted, the cursor moves to its parent and currentKey loses
            // its last segment, for example "\A\B" becomes "\A".
            if (curEntry == E) {
                curEntry = E.GetParent();
                for (int l = (currentKey.length() - 1); l >= 0; l--)
                    if (currentKey.charAt(l)==delimiter)
                    {
                        currentKey = currentKey.substring(0, l);
                        break;
                    }
            }
            E.FParent.FChildren.remove(E);
            modified = true;
            return true;
        } else
            return false;
    }
    /**
     * Names are appended to Strings without clearing it first. Returns false when the key does not
     * exist; the cursor is restored either way.
     */
    public boolean EnumSubKeys(String Key, Vector Strings)
    {
        String S = currentKey;
        if (OpenKey(Key, false)) {
            Enumeration e = curEntry.FChildren.elements();
            while (e.hasMoreElements()) {
                MCTreeItem item = (MCTreeItem)e.nextElement();
                if (item.FIsKey)
                    Strings.add(item.FValueName);
            }
            OpenKey(S, false);
            return true;
        } else {
            OpenKey(S, false);
            return false;
        }
    }
    public boolean EnumValues(String Key, Vector Strings)
    {
        String S = currentKey;
        if (OpenKey(Key, false)) {
            Enumeration e = curEntry.FChildren.elements();
            while (e.hasMoreElements()) {
                MCTreeItem item = (MCTreeItem)e.nextElement();
                if (!item.FIsKey)
                    Strings.add(item.FValueName);
            }
            OpenKey(S, false);
            return true;
        } else {
            OpenKey(S, false);
            return false;
        }
    }
    /**
     * With current key "\X", "A" gives "\X\A". With current key "\", "A" gives "\A". Absolute
     * paths are kept. A trailing delimiter is removed except from "\" itself. Null or empty gives
     * the current key.
     */
    public String FullKey(String Key)
    {
        String z = Key;
        if (Key == null || Key.length() < 1)
            z = currentKey;
        else if (Key.charAt(0) != delimiter) {
            if (currentKey.equals(""+delimiter))
                z = delimiter + Key;
            else
                z = currentKey + delimiter + Key;
        }
        if (z.length() > 1 && z.charAt(z.length()-1)==delimiter)
            z = z.substring(0, z.length()-1);
        return z;
    }
    public int GetValueType(String Key, String ValueName)
    {
        MCTreeItem E = GetValueEntry(Key, ValueName);
        if (E != null)
            return E.FValueData.ValueType;
        else
            return 0;
    }
    public boolean KeyExists(String Key)
    {
        String S = currentKey;

        boolean r = false;
        // OpenKey without create fails when the path reaches a value rather than a key, so only
        // keys count as existing.
        r = OpenKey(Key, false);
        OpenKey(S, false);
        return r;
    }
    public void LoadFromStream(DataInputStream Stream)
            throws java.io.IOException
    {
        Vector SL;

        // The tree and cursor are reset before parsing, and AfterLoad runs even if reading throws.
        BeforeLoad();
        try {
            root.FChildren.clear();
            currentKey=""+delimiter;
            curEntry = root;
            if (binaryMode)
                IntLoadBinKey(Stream, ""+delimiter);
            else {
                SL = new Vector();
                LoadListFromStream(SL, Stream);
                IntLoadKey(SL, 0, ""+delimiter);
            }
        } finally {
            AfterLoad();
        }
    }
    public void SaveToStream(DataOutputStream Stream)
            throws java.io.IOException
    {
        BeforeSave();
        try {
            if (binaryMode)
                IntSaveBinKey(Stream, null, root);
            else {
                // The warning line starts with the comment prefix, so the text loader skips it on
                // reload. Binary output has no such line.
                if (warningMessage != null)
                    WriteAnsiString(Stream, DecodeAnsiString(comment + warningMessage + "\n"), false);
                IntSaveKey(Stream, null, root);
            }
            modified=false;
        } finally {
            AfterSave();
        }
    }
    public boolean Load()
            throws java.io.IOException
    {
        boolean r = false;
        DataInputStream F = null;
        Vector SL=null;
        BeforeLoad();
        try {
            root.FChildren.clear();
            currentKey=""+delimiter;
            curEntry = root;
            // A missing file throws, leaving the tree already cleared. The stream is closed before
            // AfterLoad runs.
            F = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            if (F != null)
                if (binaryMode)
                    IntLoadBinKey(F, ""+delimiter);
                else {
                    SL = new Vector();
                    LoadListFromStream(SL, F);
                    IntLoadKey(SL, 0, ""+delimiter);
                }
            r = true;
        } finally {
            try {
                if (F != null) F.close();
            } finally {
                AfterLoad();
            }
        }
        return r;
    }
    public void Loaded()
    {
        // Any exception from Load is swallowed, so the tree may be left empty or partly loaded.
        if (path != null)
            try {
                Load();
            } catch (Exception e) {
            }
    }
    public boolean MoveEntry(String Key, String ValueName, String NewKey)
    {
        MCTreeItem E;
        String S = currentKey;
        if (OpenKey(Key, false)) {
            // The entry, key or value, is moved under NewKey as it is, without checking for a
            // same-named child there.
            E=curEntry.GetValue(ValueName);
            if (E != null && OpenKey(NewKey, false)) {
                E.SetParent(curEntry);
                OpenKey(S, false);
                return true;
            }
        }
        OpenKey(S, false);
        return false;
    }
    public boolean CopyToDataTree(String Key, String ValueName, 
            MCDataTree NewTree, 
            String NewKey, boolean CopySubKeys, boolean CopyValue)
    {
        boolean r = false;
        MCTreeItem E, E1;
        r = true;
        // A Key equal to the delimiter with no ValueName selects root, because GetValueEntry never
        // returns root.
        if (Key.equals(String.valueOf(delimiter)) && ValueName==null)
            E = root;
        else
            E = GetValueEntry(Key, ValueName);
        // Returns true when the source is missing or the target cannot be created; false comes
        // only from DubFrom. CreateValue leaves NewTree's cursor at NewKey.
        if (E != null)
        {
            E1 = NewTree.CreateValue(NewKey, ValueName);
            if (E1 != null) {
                r = r && E1.DubFrom(E, CopySubKeys,CopyValue);
            }
        }
        return r;
    }
    public boolean CopyEntry(String Key, String ValueName, 
            String NewKey, boolean CopySubKeys, boolean CopyValue)
    {
        return CopyToDataTree(Key, ValueName, this, NewKey, CopySubKeys, CopyValue);
    }
    /**
     * Moves the cursor to aKey, creating missing segments when CanCreate is set. For example, from
     * root, "\Net\Tcp" with create adds Net and then Tcp and leaves currentKey as "\Net\Tcp". If
     * it returns false partway, the cursor has moved to the last segment found, which is why
     * callers reopen their saved key.
     */
    public boolean OpenKey(String aKey, boolean CanCreate)
    {
        MCTreeItem CE;
        boolean r=false;
        int i,z;
        String S;
        String Key;

        if (aKey == null) return true;
        // Matching the current key ignores case and surrounding spaces and returns at once.
        if (aKey.toLowerCase().trim().equals(currentKey.toLowerCase().trim())) return true;
        Key = aKey;
        // Simple mode keeps a single level under root: the whole path, minus any leading
        // delimiter, is one child name.
        if (simple) {
            curEntry=root;
            currentKey=""+delimiter;
            if (Key.charAt(0)==delimiter) Key = Key.substring(1, Key.length());
            CE = root.GetValue(Key);
            if (CE != null) {
                curEntry=CE;
                currentKey=delimiter + Key;
                return true;
            }
            if (CanCreate) {
                CE = new MCTreeItem();
                CE.FIsKey=true;
                CE.FValueName=Key;
                CE.SetParent(root);
                modified = true;
                curEntry=CE;
                currentKey=delimiter + Key;
            } else return false;
            return true;
        }
        // An absolute path restarts from root. A relative path continues from curEntry, with a
        // delimiter added to currentKey before the next segment.
        if (Key != null && Key.length() > 0 && Key.charAt(0) == delimiter)
        {
            curEntry=root;
            currentKey=""+delimiter;
            CE=root;
            Key = Key.substring(1, Key.length());
        } else {
            CE = curEntry;
            if (!currentKey.equals(""+delimiter))
                currentKey = currentKey + delimiter;
        }
        if (Key.length() < 1) return true;
        if (Key.charAt(Key.length()-1)==delimiter) Key = Key.substring(0, Key.length()-1);
        for (;true;)
        {
            i = -1;
            for (z = 0; z < Key.length(); z++)
                if (Key.charAt(z)==delimiter) {
                    i=z;
                    break;
                }
            if (i > -1) {
                S = Key.substring(0, i);
                // An empty segment, as in "A\\B", fails even with create set.
                if (S.length() < 1) return false;
                Key=Key.substring(i+1);
            } else {
                S = Key;
                Key = "";
            }
            // curEntry is updated at the end of every pass, so a created segment is attached to
            // the previous segment.
            CE = CE.GetValue(S);
            if (CE == null)
                if (CanCreate) {
                    currentKey = currentKey + S + delimiter;
                    CE = new MCTreeItem();
                    CE.FIsKey = true;
                    CE.FValueName = S;
                    CE.SetParent(curEntry);
                    modified = true;
                } else return false;
            else
                if (!CE.FIsKey)
                    if (CanCreate) {
                        CE.FIsKey = true;
                        modified = true;
                        currentKey = currentKey + S + delimiter;
                    } else return false;
                else
                    currentKey = currentKey + S + delimiter;
            curEntry = CE;
            if (!(Key.length() >= 1)) break;
        }
        if ((currentKey.length() > 1) && (currentKey.charAt(currentKey.length()-1)==delimiter))
            currentKey = currentKey.substring(0, currentKey.length()-1);
        return true;
    }
    public String OwnKey(String Key)
    {
        // Returns the last segment of the full key: "\A\B" gives "B", and "\" gives "".
        String t =  FullKey(Key);
        int l = t.length();
        int l1 = -1;
        for (int z=l-1; z>=0; z--)
            if (t.charAt(z)==delimiter) {
                l1=z;
                break;
            }
        if (l1 < 0)
            return t;
        String t1 = t.substring(l1+1);
        return t1;
    };
    public String ParentKey(String Key)
    {
        String t =  FullKey(Key);
        int l = t.length();
        int l1 = -1;
        for (int z=l-1; z>=0; z--)
            if (t.charAt(z)==delimiter) {
                l1=z;
                break;
            }
        // "\A\B" gives "\A"; a top-level key such as "\A" gives "\".
        if (l1 < 1)
            return ""+delimiter;
        return t.substring(0, l1);
    }
    public boolean ReadBool(String Key, String ValueName, boolean DefValue, BooleanHolder Value)
    {
        MCTreeItem E;
        // Value holds the default unless a boolean or int is found. Ints count as true when
        // non-zero.
        Value.setB(DefValue);
        E = GetValueEntry(Key, ValueName);
        if (E != null)         {
            if (E.FValueData.ValueType == 1) {
                Value.setB(E.FValueData.BoolValue);
                return true;
            } else
                if (E.FValueData.ValueType == 2) {
                    Value.setB(E.FValueData.IntValue != 0);
                    return true;
                }
        }
        return false;
    }
    public boolean ReadInteger(String Key, String ValueName, int DefValue, IntegerHolder Value)
    {
        MCTreeItem E;
        E = GetValueEntry(Key, ValueName);
        if (E != null) {
            if (E.FValueData.ValueType == 2) {
                Value.setI(E.FValueData.IntValue);
                return true;
            } else
                if (E.FValueData.ValueType == 3) {
                    try {
                        Value.setI(Integer.parseInt(EncodeAnsiString(E.FValueData.StrValue)));
                        return true;
                    }  catch (NumberFormatException e){
                        Value.setI(0);
                    }
                } else
                    if (E.FValueData.ValueType == 7) {
                        try {
                            Value.setI(Integer.parseInt(E.FValueData.WideStrValue));
                            return true;
                        }  catch (NumberFormatException e){
                            Value.setI(0);
                        }
                    } else
                        Value.setI(DefValue);
        } else
            Value.setI(DefValue);
        return false;
    }
    public boolean ReadMultiString(String Key, String ValueName, Vector Strings)
    {
        MCTreeItem E;
        E = GetValueEntry(Key, ValueName);
        if (E != null && E.FValueData.ValueType == 4) {
            Strings.clear();
            // Replaces the caller's contents with the stored byte arrays themselves.
            Strings.addAll(E.FValueData.MStrValue);
            return true;
        }
        return false;
    }
    public boolean ReadMultiWideString(String Key, String ValueName, Vector Strings)
    {
        MCTreeItem E;
        E = GetValueEntry(Key, ValueName);
        if (E != null && E.FValueData.ValueType == 8) {
            Strings.clear();
            Strings.addAll(E.FValueData.MWideStrValue);
            return true;
        }
        return false;
    }
    public boolean ReadWideString(String Key, String ValueName, String DefValue, ObjectHolder Value)
    {
        MCTreeItem E;
        E = GetValueEntry(Key, ValueName);
        if (E != null) {
            // Most types are turned into text. Lists use Vector.toString, giving "[a, b]". Binary
            // uses the prefixed hex form. Type 6 is not among the handled types and yields
            // DefValue with false.
            if (E.FValueData.ValueType == 4) {
                Vector v = new Vector();
                for (int i = 0; i < E.FValueData.MStrValue.size(); i++)
                    v.add(EncodeAnsiString((byte[])E.FValueData.MStrValue.elementAt(i)));
                Value.setCargo(v.toString());
                return true;
            } else if (E.FValueData.ValueType == 8) {
                Value.setCargo(E.FValueData.MWideStrValue.toString());
                return true;
            } else if (E.FValueData.ValueType == 3) {
                Value.setCargo(EncodeAnsiString(E.FValueData.StrValue));
                return true;
            } else if (E.FValueData.ValueType == 7) {
                Value.setCargo(E.FValueData.WideStrValue);
                return true;
            } else if (E.FValueData.ValueType == 2) {
                Value.setCargo(String.valueOf(E.FValueData.IntValue));
                return true;
            } else if (E.FValueData.ValueType == 1) {
                Value.setCargo(E.FValueData.BoolValue ? "true" : "false");
                return true;
            } else if (E.FValueData.ValueType == 5) {
                Value.setCargo(Data2Str(E.FValueData.DataValue));
                return true;
            }
        }
        Value.setCargo(DefValue);
        return false;
    }
    public boolean ReadString(String Key, String ValueName, byte [] DefValue, ObjectHolder Value)
    {
        ObjectHolder v = new ObjectHolder("");
        if (ReadWideString(Key, ValueName, "", v)) {
            // Goes through the text form and then keeps the low eight bits of each char.
            Value.setCargo(DecodeAnsiString((String)v.getCargo()));
            return true;
        } else {
            Value.setCargo(DefValue);
        }
        return false;
    }
    public boolean ReadDouble(String Key, String ValueName, double DefValue, ObjectHolder Value)
    {
        MCTreeItem E;
        E = GetValueEntry(Key, ValueName);
        if (E != null)  {
            // Ints are widened. An unparsable string gives 0.0 with false, while other types give
            // DefValue.
            if (E.FValueData.ValueType == 6) {
                Value.setCargo(new Double(E.FValueData.DoubleValue));
                return true;
            } else
                if (E.FValueData.ValueType == 3) {
                    try {
                        Value.setCargo(Double.valueOf(EncodeAnsiString(E.FValueData.StrValue)));
                        return true;
                    }  catch (NumberFormatException e){
                        Value.setCargo(new Double(0));
                    }
                } else
                    if (E.FValueData.ValueType == 7) {
                        try {
                            Value.setCargo(Double.valueOf(E.FValueData.WideStrValue));
                            return true;
                        }  catch (NumberFormatException e){
                            Value.setCargo(new Double(0));
                        }
                    } else
                        if (E.FValueData.ValueType == 2) {
                            Value.setCargo(new Double(E.FValueData.IntValue));
                            return true;
                        } else
                            Value.setCargo(new Double(DefValue));
        } else
            Value.setCargo(new Double(DefValue));
        return false;
    }
    public boolean ReadBinary(String Key, String ValueName, byte[]Buffer)
    {
        MCTreeItem E;
        E = GetValueEntry(Key, ValueName);
        // Copies as many bytes as both arrays allow, returning true even when Buffer is null. The
        // stored length cannot be learned from this call.
        if (E != null && E.FValueData.ValueType == 5) {
            // copy the stored data into the caller's buffer
            if (Buffer != null && E.FValueData.DataValue != null)
                System.arraycopy(E.FValueData.DataValue, 0, Buffer, 0, Math.min(Buffer.length, E.FValueData.DataValue.length));
            return true;
        }
        return false;
    }
    public boolean RenameKey(String Key, String NewName)
    {
        MCTreeItem E;
        E = GetValueEntry(Key, null);
        if (E != null && E != root) {
            // Names containing the delimiter are rejected. The sibling check uses Key up to its
            // last delimiter, so renaming "\A\B" to "C" fails if "\A\C" exists.
            if (NewName.indexOf(delimiter) < 0)
            {
                if (!KeyExists(Key.substring(0, Key.lastIndexOf(delimiter) + 1) + NewName)) {
                    E.FValueName = NewName;
                    modified = true;
                    return true;
                }
                return false;
            } else
                return false;
        } else
            return false;
    }
    public boolean RenameValue(String Key, String ValueName, String NewName)
    {
        MCTreeItem E;
        E = GetValueEntry(Key, ValueName);
        if (E != null && E != root) {
            // Fails when NewName already names an entry in the key or contains the delimiter.
            if (GetValueEntry(Key, NewName) == null && NewName.indexOf(delimiter) < 0) {
                E.FValueName = NewName;
                modified = true;
                return true;
            } else
                return false;
        } else
            return false;
    }
    public boolean Save()
            throws java.io.IOException
    {
        boolean r = false;
        DataOutputStream F;
        BeforeSave();
        try {
            // modified is cleared only after everything has been written. The file is closed
            // before AfterSave runs, even when writing throws.
            F = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            try {
                if (binaryMode)
                    IntSaveBinKey(F, null, root);
                else {
                    if (warningMessage != null)
                        F.writeBytes(comment + warningMessage + "\n");
                    IntSaveKey(F, null, root);
                }
                modified=false;
                r = true;
            } finally {
                F.close();
            }
        } finally {
            AfterSave();
        }
        return r;
    }
    public void SetValueType(String Key, String ValueName, byte NewType)
    {
        MCTreeItem E;
        // CreateValue leaves the cursor at Key. Multi-string types get an empty list, and modified
        // is set even when creation fails.
        E = CreateValue(Key, ValueName);
        if (E != null) {
            E.Invalidate();
            E.FValueData.ValueType = NewType;
            if (NewType == 4)
                E.FValueData.MStrValue = new Vector();
            if (NewType == 8)
                E.FValueData.MWideStrValue = new Vector();
        }
        modified = true;
    }
    public int SubKeysCount(String Key)
    {
        // -1 means the key does not exist.
        int r = -1;
        Vector sl = new Vector();
        if (EnumSubKeys(Key, sl))
            r = sl.size();
        return r;
    }
    public boolean ValueExists(String Key, String ValueName)
    {
        String S;
        MCTreeItem E;
        S = currentKey;
        boolean r = false;
        if (OpenKey(Key, false)) {
            // Only non-key children count as values.
            E = curEntry.GetValue(ValueName);
            if (E != null && !E.FIsKey)
                r = true;
        }
        OpenKey(S, false);
        return r;
    }
    public int ValuesCount(String Key)
    {
        int r = -1;
        Vector sl = new Vector();
        if (EnumValues(Key, sl))
            r = sl.size();
        return r;
    }
    /**
     * Simple mode refuses binary, boolean and list writes, but not int, double or string ones.
     * With lazy writing off, every write saves to path at once.
     */
    public boolean WriteBinary(String Key, String ValueName, byte[] Buffer, int BufferLen)
            throws java.io.IOException
    {
        if (simple) return false;
        boolean r=false;
        MCTreeItem E;      
        String S;
        S = currentKey;
        if (OpenKey(Key, true)) {
            E=CreateValue(null, ValueName);
            E.FValueData.ValueType = 5;
            // copyOf takes the first BufferLen bytes and pads with zeros if BufferLen exceeds the
            // buffer's length.
            E.FValueData.DataValue = java.util.Arrays.copyOf(Buffer, BufferLen);

            modified = true;
            if (!lazyWrite) Save();
            r=true;
        }
        OpenKey(S, false);
        return r;
    }
    public boolean WriteBool(String Key, String ValueName, boolean Value)
            throws java.io.IOException
    {
        if (simple) return false;
        boolean r=false;
        MCTreeItem E;      
        String S;
        S = currentKey;
        if (OpenKey(Key, true)) {
            E=CreateValue(null, ValueName);
            E.FValueData.ValueType = 1;
            E.FValueData.BoolValue = Value;
            modified = true;
            if (!lazyWrite) Save();
            r=true;
        }
        OpenKey(S, false);
        return r;
    }
    public boolean WriteDouble(String Key, String ValueName, double Value)
            throws java.io.IOException
    {
        boolean r=false;
        MCTreeItem E;      
        String S;
        S = currentKey;
        if (OpenKey(Key, true)) {
            E=CreateValue(null, ValueName);
            E.FValueData.ValueType = 6;
            E.FValueData.DoubleValue = Value;
            modified = true;
            if (!lazyWrite) Save();
            r=true;
        }
        OpenKey(S, false);
        return r;
    }
    public boolean WriteInteger(String Key, String ValueName, int Value)
            throws java.io.IOException
    {
        boolean r=false;
        MCTreeItem E;      
        String S;
        S = currentKey;
        if (OpenKey(Key, true)) {
            E=CreateValue(null, ValueName);
            E.FValueData.ValueType = 2;
            E.FValueData.IntValue = Value;
            modified = true;
            if (!lazyWrite) Save();
            r=true;
        }
        OpenKey(S, false);
        return r;
    }
    public boolean WriteMultiString(String Key, String ValueName, Vector Strings)
            throws java.io.IOException
    {
        if (simple) return false;
        boolean r=false;
        MCTreeItem E;      
        String S;
        S = currentKey;
        if (OpenKey(Key, true)) {
            E=CreateValue(null, ValueName);
            E.FValueData.ValueType = 4;
            E.FValueData.MStrValue = new Vector();
            // Vector.clone is shallow, so the stored list shares its byte arrays with the caller.
            E.FValueData.MStrValue = (Vector)Strings.clone();
            modified = true;
            if (!lazyWrite) Save();
            r=true;
        }
        OpenKey(S, false);
        return r;
    }
    public boolean WriteMultiWideString(String Key, String ValueName, Vector Strings)
            throws java.io.IOException
    {
        if (simple) return false;
        boolean r=false;
        MCTreeItem E;      
        String S;
        S = currentKey;
        if (OpenKey(Key, true)) {
            E=CreateValue(null, ValueName);
            E.FValueData.ValueType = 8;
            E.FValueData.MWideStrValue = (Vector)Strings.clone();
            modified = true;
            if (!lazyWrite) Save();
            r=true;
        }
        OpenKey(S, false);
        return r;
    }
    public boolean WriteString(String Key, String ValueName, byte[] Value)
            throws java.io.IOException
    {
        boolean r=false;
        MCTreeItem E;      
        String S;
        S = currentKey;
        if (OpenKey(Key, true)) {
            E=CreateValue(null, ValueName);
            E.FValueData.ValueType = 3;
            // The bytes are copied, so later changes to the caller's array leave the tree
            // unchanged.
            E.FValueData.StrValue = new byte[Value.length];
            System.arraycopy(Value, 0, E.FValueData.StrValue, 0, Value.length);
            modified = true;
            if (!lazyWrite) Save();
            r=true;
        }
        OpenKey(S, false);
        return r;
    }
    public boolean WriteWideString(String Key, String ValueName, String Value)
            throws java.io.IOException
    {
        boolean r=false;
        MCTreeItem E;      
        String S;
        S = currentKey;
        if (OpenKey(Key, true)) {
            E=CreateValue(null, ValueName);
            E.FValueData.ValueType = 7;
            E.FValueData.WideStrValue = Value;
            modified = true;
            if (!lazyWrite) Save();
            r=true;
        }
        OpenKey(S, false);
        return r;
    }
    public void setCurrentKey(String newValue) {
        // A missing key is created.
        if (currentKey != newValue)
            OpenKey(newValue, true);
    }
    public String getCurrentKey() {
        return currentKey;
    }
    public void setComment(String newValue) {
        comment = newValue;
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
    public void setBinaryMode(boolean val) {
        binaryMode = val;
    }
    public void setDelimiter(char newValue) 
            throws java.io.IOException
    {
        if (delimiter != newValue) {
            delimiter = newValue;
            if (curEntry == root)
                currentKey = delimiter+ currentKey;
            // With lazy writing off, the tree is saved right after the delimiter changes.
            if (!lazyWrite) Save();
        }
    }
    public char getDelimiter() 
    {
        return delimiter;
    }
    public void setDivChar(char newValue) {
        divChar = newValue;
    }
    public char getDivChar() {
        return divChar;
    }
    public void setLazyWrite(boolean newValue) {
        if (lazyWrite != newValue)
            lazyWrite = newValue;
    }
    public boolean getLazyWrite() {
        return lazyWrite;
    }
    public void setPath(String newValue) {
        // The assignment happens whenever newValue is non-null, so null leaves the path unchanged.
        if ((path != null &&
                newValue != null &&
                path != newValue) ||
                newValue != null)
            path = newValue;
    }
    public String getPath() {
        return path;
    }
    public void setSimple(boolean newValue) 
            throws java.io.IOException
    {
        // Switches format by round trip: saves to a temporary file in the old mode, flips the
        // flag, reloads and deletes the file, then restores path. The delimiter is '\0' during a
        // simple reload, so section names are not split into nested keys.
        if (simple != newValue) {
            String RN = path;
            path = File.createTempFile("initest","tmp").getPath();
            Save();
            simple = newValue;
            if (simple) {
                char TD = delimiter;
                delimiter = '\0';
                Load();
                delimiter = TD;
            } else
                Load();
            File F = new File(path);
            if (F.exists())
                F.delete();
            path = RN;
        }
    }
    public void LoadKeyFromStream(DataInputStream F, String KeyName)
            throws Exception
    {
        Vector SL;
        SL = new Vector();
        // Unlike LoadFromStream, the tree is not cleared and no load hooks run, so the data is
        // merged under KeyName.
        if (binaryMode)
            IntLoadBinKey(F, KeyName);
        else {
            LoadListFromStream(SL, F);
            IntLoadKey(SL, 0, KeyName);
        }
    }
    public void SaveKeyToStream(DataOutputStream F, String KeyName)
            throws Exception
    {
        String S = currentKey;      
        try {
            // The key is written under its own name, not its full path, so LoadKeyFromStream can
            // place it under another key; the cursor is restored in finally.
            if (OpenKey(KeyName, false)) {
                if (binaryMode)
                    IntSaveBinKey(F, curEntry.FValueName, curEntry);
                else
                    IntSaveKey(F, curEntry.FValueName, curEntry);
            }
        } finally {
            OpenKey(S, false);
        }
    }
    public boolean getSimple() {
        return simple;
    }
    public void BeforeLoad() {
    }
    public void AfterSave() { 
    }
    public void BeforeSave() { 
    }
    public void AfterLoad() { 
    }
    /**
     * Default serialization of the fields, including the tree below root.
     */
    private void writeObject(ObjectOutputStream oos)                throws IOException
    {
        oos.defaultWriteObject();
    }
    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException
    {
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
    /**
     * When false, each write, ClearKey and setDelimiter saves the whole tree to path at once.
     */
    private boolean lazyWrite;
    private boolean binaryMode;
    /**
     * Simple mode keeps every key directly under root; see OpenKey and setSimple.
     */
    private boolean simple;
    private char divChar;
    private boolean modified;
    private char delimiter;
    /**
     * Cursor path; always paired with curEntry, the item it names.
     */
    private String currentKey;
    private String comment;
    private String path;
    private MCTreeItem root;
    private MCTreeItem curEntry;
    /**
     * Written as a comment line at the top of text output when not null.
     */
    public String warningMessage;
    { warningMessage = "Automatically generated file. DO NOT MODIFY!!!"; }
}
