/*
 * Resolves, for each slot, what theme content is chosen: nothing, a built-in asset or an imported
 * file. The choice lives in Engine.prefs under "sel", "file" and "hash" keys suffixed by the slot.
 * key and title turn it into an identifier and a label. content turns it into a File, copying
 * assets into the cache once. previews decodes small bitmaps from that File, and importFile checks
 * and stores a picked file, then switches the slot to CUSTOM.
 */
package io.github.melvidex.yinswitch;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Choices {
    /* Selection that keeps the current state unchanged. */
    static final int OFF = -1;
    /**
     * Selection for an imported file; ASSET holds two pairs, so only selections 0 and 1 index it.
     */
    static final int CUSTOM = 2;
    /* Built-in files, indexed by selection * 2 + kind. */
    static final String[] ASSET = {"blue.png", "silver.zip", "black.png", "graphite.zip"};
    static final String[] LABEL = {
            "钛蓝弧光 · 立体版", "银底浅色版",
            "黑银弧光", "炫黑银彩 · 黑底版"
    };

    static boolean image(int slot) {
        // Slots 0, 2, 4 and 5 take one image; every other slot takes an archive.
        return slot == 0 || slot == 2 || slot == 4 || slot == 5;
    }

    static int kind(int slot) {
        return image(slot) ? 0 : 1;
    }

    static int selected(Context context, int slot) {
        // With no stored choice, slots 0–3 default to pair slot / 2 and slots 4 and up to OFF;
        // e.g. slot 3 gives 1, which with kind 1 resolves to ASSET[3].
        int fallback = slot >= 4 ? OFF : slot / 2;
        return Engine.prefs(context).getInt("sel" + slot, fallback);
    }

    static String key(Context context, int slot) {
        int selected = selected(context, slot);
        if (selected == OFF) return "-";
        // Imports are keyed by content hash, so importing different content changes the key.
        if (selected == CUSTOM) return Engine.prefs(context).getString("hash" + slot, "?");
        return ASSET[selected * 2 + kind(slot)];
    }

    static File custom(Context context, int slot) {
        return new File(context.getFilesDir(), "chosen-" + slot);
    }

    static File content(Context context, int slot) throws IOException {
        int selected = selected(context, slot);
        if (selected == OFF) return null;
        if (selected == CUSTOM) {
            File custom = custom(context, slot);
            if (!custom.isFile()) throw new IOException("请重新选择本地文件");
            return custom;
        }
        String asset = ASSET[selected * 2 + kind(slot)];
        // The cache name depends only on the asset name, so once the copy exists later calls
        // return it at once.
        File cached = new File(context.getCacheDir(), "v1-" + asset);
        if (cached.exists()) return cached;
        // The copy is written and synced under a temp name first, so the cached name is only given
        // to a finished copy.
        File temp = File.createTempFile("builtin", null, context.getCacheDir());
        try {
            try (InputStream input = context.getAssets().open(asset); FileOutputStream output = new FileOutputStream(temp)) {
                // 80L << 20 is 80 MiB, the cap passed to Pack.copy.
                Pack.copy(input, output, 80L << 20);
                output.getFD().sync();
            }
            Pack.move(temp, cached);
            return cached;
        } finally {
            // On failure this removes the partial copy.
            temp.delete();
        }
    }

    static Bitmap[] previews(Context context, int slot) throws IOException {
        File file = content(context, slot);
        if (file == null) return new Bitmap[0];
        if (image(slot)) return new Bitmap[]{sample(file, 400)};

        try (ZipFile zip = new ZipFile(file)) {
            LinkedHashSet<String> names = new LinkedHashSet<>();
            // Preferred entries go first; LinkedHashSet keeps their order and ignores them when
            // the scan below meets them again.
            for (String id : new String[]{"com.miui.gallery", "com.android.settings", "com.android.browser", "com.android.camera"}) {
                String xxhdpi = "res/drawable-xxhdpi/" + id + ".png";
                if (zip.getEntry(xxhdpi) != null) names.add(xxhdpi);
            }
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (names.size() < 4 && entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("res/drawable") && name.endsWith(".png") && !name.contains("/icon_")) {
                    names.add(name);
                }
            }
            Bitmap[] bitmaps = new Bitmap[names.size()];
            int i = 0;
            for (String name : names) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try (InputStream stream = zip.getInputStream(zip.getEntry(name))) {
                    BitmapFactory.decodeStream(stream, null, options);
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 220) options.inSampleSize *= 2;
                try (InputStream stream = zip.getInputStream(zip.getEntry(name))) {
                    bitmaps[i++] = BitmapFactory.decodeStream(stream, null, options);
                }
            }
            return bitmaps;
        }
    }

    static void importFile(Context context, int slot, Uri uri) throws Exception {
        if (!"content".equals(uri.getScheme())) throw new IOException("请通过系统文件选择器打开");
        String name = null;
        // The name lookup is best-effort: any failure leaves name null, which the next line
        // replaces.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            name = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception ignored) {
        }
        if (name == null || name.trim().isEmpty()) name = "本地文件";
        // Control characters become spaces and the name is capped at 128 characters before it is
        // stored as the label.
        name = name.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (name.length() > 128) name = name.substring(0, 128);

        // Both temp files sit in the same directory as custom(), and the finally block deletes
        // them.
        File source = File.createTempFile("picked", null, context.getFilesDir());
        File staged = File.createTempFile("checked", null, context.getFilesDir());
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(source)) {
                if (input == null) throw new IOException("文件无法打开");
                // The cap is 80 MiB for images and 256 MiB for archives.
                Pack.copy(input, output, image(slot) ? 80L << 20 : 256L << 20);
                output.getFD().sync();
            }
            if (image(slot)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(source.getPath(), options);
                // The long cast keeps the product from overflowing int: 8000 × 8000 = 64,000,000
                // passes, 8001 × 8000 fails. An unreadable header leaves the sizes below 1.
                if (options.outWidth < 1 || options.outHeight < 1
                        || (long) options.outWidth * options.outHeight > 64_000_000L)
                    throw new IOException("图片格式或分辨率不支持");
                // A full downscaled decode proves the pixel data decodes, not just the header.
                if (sample(source, 300) == null) throw new IOException("图片无法解码");
                Pack.move(source, staged);
            } else {
                Pack.extract(source, staged);
            }
            String hash = Pack.sha(staged);
            Pack.move(staged, custom(context, slot));
            // Prefs change only after the file is in place; commit writes name, hash and selection
            // together, synchronously.
            Engine.prefs(context).edit().putString("file" + slot, name)
                    .putString("hash" + slot, hash).putInt("sel" + slot, CUSTOM).commit();
        } finally {
            source.delete();
            staged.delete();
        }
    }

    static String title(Context context, int slot) {
        int selected = selected(context, slot);
        if (selected == OFF) return "保持当前";
        return selected == CUSTOM ? Engine.prefs(context).getString("file" + slot, "本地文件")
                : LABEL[selected * 2 + kind(slot)];
    }

    static Bitmap sample(File file, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > size * 2) options.inSampleSize *= 2;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
