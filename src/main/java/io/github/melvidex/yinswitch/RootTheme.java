/*
 * Runs as a root helper that talks to its caller over stdin and stdout to read, export, replace or
 * remove the icons file in /data/system/theme. main writes MAGIC, checks root, the directory and
 * the current file, then sends the current digest. With an argument it may add the store
 * description and stop; otherwise it reads command bytes, stages incoming bytes in a temp file and
 * verifies them. swap copies owner, mode and SELinux label onto the staged file, installs it, asks
 * the system to refresh through Change and rolls back if that fails. Failures reply "!" plus a
 * message, success replies "OK".
 */
package io.github.melvidex.yinswitch;

import android.content.res.Configuration;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

/** 以 root 身份运行；最终替换后只验证、写入并请求系统刷新，随后立即结束。 */
public final class RootTheme {
    /**
     * Written before any check, so the caller sees it even when a later step fails.
     */
    static final int MAGIC = 0x59494E31;
    static final String LABEL = "security.selinux";
    static final File DIR = new File("/data/system/theme");
    /**
     * stat() only accepts this file if it is regular, owned by uid and gid 6101, and 1 byte to 80
     * MiB long.
     */
    static final File TARGET = new File(DIR, "icons");

    public static void main(String[] args) {
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(FileDescriptor.out)));
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(FileDescriptor.in)));
        // Deleted in finally; after a successful rename the path no longer exists, so that delete
        // just returns false.
        File staged = null;
        StructStat before = null;
        String oldHash = null;
        try {
            out.writeInt(MAGIC);
            if (Os.getuid() != 0) {
                throw new IOException("未授予 Root");
            }
            // lstat does not follow a symlink at DIR, and the canonical comparison rejects a path
            // that resolves elsewhere.
            StructStat directory = Os.lstat(DIR.getPath());
            if (!OsConstants.S_ISDIR(directory.st_mode)
                    || directory.st_uid != 6101
                    || !DIR.equals(DIR.getCanonicalFile())) {
                throw new IOException("非预期的主题目录");
            }
            // before is null when the file is absent, and oldHash is then "-".
            before = stat();
            oldHash = current();
            out.writeUTF(oldHash);
            // Any argument ends the run after the digest; only a single "inspect" argument also
            // gets the store description.
            if (args.length != 0) {
                if (args.length == 1 && "inspect".equals(args[0])) {
                    out.writeUTF(inspect());
                }
                out.flush();
                return;
            }
            out.flush();
            int command = in.readUnsignedByte();
            // Command 1 sends the length (0 when absent) and the exact bytes, then reads a second
            // command byte, so an export can precede a replace.
            if (command == 1) {
                out.writeLong(before == null ? 0L : before.st_size);
                if (before != null) {
                    try (InputStream source = new FileInputStream(TARGET)) {
                        Pack.exact(source, out, before.st_size);
                    }
                }
                out.flush();
                command = in.readUnsignedByte();
            }
            if (command == 0) return;
            if (command != 2) throw new IOException("无效请求");

            // A size of 0 paired with "-" means delete; a positive size needs 64 lowercase hex
            // characters and at most 83,886,080 bytes.
            String newHash = in.readUTF();
            long size = in.readLong();
            if (size <= 0) {
                if (size != 0 || !"-".equals(newHash)) throw new IOException("空图标请求无效");
            } else {
                if (size > 80L * 1024 * 1024 || !newHash.matches("[0-9a-f]{64}")) {
                    throw new IOException("图标大小或摘要异常");
                }
                // Staged inside DIR, so the later rename stays on one filesystem.
                staged = File.createTempFile(".yin-", ".tmp", DIR);
                try (FileOutputStream stagedOut = new FileOutputStream(staged)) {
                    Pack.exact(in, stagedOut, size);
                    // Synced before hashing so the renamed file holds the verified bytes on disk.
                    stagedOut.getFD().sync();
                }
                if (!Pack.sha(staged).equals(newHash)) throw new IOException("传输校验失败");
            }
            // Equal digests, for example "-" and "-", skip swap but still reply OK.
            if (!newHash.equals(oldHash)) swap(before, oldHash, newHash, staged);
            out.writeUTF("OK");
            out.flush();
        } catch (Throwable error) {
            try { out.writeUTF("!" + message(error)); out.flush(); }
            catch (Throwable ignored) {}
        } finally {
            if (staged != null) staged.delete();
        }
    }

    /**
     * Unwraps reflective failures from Change, falls back to the class name and keeps at most 170
     * characters.
     */
    static String message(Throwable error) {
        if (error instanceof InvocationTargetException && error.getCause() != null) {
            error = error.getCause();
        }
        String text = error.getMessage();
        if (text == null) text = error.getClass().getSimpleName();
        return text.substring(0, Math.min(170, text.length()));
    }

    static String current() throws Exception {
        return stat() == null ? "-" : Pack.sha(TARGET);
    }

    /**
     * ENOENT gives null; other errno values propagate. Because lstat is used, a symlink fails
     * S_ISREG and is refused.
     */
    static StructStat stat() throws Exception {
        StructStat status;
        try { status = Os.lstat(TARGET.getPath()); }
        catch (ErrnoException error) {
            if (error.errno == OsConstants.ENOENT) return null;
            throw error;
        }
        if (!OsConstants.S_ISREG(status.st_mode) || status.st_uid != 6101
                || status.st_gid != 6101 || status.st_size > 80L * 1024 * 1024
                || status.st_size == 0) {
            throw new IOException("当前图标不是普通小米主题文件，已停止");
        }
        return status;
    }

    /**
     * Any exception becomes a fixed text, and the record must be a regular file at its canonical
     * path.
     */
    private static String inspect() {
        try {
            File record = new File(DIR, ".runtime/runtime_data.properties");
            if (!record.equals(record.getCanonicalFile())
                    || !OsConstants.S_ISREG(Os.lstat(record.getPath()).st_mode)) {
                return "未找到商店记录";
            }
            try (InputStream in = new FileInputStream(record)) {
                return StoreRecord.describe(in);
            }
        } catch (Exception ignored) { return "商店记录暂不可读，无法判断商店状态"; }
    }

    static void swap(StructStat before, String oldHash, String newHash, File staged)
            throws Exception {
        // Built before any file change, so a system without the expected interface fails while the
        // target is untouched.
        Change change = new Change();
        String target = TARGET.getPath();
        if (staged != null) {
            // The label comes from the existing target, or from DIR when there is no target yet.
            byte[] label = Os.getxattr(before == null ? DIR.getPath() : target, LABEL);
            String stagedPath = staged.getPath();
            Os.chown(stagedPath, 6101, 6101);
            // A new file gets 0755; a replacement keeps only the old rwx bits, so setuid, setgid
            // and sticky bits are dropped.
            Os.chmod(stagedPath, before == null ? 0755 : before.st_mode & 0777);
            // 让临时文件与目标使用相同的 SELinux 标签。
            if (!Arrays.equals(Os.getxattr(stagedPath, LABEL), label)) {
                Os.setxattr(stagedPath, LABEL, label, 0);
            }
            // Checks again after chown, chmod and setxattr that label and content both match.
            if (!Arrays.equals(Os.getxattr(stagedPath, LABEL), label)
                    || !Pack.sha(staged).equals(newHash)) {
                throw new IOException("图标权限或校验不一致");
            }
        }

        // Detects a change made since main read oldHash.
        if (!oldHash.equals(current())) {
            throw new IOException("主题已发生变化，请重试");
        }
        // The hard link keeps the old content reachable after the rename overwrites the target.
        File undo = new File(DIR, ".yin-undo-" + UUID.randomUUID());
        if (before != null) Os.link(target, undo.getPath());
        boolean replaced = false;
        try {
            if (staged == null) Os.remove(target);
            else Os.rename(staged.getPath(), target);
            // Marks whether the target has been changed, so a failure before this point needs no
            // rollback.
            replaced = true;
            if (!newHash.equals(current())) throw new IOException("替换后的图标未通过校验");
            change.publish();
        } catch (Exception failure) {
            if (!replaced) throw failure;
            // If the file is no longer the new one, another writer changed it, and rolling back
            // would overwrite that change.
            if (!newHash.equals(current())) {
                throw new IOException("检测到并发更改，请从备份恢复");
            }
            if (before == null) Os.remove(target);
            else Os.rename(undo.getPath(), target);
            if (!oldHash.equals(current())) throw new IOException("请检查原图标备份");
            // Best effort, so the system refreshes back to the restored icons.
            try { change.publish(); } catch (Exception ignored) {}
            throw new IOException("刷新失败，已回退图标文件。" + message(failure));
        } finally {
            // The undo link survives only when the target was changed and the rollback did not
            // rename it back, leaving it as the backup.
            if (before != null && !replaced) undo.delete();
        }
        if (before != null) undo.delete();
    }

    /**
     * Each reflective lookup runs during construction, so a missing class, method or field aborts
     * before the swap.
     */
    static final class Change {
        final Class<?> miui = Class.forName("android.content.res.MiuiConfiguration");
        final Method notify = miui.getMethod("sendThemeConfigurationChangeMsg", long.class);
        final Method getExtra = miui.getMethod("getExtraConfig", Configuration.class);
        final Field revision = miui.getField("themeChanged");
        final Field flags = miui.getField("themeChangedFlags");
        final Object am = Class.forName("android.app.ActivityManager")
                .getMethod("getService").invoke(null);
        final Method configuration = Class.forName("android.app.IActivityManager")
                .getMethod("getConfiguration");
        final long mask = miui.getField("THEME_FLAG_ICON").getLong(null);

        Change() throws Exception {
            if (mask != 8L || read() == null) {
                throw new IOException("此系统的图标接口不兼容");
            }
        }

        /**
         * Records themeChanged, sends the icon flag, then polls 16 times at 100 ms (about 1.6 s)
         * until the revision changes and the flag bit is set.
         */
        void publish() throws Exception {
            int before = revision.getInt(read());
            notify.invoke(null, mask);
            for (int i = 0; i < 16; i++) {
                Object extra = read();
                if (revision.getInt(extra) != before
                        && (flags.getLong(extra) & mask) != 0) return;
                Thread.sleep(100);
            }
            throw new IOException("系统没有确认图标刷新");
        }

        /**
         * Fetches the current Configuration from the activity manager service, then its MIUI extra
         * configuration.
         */
        Object read() throws Exception {
            return getExtra.invoke(null, configuration.invoke(am));
        }
    }
}
