/*
 * Turns the theme store's runtime properties file into text naming the icons and wallpaper
 * entries. describe reads at most 1 MiB through Pack.copy and parses it as Properties. label turns
 * control and format characters into spaces, trims the value, maps an empty value or
 * NULL_PLACE_HOLDER to a fallback and keeps 96 characters.
 */
package io.github.melvidex.yinswitch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

final class StoreRecord {
    static String describe(InputStream stream) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        Pack.copy(stream, raw, 1024L * 1024);
        Properties values = new Properties();
        values.load(new ByteArrayInputStream(raw.toByteArray()));
        return "商店图标记录\n" + label(values, "icons")
                + "\n\n商店壁纸记录\n" + label(values, "wallpaper");
    }

    static String label(Properties values, String scope) {
        String value = values.getProperty("theme_runtime_name-" + scope, "")
                .replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").trim();
        if (value.isEmpty() || "NULL_PLACE_HOLDER".equals(value)) return "没有可识别的名称";
        return value.substring(0, Math.min(96, value.length()));
    }
}
