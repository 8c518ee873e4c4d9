/*
 * File helpers shared by the app and the root helper: sha hashes a file, copy and exact move
 * bytes between streams with a cap or an exact length, move replaces one file with another,
 * extract takes the icons entry out of an MTZ theme file, and expectedIconHash names the digest an
 * icon key must have before it is installed.
 */
package io.github.melvidex.yinswitch;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Pack {
    static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Copies to the end of in; more than cap bytes throws. A null out reads and drops the bytes.
     */
    static long copy(InputStream in, OutputStream out, long cap) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            total += n;
            if (total > cap) throw new IOException("文件过大");
            if (out != null) out.write(buffer, 0, n);
        }
        return total;
    }

    static void exact(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[65536];
        while (length > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (n < 0) throw new EOFException("数据不完整");
            out.write(buffer, 0, n);
            length -= n;
        }
    }

    static void move(File from, File to) throws IOException {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * A file that is no zip throws ZipException, which Engine.error turns into the archive message.
     */
    static void extract(File mtz, File staged) throws IOException {
        try (ZipFile zip = new ZipFile(mtz)) {
            ZipEntry icons = zip.getEntry("icons");
            if (icons == null || icons.isDirectory()) throw new IOException("主题文件里没有图标");
            try (InputStream in = zip.getInputStream(icons);
                 FileOutputStream out = new FileOutputStream(staged)) {
                copy(in, out, 80L << 20);
                out.getFD().sync();
            }
        }
    }

    /**
     * Built-in keys map to the digests of the released icon packs, an imported key is its own
     * digest, and anything else matches nothing.
     */
    static String expectedIconHash(String key) {
        if ("silver.zip".equals(key))
            return "bdb51dd1873572625dedb50dff05c9875ae621cbdb5fea5cd6fe477f1ceaf6c9";
        if ("graphite.zip".equals(key))
            return "63745f41bb71e27101e5251d7fc83ed8d32c2abd2b874b9e7106866adff8d24a";
        return key != null && key.matches("[0-9a-f]{64}") ? key : null;
    }
}
