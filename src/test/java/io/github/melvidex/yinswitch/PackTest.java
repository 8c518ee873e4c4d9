/*
 * These tests check the file helpers under Robolectric. An MTZ opened through a registered content
 * Uri is imported as its inner icons entry, with its digest saved and the slot switched to the
 * custom choice. A built-in is copied from assets into the cache. The tests also check the size
 * limits of copy and exact, the error messages for bad theme files, and how expectedIconHash maps
 * keys to digests.
 */
package io.github.melvidex.yinswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackTest {
    /**
     * Robolectric builds a fresh application for each test, so preferences written by one test are
     * not seen by the next.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The archive exists only in memory. Closing the ZipOutputStream at the end of the try block
     * writes the archive's directory, so the bytes are complete only after the block.
     */
    private static byte[] zip(String entry, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    @Test public void importingAnMtzStoresItsIcons() throws Exception {
        // The MTZ is a zip whose icons entry is itself a second zip, and importFile must store
        // that inner archive byte for byte.
        byte[] icons = zip("res/drawable-xxhdpi/com.android.camera.png", new byte[]{1, 2, 3});
        Uri uri = Uri.parse("content://picker/theme.mtz");
        // Opening this Uri through the content resolver now returns these bytes, the way a picker
        // result would.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(zip("icons", icons)));
        Choices.importFile(app, 1, uri);
        File chosen = Choices.custom(app, 1);
        assertTrue(Arrays.equals(icons, Files.readAllBytes(chosen.toPath())));
        // The stored hash for slot 1 and the slot's key are both the SHA-256 of the stored file,
        // which is the 64-character lowercase hex form that expectedIconHash accepts for imported
        // keys.
        assertEquals(Pack.sha(chosen), Engine.prefs(app).getString("hash1", ""));
        assertEquals(Choices.CUSTOM, Choices.selected(app, 1));
        assertEquals(Pack.sha(chosen), Choices.key(app, 1));
    }

    @Test public void builtInsAreCopiedIntoTheCache() throws Exception {
        // Slot 2 with no choice made resolves to the black.png asset, copied into the cache as
        // v1-black.png.
        File file = Choices.content(app, 2);
        assertEquals(new File(app.getCacheDir(), "v1-black.png"), file);
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        // The cap of 1 << 20 is 1 MiB.
        Pack.copy(app.getAssets().open("black.png"), asset, 1 << 20);
        assertTrue(Arrays.equals(asset.toByteArray(), Files.readAllBytes(file.toPath())));
    }

    @Test public void streamsKeepTheirLimits() throws Exception {
        // The cap is inclusive: 11 bytes against a cap of 10 throws, while exactly 10 bytes passes
        // and returns 10, even with a null output.
        IOException big = assertThrows(IOException.class,
                () -> Pack.copy(new ByteArrayInputStream(new byte[11]), new ByteArrayOutputStream(), 10));
        assertEquals("文件过大", big.getMessage());
        assertEquals(10, Pack.copy(new ByteArrayInputStream(new byte[10]), null, 10));
        // exact fails with EOFException when the stream ends one byte short of the asked length.
        assertThrows(EOFException.class,
                () -> Pack.exact(new ByteArrayInputStream(new byte[4]), new ByteArrayOutputStream(), 5));
    }

    @Test public void badThemeFilesAreRefused() throws Exception {
        File mtz = File.createTempFile("theme", ".mtz");
        File staged = File.createTempFile("staged", null);
        // These bytes are no archive at all, so opening them as a ZipFile throws ZipException.
        Files.write(mtz.toPath(), "no zip".getBytes());
        ZipException notZip = assertThrows(ZipException.class, () -> Pack.extract(mtz, staged));
        assertEquals("图标包无法读取，请选择完整的 MTZ 文件", Engine.error(notZip));
        // This is a valid archive, but it has no "icons" entry, so extract fails with its own
        // message instead.
        try (FileOutputStream out = new FileOutputStream(mtz)) {
            out.write(zip("wallpaper/default_wallpaper.jpg", new byte[]{1}));
        }
        assertEquals("主题文件里没有图标",
                assertThrows(IOException.class, () -> Pack.extract(mtz, staged)).getMessage());
    }

    @Test public void iconKeysNameTheirDigest() {
        assertEquals("bdb51dd1873572625dedb50dff05c9875ae621cbdb5fea5cd6fe477f1ceaf6c9", Pack.expectedIconHash("silver.zip"));
        assertEquals("63745f41bb71e27101e5251d7fc83ed8d32c2abd2b874b9e7106866adff8d24a", Pack.expectedIconHash("graphite.zip"));
        String imported = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        assertEquals(imported, Pack.expectedIconHash(imported));
        assertNull(Pack.expectedIconHash("blue.png"));
        // The key pattern allows only lowercase hex, so the uppercase form of a valid digest is
        // refused.
        assertNull(Pack.expectedIconHash(imported.toUpperCase()));
    }
}
