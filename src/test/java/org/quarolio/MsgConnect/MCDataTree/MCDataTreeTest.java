/*
 * Exercises the keyed value store MCDataTree: typed writes and reads under backslash-separated
 * keys, key path arithmetic against a current key, saving and loading as text and as binary
 * through files and streams, reading a value stored as another type, simple mode, and renaming,
 * moving, copying and deleting entries. One tree is filled once and checkEveryValue is run on it
 * and on every reloaded copy, so each round trip is held to the same expectations.
 */
package org.quarolio.MsgConnect.MCDataTree;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quarolio.MsgConnect.BooleanHolder;
import org.quarolio.MsgConnect.IntegerHolder;
import org.quarolio.MsgConnect.ObjectHolder;

public class MCDataTreeTest {

    /**
     * TOP and NET are absolute keys, NET a child of TOP; most values are written under one of
     * them.
     */
    static final String TOP = "\\Config", NET = "\\Config\\Network";
    /**
     * ANSI holds single ISO-8859-1 bytes including one above 0x7F, so any round trip that
     * re-encoded or widened it would change the bytes.
     */
    static final byte[] ANSI = "Caf\u00e9 au lait".getBytes(StandardCharsets.ISO_8859_1);
    static final byte[] BIN = {0, 1, (byte) 0x80, (byte) 0xFF, 0x7F, 0x45};
    /**
     * WIDE has characters outside ISO-8859-1, so it only survives if wide strings keep whole
     * characters.
     */
    static final String WIDE = "Gr\u00fc\u00dfe \u2605 \u03a9";
    /**
     * MULTI has an empty entry in the middle, and the size check in checkEveryValue shows it is
     * neither dropped nor merged with its neighbours.
     */
    static final Vector MULTI = new Vector(Arrays.asList("one".getBytes(), new byte[0], "three".getBytes()));
    /**
     * MULTI_WIDE starts with an empty string and mixes non-Latin text; it is compared with equals,
     * so order and count must both match.
     */
    static final Vector MULTI_WIDE = new Vector(Arrays.asList("", "\u03b1", "beta", "\u03b3\u03b4 \u2605"));

    @TempDir
    File dir;

    @Test
    public void storesEveryTypeAndFindsItAgainAfterTextAndBinarySaveToFileAndStream() throws Exception {
        MCDataTree t = new MCDataTree();
        assertTrue(t.WriteBool(TOP, "BoolVal", true));
        assertTrue(t.WriteInteger(TOP, "IntVal", -12345));
        assertTrue(t.WriteDouble(TOP, "DoubleVal", -1234.5678));
        assertTrue(t.WriteString(TOP, "AnsiVal", ANSI));
        assertTrue(t.WriteWideString(NET, "WideVal", WIDE));
        // The buffer is one byte longer than BIN so that BufferLen, not the array length, has to
        // decide how much is stored.
        byte[] buffer = Arrays.copyOf(BIN, BIN.length + 1);
        buffer[BIN.length] = 9; // past BufferLen: not stored
        assertTrue(t.WriteBinary(NET, "BinVal", buffer, BIN.length));
        buffer[0] = 9; // the tree keeps its own copy
        assertTrue(t.WriteWideString(NET, "EmptyWide", ""));
        // The empty wide string and empty binary show that zero-length values are stored and keep
        // their types.
        assertTrue(t.WriteBinary(NET, "EmptyBin", new byte[0], 0));
        assertTrue(t.WriteMultiString(NET, "MultiVal", MULTI));
        assertTrue(t.WriteMultiWideString(NET + "\\DeepKey", "MultiWideVal", MULTI_WIDE));
        assertTrue(t.WriteInteger(TOP, "IntVal", 4242)); // overwrites, not a second value
        checkEveryValue(t);

        // Both parts of this key differ in case from the keys written, so the lookup ignores case.
        assertTrue(t.KeyExists("\\config\\NETWORK"));
        // A missing key reports -1 for both counts, which tells it apart from an existing key with
        // none, as the 0 for a cleared key in the last test shows.
        assertEquals(-1, t.SubKeysCount("\\Config\\Missing"));
        assertEquals(-1, t.ValuesCount("\\Config\\Missing"));
        assertFalse(t.KeyExists("\\Config\\Missing"));
        assertFalse(t.ValueExists(TOP, "Missing"));
        Vector names = new Vector();
        assertTrue(t.EnumValues(TOP, names));
        // Values are listed in the order they were first written; rewriting IntVal did not move it
        // to the end.
        assertEquals(Arrays.asList("BoolVal", "IntVal", "DoubleVal", "AnsiVal"), names);
        names.clear();
        assertTrue(t.EnumSubKeys(NET, names));
        // Only direct subkeys are listed, and DeepKey exists only because a value was written
        // under it.
        assertEquals(Arrays.asList("DeepKey"), names);
        // Setting the root first makes the relative "Config" resolve to \Config whatever the
        // current key was before.
        t.setCurrentKey("\\");
        t.setCurrentKey("Config"); // relative to the root
        assertEquals(1, t.SubKeysCount(NET));
        // NET holds five values (WideVal, BinVal, EmptyWide, EmptyBin, MultiVal); MultiWideVal
        // sits in DeepKey and is not counted.
        assertEquals(5, t.ValuesCount(NET));
        assertEquals(TOP, t.getCurrentKey()); // enumerating leaves the current key as it was
        // A relative name is joined to the current key: "Network" under \Config gives
        // \Config\Network.
        assertEquals(NET, t.FullKey("Network"));
        // An absolute name comes back as given but without its trailing backslash, and it need not
        // exist.
        assertEquals("\\Other\\Key", t.FullKey("\\Other\\Key\\"));
        // ParentKey resolves its argument first, so "Network" becomes \Config\Network and its
        // parent is \Config.
        assertEquals(TOP, t.ParentKey("Network"));
        assertEquals(NET, t.ParentKey(NET + "\\DeepKey"));
        // The parent of a top-level key is the root, "\".
        assertEquals("\\", t.ParentKey(TOP));
        assertEquals(TOP, t.FullKey(null)); // no key is the current key, as in OpenKey
        assertEquals(TOP, t.FullKey(""));
        assertEquals("\\", t.FullKey("\\"));
        // OwnKey gives the last part of the current key, without a backslash.
        assertEquals("Config", t.OwnKey(null));
        assertEquals("\\", t.ParentKey(null));

        // Both formats go through the same file and stream round trips, and each reader is given
        // the writer's mode before loading.
        for (boolean binary : new boolean[] {false, true}) {
            t.setBinaryMode(binary);
            // A file name per mode keeps the text and binary files apart in the temporary
            // directory.
            t.setPath(new File(dir, "tree" + binary).getPath());
            assertTrue(t.Save());
            MCDataTree fromFile = new MCDataTree();
            fromFile.setBinaryMode(binary);
            fromFile.setPath(t.getPath());
            assertTrue(fromFile.Load());
            checkEveryValue(fromFile);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The stream copy is loaded from the bytes written here, not from the file, so
            // SaveToStream and LoadFromStream are tested on their own.
            t.SaveToStream(out);
            out.flush();
            MCDataTree fromStream = new MCDataTree();
            fromStream.setBinaryMode(binary);
            fromStream.LoadFromStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            checkEveryValue(fromStream);
        }
    }

    /**
     * Asserts the whole content written by the first test: first that each value exists with its
     * expected type code, then that each reads back through its typed reader. The type codes sit
     * in the table as strings and are parsed per row; the value name is passed as the failure
     * message. EmptyWide and EmptyBin expect the codes of WideVal and BinVal, so an empty value
     * keeps its type.
     */
    static void checkEveryValue(MCDataTree t) {
        String[][] typed = {{TOP, "BoolVal", "1"}, {TOP, "IntVal", "2"}, {TOP, "AnsiVal", "3"},
            {NET, "MultiVal", "4"}, {NET, "BinVal", "5"}, {TOP, "DoubleVal", "6"}, {NET, "WideVal", "7"},
            {NET + "\\DeepKey", "MultiWideVal", "8"}, {NET, "EmptyWide", "7"}, {NET, "EmptyBin", "5"}};
        for (String[] v : typed) {
            assertTrue(t.ValueExists(v[0], v[1]), v[1]);
            assertEquals(Integer.parseInt(v[2]), t.GetValueType(v[0], v[1]), v[1]);
        }
        BooleanHolder b = new BooleanHolder();
        // Every default passed to a reader (false, 0, null) differs from the stored value, so a
        // read that fell back to the default would fail the next assertion.
        assertTrue(t.ReadBool(TOP, "BoolVal", false, b));
        assertTrue(b.getB());
        IntegerHolder i = new IntegerHolder();
        assertTrue(t.ReadInteger(TOP, "IntVal", 0, i));
        assertEquals(4242, i.getI());
        // One holder is reused for several reads; each read replaces its cargo, a boxed double, a
        // byte array for the ANSI read, and a String for wide reads.
        ObjectHolder o = new ObjectHolder(null);
        assertTrue(t.ReadDouble(TOP, "DoubleVal", 0, o));
        assertEquals(-1234.5678, o.getCargo());
        assertTrue(t.ReadString(TOP, "AnsiVal", null, o));
        assertArrayEquals(ANSI, (byte[]) o.getCargo());
        assertTrue(t.ReadWideString(TOP, "AnsiVal", null, o)); // bytes of 0x80 and above stay below 0x100
        assertEquals(new String(ANSI, StandardCharsets.ISO_8859_1), o.getCargo());
        assertTrue(t.ReadWideString(NET, "WideVal", null, o));
        assertEquals(WIDE, o.getCargo());
        // The buffer is one byte longer than the value, and the expected array ends in a zero, so
        // ReadBinary must copy only the stored length and accept a larger buffer.
        byte[] buf = new byte[BIN.length + 1];
        assertTrue(t.ReadBinary(NET, "BinVal", buf));
        assertArrayEquals(Arrays.copyOf(BIN, BIN.length + 1), buf);
        Vector multi = new Vector();
        assertTrue(t.ReadMultiString(NET, "MultiVal", multi));
        assertEquals(MULTI.size(), multi.size());
        for (int k = 0; k < multi.size(); k++)
            assertArrayEquals((byte[]) MULTI.get(k), (byte[]) multi.get(k));
        Vector wide = new Vector();
        assertTrue(t.ReadMultiWideString(NET + "\\DeepKey", "MultiWideVal", wide));
        // Vector equality compares element by element, so order, count and the empty first string
        // all matter.
        assertEquals(MULTI_WIDE, wide);
    }

    /**
     * Typed reads convert between types: ANSI and wide strings are parsed as numbers, an integer
     * widens to a double, and text that does not parse makes the read return false.
     */
    @Test
    public void readsValuesStoredAsAnotherType() throws Exception {
        MCDataTree t = new MCDataTree();
        t.WriteString(TOP, "AnsiNum", "123".getBytes());
        t.WriteWideString(TOP, "WideNum", "-2.5");
        t.WriteWideString(TOP, "Word", "abc");
        t.WriteInteger(TOP, "Int", 7);
        t.WriteMultiString(TOP, "Multi", MULTI);
        IntegerHolder i = new IntegerHolder();
        assertTrue(t.ReadInteger(TOP, "AnsiNum", 5, i));
        assertEquals(123, i.getI());
        // "abc" does not parse, so ReadInteger returns false.
        assertFalse(t.ReadInteger(TOP, "Word", 5, i));
        ObjectHolder o = new ObjectHolder(null);
        assertTrue(t.ReadDouble(TOP, "WideNum", 0, o));
        assertEquals(-2.5, o.getCargo());
        assertTrue(t.ReadDouble(TOP, "Int", 0, o));
        assertEquals(7.0, o.getCargo());
        assertFalse(t.ReadDouble(TOP, "Word", 1.5, o)); // no NumberFormatException
        assertTrue(t.ReadWideString(TOP, "Multi", null, o)); // the strings, as for a multi wide string
        // The expected text has the toString form of a list of the three strings, with the empty
        // middle one between two separators.
        assertEquals("[one, , three]", o.getCargo());
    }

    @Test
    public void simpleModeKeepsTheWholeKeyName() throws Exception {
        MCDataTree t = new MCDataTree();
        t.WriteInteger("\\Section", "Count", 7);
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Counting the "initest" files in the temporary directory before and after the switch
        // shows that the temporary file is gone afterwards.
        int temps = tmp.list((d, n) -> n.startsWith("initest")).length;
        t.setSimple(true); // saves and loads the tree again, through a temporary file that it deletes
        assertEquals(temps, tmp.list((d, n) -> n.startsWith("initest")).length);
        // In simple mode a key written with a leading backslash is found again without it, and its
        // value survives the switch.
        assertTrue(t.KeyExists("Section"));
        t.WriteInteger("\\Other", "Count", 8);
        assertTrue(t.KeyExists("Other"));
        IntegerHolder i = new IntegerHolder();
        assertTrue(t.ReadInteger("Section", "Count", 0, i));
        assertEquals(7, i.getI());
    }

    @Test
    public void renamesMovesCopiesAndDeletesEntries() throws Exception {
        MCDataTree t = new MCDataTree();
        t.WriteInteger("\\Alpha\\Beta", "Count", 7);
        t.WriteWideString("\\Alpha\\Beta", "Label", "seven");
        t.WriteWideString("\\Alpha", "Other", "x");

        // Renaming a key carries its subkeys and values along, so \Alpha\Beta becomes \Omega\Beta
        // before it is renamed in turn.
        assertTrue(t.RenameKey("\\Alpha", "Omega"));
        assertTrue(t.RenameKey("\\Omega\\Beta", "Gamma"));
        // Renaming a key to the name it already has is refused.
        assertFalse(t.RenameKey("\\Omega\\Gamma", "Gamma"));
        assertFalse(t.KeyExists("\\Alpha"));
        assertTrue(t.RenameValue("\\Omega\\Gamma", "Count", "Total"));
        // Renaming onto an existing value name (Label) is refused, and Total keeps its value.
        assertFalse(t.RenameValue("\\Omega\\Gamma", "Total", "Label"));
        assertFalse(t.ValueExists("\\Omega\\Gamma", "Count"));
        IntegerHolder i = new IntegerHolder();
        assertTrue(t.ReadInteger("\\Omega\\Gamma", "Total", 0, i));
        assertEquals(7, i.getI());

        // MoveEntry takes a source key, an entry name and a destination key; here the entry is the
        // value Total.
        assertTrue(t.MoveEntry("\\Omega\\Gamma", "Total", "\\Omega"));
        assertFalse(t.ValueExists("\\Omega\\Gamma", "Total"));
        assertTrue(t.ReadInteger("\\Omega", "Total", 0, i));

        // The subkey Gamma and its values are copied into \Copy, which did not exist yet; the
        // source stays in place, as the checks below show.
        assertTrue(t.CopyEntry("\\Omega", "Gamma", "\\Copy", true, true));
        ObjectHolder o = new ObjectHolder(null);
        assertTrue(t.ReadWideString("\\Copy\\Gamma", "Label", null, o));
        assertEquals("seven", o.getCargo());
        assertTrue(t.ValueExists("\\Omega\\Gamma", "Label"));

        // Delete takes either a subkey or a value by name in the same form of call.
        assertTrue(t.Delete("\\Omega", "Gamma"));
        assertFalse(t.KeyExists("\\Omega\\Gamma"));
        assertTrue(t.Delete("\\Omega", "Total"));
        assertFalse(t.ValueExists("\\Omega", "Total"));
        assertTrue(t.ValueExists("\\Omega", "Other"));
        // ClearKey empties the key but keeps it: it still exists and has no subkeys.
        assertTrue(t.ClearKey("\\Copy"));
        assertTrue(t.KeyExists("\\Copy"));
        assertEquals(0, t.SubKeysCount("\\Copy"));

        // The current key is set before the moves so the last check can show that moving leaves it
        // as it was.
        t.setCurrentKey("\\Copy");
        assertFalse(t.MoveEntry("\\Omega", "Other", "\\Nowhere")); // and keeps the entry
        // "\" names the root, which exists, so this move succeeds where the move to \Nowhere
        // failed.
        assertTrue(t.MoveEntry("\\Omega", "Other", "\\"));
        assertTrue(t.ValueExists("\\", "Other"));
        assertEquals("\\Copy", t.getCurrentKey());
    }
}
