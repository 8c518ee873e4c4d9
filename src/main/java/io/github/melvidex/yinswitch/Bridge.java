/*
 * Launches a root helper by running su with the app's own APK as the classpath and talks to it
 * over its stdin and stdout with a small binary protocol. The protocol is an int handshake, UTF
 * strings where a leading "!" carries a helper error, and one-byte commands (0 stop, 1 send
 * current icons, 2 install). icons installs a hash-checked payload or restores the backup. On the
 * first switch it first copies the system's current icons into a private backup file and tracks
 * progress in the preferences keys "original", "pending" and "owned". inspect only reads the
 * installed hash and a date string and maps the hash to a display name. Each call is guarded by a
 * watchdog on a shared scheduler that force-kills a helper that runs too long.
 */
package io.github.melvidex.yinswitch;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class Bridge {
    private static final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);

    static {
        // Cancelled watchdogs leave the queue at once, and the single thread exits after 10
        // seconds idle, so nothing lingers between calls.
        timer.setRemoveOnCancelPolicy(true);
        timer.setKeepAliveTime(10L, TimeUnit.SECONDS);
        timer.allowCoreThreadTimeOut(true);
    }

    static File backup(Context context) {
        return new File(context.getFilesDir(), "original.icons");
    }

    /**
     * The backup file is deleted only if the preference commit succeeded, so a failed write never
     * leaves an "original" record pointing at a missing file.
     */
    private static void forget(SharedPreferences sp, File backup) {
        if (sp.edit().remove("original").remove("owned").remove("pending")
                .remove("iconDone").remove("last").commit()) backup.delete();
    }

    /**
     * Returns true after the helper confirms a change, and false when the installed icons already
     * match the selection. With restore set, the source is the backup, or no file at all when
     * "original" is "-".
     */
    static boolean icons(Context context, File payload,
                         boolean restore, String activeTarget) throws Exception {
        final SharedPreferences sp = Engine.prefs(context);
        String original = sp.getString("original", null);
        if (restore && original == null) throw new IOException("还没有备份");
        // Android uids are userId * 100000 + appId, so any uid of 100000 or more belongs to a
        // secondary user.
        if (android.os.Process.myUid() >= 100000) throw new IOException("仅支持手机主用户");
        File backup = backup(context);
        // "-" records that the system had no icon file, so there is no backup to check. Otherwise
        // the backup must exist and hash to the recorded value.
        if (original != null && !"-".equals(original)
                && !(backup.isFile() && original.equals(Pack.sha(backup))))
            throw new IOException("原图标备份校验失败，已停止");
        File input = restore ? ("-".equals(original) ? null : backup) : payload;
        String selected = input == null ? "-" : Pack.sha(input);
        if (!restore && !selected.equals(Pack.expectedIconHash(activeTarget)))
            throw new IOException("图标校验失败，请重新选择或清除缓存");
        Process process = open(context, false);
        AtomicBoolean processTimeout = new AtomicBoolean();
        // The flag lets the EOF handler below report a timeout rather than a missing grant.
        ScheduledFuture<?> processWatchdog = timer.schedule(() -> {
            processTimeout.set(true);
            process.destroyForcibly();
        }, 40L, TimeUnit.SECONDS);
        // Reads the helper's error output on a daemon thread, capped at 1 MiB, so that stream is
        // consumed while this thread talks over stdin and stdout.
        Thread errorReader = new Thread(() -> {
            try (InputStream error = process.getErrorStream()) {
                Pack.copy(error, null, 1024L * 1024L);
            } catch (Exception ignored) {
            }
        }, "YinRootLog");
        errorReader.setDaemon(true);
        errorReader.start();
        try (DataInputStream din = new DataInputStream(new BufferedInputStream(
                     process.getInputStream()));
             DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(
                     process.getOutputStream()))) {
            // Handshake magic sent by the root helper
            if (din.readInt() != RootTheme.MAGIC) throw new IOException("Root 通道不可用");
            String currentOriginal = read(din);
            if (!currentOriginal.matches("[0-9a-f]{64}|-"))
                throw new IOException("图标摘要无效");
            // The stop byte is sent before throwing so the helper is not left waiting for a
            // command.
            if (restore && !SwitchPolicy.canRestore(currentOriginal, original,
                    sp.getString("owned", ""), sp.getString("pending", ""))) {
                stop(dout);
                throw new IOException("图标已在其他地方更改，为避免覆盖已停止恢复");
            }
            if (currentOriginal.equals(selected)) {
                stop(dout);
                // A restore whose target is already installed just clears the records and the
                // backup.
                if (restore) forget(sp, backup);
                return false;
            }
            // Backs up only on the first switch. A length of 0 is accepted only when the helper
            // reported "-"; any other length must hash to currentOriginal.
            if (!restore && original == null) {
                // Command 1: ask the helper to send the current icons for backup
                dout.writeByte(1); dout.flush();
                long length = din.readLong();
                File copy = File.createTempFile("original", null, context.getFilesDir());
                try {
                    try (FileOutputStream output = new FileOutputStream(copy)) {
                        Pack.exact(din, output, length);
                        // Syncing puts the backup on disk before the "original" record that
                        // vouches for it is committed.
                        output.getFD().sync();
                    }
                    if (!(length == 0L ? "-".equals(currentOriginal)
                            : Pack.sha(copy).equals(currentOriginal)))
                        throw new IOException("备份校验失败");
                    Pack.move(copy, backup);
                    if (!sp.edit().putString("original", currentOriginal).commit())
                        throw new IOException("无法保存备份记录");
                } finally { copy.delete(); }
            }
            // "pending" is saved before installing, so an interrupted install still leaves the
            // attempted hash for canRestore to see.
            if (!restore && !sp.edit().putString("pending", selected).commit())
                throw new IOException("无法记录此次切换");
            // Command 2: install the selected icons (hash, length, content)
            dout.writeByte(2);
            dout.writeUTF(selected);
            long length = input == null ? 0L : input.length();
            dout.writeLong(length);
            if (input != null) try (InputStream icons = new FileInputStream(input)) {
                // The payload is capped at 83886080 bytes, which is 80 MiB.
                Pack.copy(icons, dout, 83886080L);
            }
            dout.flush();
            // A helper error arrives as "!message" and is thrown by read; any other reply besides
            // "OK" is treated as unconfirmed.
            if (!"OK".equals(read(din))) throw new IOException("系统未确认完成");
            // On success the selection becomes "owned" and "pending" is cleared, while a completed
            // restore forgets everything.
            if (!restore) sp.edit().putString("owned", selected).remove("pending").commit();
            else forget(sp, backup);
        } catch (EOFException error) {
            // An early end of stream is explained as a timeout if the watchdog fired, otherwise
            // according to whether "rootOK" was set before.
            throw new IOException(processTimeout.get() ? "图标服务响应超时"
                    : sp.getBoolean("rootOK", false)
                    ? "图标服务启动失败，请点 Root 重新检测"
                    : "请在 KernelSU 给银彩随光授权");
        } finally {
            processWatchdog.cancel(false);
            // The helper gets 2 seconds to exit on its own before being destroyed.
            if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroy();
        }
        return true;
    }

    /**
     * Read-only: the helper, started with "inspect", sends the handshake, the installed hash and a
     * date string, and no preferences are written.
     */
    static String inspect(Context context) throws Exception {
        if (android.os.Process.myUid() >= 100000) throw new IOException("请使用手机主用户");
        Process process = open(context, true);
        ScheduledFuture<?> processWatchdog = timer.schedule(process::destroyForcibly,
                30L, TimeUnit.SECONDS);
        try (DataInputStream din = new DataInputStream(new BufferedInputStream(
                process.getInputStream()))) {
            if (din.readInt() != RootTheme.MAGIC) throw new IOException("Root 通道不可用");
            String hash = read(din);
            String date = read(din);
            SharedPreferences sp = Engine.prefs(context);
            String name = "-".equals(hash) ? "没有独立图标包" : "未识别的图标包";
            // Two fixed digests map to entries 3 and 1 of Choices.LABEL. Otherwise the stored
            // "hash1" and "hash3" are checked, and a match takes the matching "file" name; if both
            // match, slot 3 wins.
            if (hash.equals("63745f41bb71e27101e5251d7fc83ed8d32c2abd2b874b9e7106866adff8d24a"))
                name = Choices.LABEL[3];
            else if (hash.equals("bdb51dd1873572625dedb50dff05c9875ae621cbdb5fea5cd6fe477f1ceaf6c9"))
                name = Choices.LABEL[1];
            else for (int index : new int[]{1, 3}) {
                String known = sp.getString("hash" + index, "");
                if (hash.equals(known)) name = sp.getString("file" + index, name);
            }
            return "系统图标文件\n" + name + "\n\n" + date
                    + "\n\n商店可能保留上次手动应用的记录，名称相同也不代表内容完全相同。"
                    + "本次核对不修改任何记录。";
        } catch (EOFException error) {
            throw new IOException("未获得 Root，无法读取");
        } finally {
            processWatchdog.cancel(false);
            if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroy();
        }
    }

    private static Process open(Context context, boolean inspect) throws IOException {
        String source = context.getApplicationInfo().sourceDir;
        // The path is pasted inside single quotes in a shell command, so only this character set
        // is accepted. It excludes quotes, spaces and other shell metacharacters.
        if (!source.startsWith("/data/app/") || !source.endsWith("/base.apk")
                || !source.matches("[a-zA-Z0-9_/~.+=-]+"))
            throw new IOException("不支持此安装位置");
        try {
            String command = "CLASSPATH='" + source
                    + "' /system/bin/app_process /system/bin "
                    + "io.github.melvidex.yinswitch.RootTheme"
                    + (inspect ? " inspect" : "");
            return new ProcessBuilder("su", "-c", command).start();
        } catch (IOException error) {
            throw new IOException("无法执行 su，请检查 KernelSU 中银彩随光的超级用户授权");
        }
    }

    /**
     * Every string reply passes through here, so a "!" prefix from the helper always becomes an
     * IOException with the rest of the text.
     */
    static String read(DataInputStream input) throws IOException {
        String value = input.readUTF();
        if (value.startsWith("!")) throw new IOException(value.substring(1));
        return value;
    }

    static void stop(DataOutputStream output) throws IOException {
        // Command 0 ends a session in which no change is made.
        output.writeByte(0);
        output.flush();
    }
}
