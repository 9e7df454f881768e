/*
 * Tests the string, collection, file, property and encoding helpers one behaviour at a time. File
 * work happens in a temporary folder, and resource lookup goes through a throwaway jar set as the
 * thread's context class loader.
 */
package com.normenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void arrayUtilRemovesIgnoringCaseAndComparesNullSafe() {
        // Removal matches case-insensitively, so "a" and "C" take out "A" and "c" and leave only
        // "b".
        assertArrayEquals(new String[] {"b"}, ArrayUtil.remove(new String[] {"A", "b", "c"}, new String[] {"a", "C"}));
        assertArrayEquals(new String[] {"b"}, ArrayUtil.common(new String[] {"a", "b"}, new String[] {"b", "c"}));
        assertTrue(ArrayUtil.equals(new String[] {null, "x"}, new String[] {null, "x"}));
        // A null element equals only another null in the same position.
        assertFalse(ArrayUtil.equals(new String[] {"x"}, new String[] {null}));
    }

    @Test
    public void dynamicFieldSortsItsValuesByText() {
        DynamicField field = new DynamicField("state");
        field.add("3", "Open");
        field.add("1", "Closed");
        field.add("2", "Assigned");
        // The texts sort as Assigned, Closed, Open, and each value follows its text, giving 2, 1,
        // 3 instead of the insertion order 3, 1, 2.
        assertArrayEquals(new String[] {"2", "1", "3"}, field.getValue());
        assertArrayEquals(new String[] {"Assigned", "Closed", "Open"}, field.getText());
    }

    @Test
    public void attachedFileNamesAreCountedUpBeforeTheExtension() {
        Map<String, Integer> taken = new HashMap<>();
        taken.put("shot.png", 1);
        taken.put("shot1.png", 1);
        // shot.png and shot1.png are both taken, so the counter moves on to 2 and goes before the
        // .png extension.
        assertEquals("shot2.png", FileNameEncoder.getUniqueFileName("shot.png", taken));
        // A name without an extension gets the number appended at its end.
        assertEquals("notes1", FileNameEncoder.getUniqueFileName("notes", Collections.singletonMap("notes", 1)));
        assertEquals("new.png", FileNameEncoder.getUniqueFileName("new.png", taken));
    }

    @Test
    public void collectionsCompareNullSafeShareMembersAndCloneOnce() {
        // The casts select the Map overload of equals. Two nulls count as equal, but an empty list
        // and null do not.
        assertTrue(CollectionUtil.equals((Map) null, (Map) null));
        assertFalse(CollectionUtil.equals(Collections.emptyList(), null));
        // This is true when the lists share at least one element, here "b".
        assertTrue(CollectionUtil.containsOne(Arrays.asList("a", "b"), Arrays.asList("c", "b")));
        assertFalse(CollectionUtil.containsOne(Arrays.asList("a"), Arrays.asList("c")));

        // a plain element after an array copies the list once
        List copy = new ArrayList();
        // The list mixes an array element with a plain string, and the copy must hold exactly two
        // entries.
        CollectionUtil.clone(Arrays.asList(new String[] {"x"}, "y"), copy);
        assertEquals(2, copy.size());
    }

    @Test
    public void fileCopiesToASiblingWhoseNameBeginsWithItsOwn() throws Exception {
        File source = tmp.newFile("notes.txt");
        Files.write(source.toPath(), "issue 7".getBytes());
        // The target's name begins with the source's full path, a case that must still copy the
        // bytes intact.
        FileUtil.cp(source.getPath(), source.getPath() + ".bak");
        assertEquals("issue 7", new String(Files.readAllBytes(new File(source.getPath() + ".bak").toPath())));
    }

    @Test
    public void fileMoveThatCannotBeMadeFails() throws Exception {
        File source = tmp.newFile("report.txt");
        try {
            // The target's parent directory does not exist, so the move must throw IOException and
            // leave the source file where it was.
            FileUtil.mv(source.getPath(), new File(tmp.getRoot(), "missing/report.txt").getPath());
            fail();
        } catch (IOException expected) {
            assertTrue(source.exists());
        }
    }

    /**
     * A class-based bundle with no backing properties file, whose one value carries surrounding
     * spaces.
     */
    public static class Labels extends ListResourceBundle {
        protected Object[][] getContents() {
            return new Object[][] {{"title", " Issues "}};
        }
    }

    @Test
    public void propertiesComeFromABundleThatHasNoFile() {
        // The lookup by class name must find the bundle and return the value trimmed to "Issues".
        assertEquals("Issues", PropertyLoader.getProperties(Labels.class.getName()).getProperty("title"));
    }

    @Test
    public void base64DecodeLeavesItsInputAlone() throws Exception {
        byte[] encoded = "aGk=".getBytes();
        assertEquals("hi", new String(Base64.decode(encoded)));
        // Decoding must leave the byte array it was given unchanged.
        assertEquals("aGk=", new String(encoded));
    }

    @Test
    public void unicodeEncoderStartsEachTextAfresh() {
        // This first text ends in an unpaired high surrogate, and the second call must carry
        // nothing over from it.
        UnicodeEncoder.encode("x\uD800");
        // é must come out as exactly one six-character escape with lowercase hex.
        assertEquals("\\u00e9", UnicodeEncoder.encode("\u00e9"));
    }

    @Test
    public void archivedResourcesAreReadWholeAndReloadedClean() throws Exception {
        // 200000 seeded random bytes make an entry that must come back complete and byte-for-byte
        // equal.
        byte[] big = new byte[200000];
        new Random(7).nextBytes(big);
        File jar = tmp.newFile("resources.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            String[] names = {"big.bin", "first.properties", "second.properties"};
            byte[][] contents = {big, "a=1\nb=2\n".getBytes(), "c=3\n".getBytes()};
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(contents[i]);
            }
        }
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // A null parent delegates only to the bootstrap loader, so the test resources are found
        // only in this jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            // FileUtil and OrderedProperties are expected to find resources through the context
            // class loader. That is why it is swapped here and restored in finally.
            Thread.currentThread().setContextClassLoader(loader);
            assertArrayEquals(big, FileUtil.read("big.bin"));
            OrderedProperties properties = new OrderedProperties();
            properties.load("first.properties", null);
            properties.load("second.properties", null);
            // After the second load only c remains, so each load replaces the previous keys
            // instead of adding to them.
            assertEquals(Collections.singletonList("c"), Collections.list(properties.propertyNames()));
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }
}
