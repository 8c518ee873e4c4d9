/*
 * Applies the chosen desktop wallpaper, lock-screen wallpaper and icon pack for light or dark
 * mode, keeping its progress in the "settings" preferences. reconcile queues automatic runs on a
 * single background thread, and sync runs on the caller's thread. Both record the requested mode
 * in latest, and apply stops between steps once a newer mode or a disabled switch makes the run
 * stale. apply marks a run as interrupted before it changes anything and clears that mark at the
 * end. It stores the fingerprint in "last" only when every part succeeded, so a failed or
 * cut-short run is retried.
 */
package io.github.melvidex.yinswitch;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipException;

final class Engine {
    /**
     * With a core size of 0, one worker is still started when tasks are queued on the unbounded
     * queue. Tasks therefore run one at a time in submission order, and the idle thread ends after
     * 15 seconds.
     */
    static final ExecutorService ioExecutor = new ThreadPoolExecutor(0, 1, 15L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Counts apply calls that are past the policy check and not yet finished.
     */
    static final AtomicInteger busy = new AtomicInteger();
    /**
     * Most recently requested mode, or -1 before any request; stale compares each run's mode
     * against it.
     */
    static final AtomicInteger latest = new AtomicInteger(-1);

    /**
     * A manual run skips the enabled check and the wallsOnly override. Choice slots come from the
     * mode: mode 0 uses wallpaper 0, icon 1 and lock 4, and mode 1 uses wallpaper 2, icon 3 and
     * lock 5.
     */
    private static void apply(Context context, boolean manual, int mode, String command) {
        SharedPreferences p = prefs(context);
        if (!manual && !p.getBoolean("enabled", false)) return;
        if (mode < 0) {
            report(context, "未获取系统模式，稍后再试");
            return;
        }
        String wallpaper = Choices.key(context, mode * 2);
        String icon = Choices.key(context, mode * 2 + 1);
        String lock = Choices.key(context, mode + 4);
        // Forcing the icon key to "-" keeps both the fingerprint and the icon component check from
        // requesting an icon change on automatic runs.
        if (!manual && p.getBoolean("wallsOnly", false)) icon = "-";
        String fingerprint = SwitchPolicy.token(mode, wallpaper, icon) + "/" + lock;
        long started = SystemClock.elapsedRealtime();
        // If policy says nothing needs doing, the mode is still marked handled and not
        // interrupted, so reconcile will not queue it again.
        if (!SwitchPolicy.apply(manual, p.getBoolean("enabled", false),
                p.getString("last", ""), fingerprint)) {
            p.edit().putInt("handledMode", mode).putBoolean("interrupted", false).apply();
            return;
        }
        busy.incrementAndGet();
        try {
            // Android uids are userId * 100000 + appId, so any uid at or above 100000 belongs to a
            // secondary user; the outer catch reports this.
            if (android.os.Process.myUid() >= 100_000) throw new IOException("请在手机主用户中使用");
            boolean doWall = SwitchPolicy.component(manual, p.getString("wallDone", ""), wallpaper);
            boolean doLock = SwitchPolicy.component(manual, p.getString("lockDone", ""), lock);
            boolean doIcon = SwitchPolicy.component(manual, p.getString("iconDone", ""), icon);
            StringBuilder line = new StringBuilder(command + " · " + name(mode) + "模式");
            // The commit is synchronous, so "interrupted" is stored before any wallpaper or icon
            // is touched. If the process dies or the run turns stale midway, "last" is gone and
            // reconcile retries even though handledMode matches.
            p.edit().remove("last").putBoolean("interrupted", true)
                    .putLong("started", System.currentTimeMillis()).commit();
            boolean settled = true;
            if (doWall) {
                try { setImage(context, p, mode * 2, wallpaper, false, mode, manual); line.append(" · 已设置桌面壁纸"); }
                catch (Exception e) { line.append(" · 桌面失败，").append(error(e)); settled = false; }
            }
            // Returning here still runs the finally block, but it leaves "interrupted" set for a
            // later retry.
            if (stale(p, mode, manual)) return;
            if (doLock) {
                try { setImage(context, p, mode + 4, lock, true, mode, manual); line.append(" · 已设置锁屏壁纸"); }
                catch (Exception e) { line.append(" · 锁屏失败，").append(error(e)); settled = false; }
            }
            if (stale(p, mode, manual)) return;
            boolean changed = false;
            if (doIcon) {
                if (!p.getBoolean("rootOK", false)) {
                    // The flag is committed first and rootOK is then read again, so a grant stored
                    // in the meantime is used in this same run.
                    p.edit().putBoolean("awaitRoot", true).commit();
                    if (!p.getBoolean("rootOK", false)) {
                        line.append(" · 图标等待 Root 授权");
                        settled = false;
                    }
                }
                if (p.getBoolean("rootOK", false)) {
                    p.edit().putBoolean("awaitRoot", false).apply();
                    try {
                        File content = Choices.content(context, mode * 2 + 1);
                        if (content == null || !icon.equals(Choices.key(context, mode * 2 + 1)))
                            throw new IOException("图标选择已变化");
                        if (stale(p, mode, manual)) return;
                        if (!manual) {
                            // Automatic icon changes start no sooner than 600 ms after the run
                            // began. For example, if the wallpapers took 250 ms, the thread sleeps
                            // 350 ms and then re-checks staleness and wallsOnly.
                            long remaining = 600 - (SystemClock.elapsedRealtime() - started);
                            if (remaining > 0) Thread.sleep(remaining);
                            if (stale(p, mode, false)) return;
                            if (p.getBoolean("wallsOnly", false)) return;
                        }
                        // Returns whether any icon files were actually replaced, which decides the
                        // status text and the hint below.
                        changed = Bridge.icons(context, content, false, icon);
                        p.edit().putString("iconDone", icon).commit();
                        line.append(changed ? " · 已更换图标" : " · 图标文件已一致");
                    } catch (Exception e) { line.append(" · 图标失败，").append(error(e)); settled = false; }
                }
            } else p.edit().putBoolean("awaitRoot", false).apply();
            if (!doWall && !doLock && !doIcon) line.append(" · 保持当前搭配");
            if (stale(p, mode, manual)) return;
            // handledMode is written even when a part failed; "last" is written only when settled,
            // so the next policy check still sees unfinished work.
            SharedPreferences.Editor finished = p.edit().putInt("handledMode", mode)
                    .putBoolean("interrupted", false);
            if (settled) finished.putString("last", fingerprint);
            finished.commit();
            report(context, line.toString());
            // The status-bar hint is sent only for a fully settled run that visibly changed
            // something, with the "island" preference on (default true), and while the mode is
            // still current.
            if (settled && (doWall || doLock || changed) && p.getBoolean("island", true)
                    && !stale(p, mode, manual)) IslandHint.send(context, mode);
        } catch (Exception e) {
            report(context, "未完成同步。" + error(e));
        } finally {
            busy.decrementAndGet();
            // After the busy increment, every exit path records this monotonic finish time,
            // including stale returns.
            p.edit().putLong("finished", SystemClock.elapsedRealtimeNanos()).apply();
        }
    }

    /**
     * ZipException always gets the fixed archive message. A null or blank message falls back to
     * the exception's simple class name, and any other message is cut to 135 characters (a
     * 200-character message keeps its first 135).
     */
    static String error(Throwable e) {
        String text = e.getMessage();
        if (e instanceof ZipException) return "图标包无法读取，请选择完整的 MTZ 文件";
        if (text == null || text.trim().isEmpty()) return e.getClass().getSimpleName();
        return text.substring(0, Math.min(text.length(), 135));
    }

    static int mode(Context context) { return ModeSource.current(context); }

    /**
     * Maps mode 1 and 0 to two labels and every other value to a third.
     */
    static String name(int mode) { return mode == 1 ? "深色" : mode == 0 ? "浅色" : "未识别"; }

    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("settings", Context.MODE_PRIVATE); }

    /**
     * An out-of-range mode or a disabled switch runs done at once without queuing. Otherwise
     * latest is set before queuing so older queued tasks drop out: if modes 0 and 1 are queued
     * quickly, the task for 0 sees latest 1 and returns. done still runs through finally.
     */
    static void reconcile(Context context, int mode, String command, Runnable done) {
        if (mode < 0 || mode > 1 || !prefs(context).getBoolean("enabled", false)) {
            if (done != null) done.run();
            return;
        }
        latest.set(mode);
        ioExecutor.execute(() -> {
            try {
                SharedPreferences p = prefs(context);
                if (mode != latest.get() || !p.getBoolean("enabled", false)) return;
                // Skips a mode that already finished without interruption.
                if (p.getInt("handledMode", -1) == mode && !p.getBoolean("interrupted", false)) return;
                apply(context, false, mode, command);
            } finally { if (done != null) done.run(); }
        });
    }

    /**
     * Stores the status text with a wall-clock timestamp, committed synchronously.
     */
    static void report(Context context, String text) {
        prefs(context).edit().putString("status", text)
                .putLong("updated", System.currentTimeMillis()).commit();
    }

    /**
     * Auto switching is disabled and handledMode cleared before the icons are restored, so an
     * automatic run that is pending or in progress becomes stale.
     */
    static void restore(Context context) {
        prefs(context).edit().putBoolean("enabled", false).putBoolean("awaitRoot", false)
                .remove("handledMode").commit();
        try {
            Bridge.icons(context, null, true, null);
            report(context, "已恢复原图标，自动切换已关闭");
        } catch (Exception e) { report(context, "未恢复图标。" + error(e)); }
    }

    static void setImage(Context context, SharedPreferences p, int source, String expected,
            boolean lock, int mode, boolean manual) throws Exception {
        // Re-reads the slot so a selection changed since apply started is rejected, not applied.
        File content = Choices.content(context, source);
        if (content == null || !expected.equals(Choices.key(context, source)))
            throw new IOException("壁纸选择已变化");
        // For an imported file (CUSTOM), the file's SHA must equal the expected key.
        if (Choices.selected(context, source) == Choices.CUSTOM && !Pack.sha(content).equals(expected))
            throw new IOException("壁纸校验失败，请重新选择");
        WallpaperManager manager = context.getSystemService(WallpaperManager.class);
        if (manager == null || !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed())
            throw new IOException("系统未允许设置壁纸");
        // The last staleness check before the system wallpaper is written.
        if (stale(p, mode, manual)) throw new IOException("模式已变化");
        int which = lock ? WallpaperManager.FLAG_LOCK : WallpaperManager.FLAG_SYSTEM;
        try (FileInputStream stream = new FileInputStream(content)) {
            // A null crop hint and allowBackup false are passed; an id of 0 or less counts as
            // failure, so nothing is recorded.
            int wallpaperId = manager.setStream(stream, null, false, which);
            if (wallpaperId <= 0) throw new IOException("系统没有返回壁纸编号");
            p.edit().putString(lock ? "lockDone" : "wallDone", expected)
                    .putInt(lock ? "lockId" : "wallId", wallpaperId).commit();
        }
    }

    static boolean stale(SharedPreferences p, int mode, boolean manual) {
        // A newer requested mode always makes a run stale; a disabled switch matters only for
        // automatic runs.
        return mode != latest.get() || (!manual && !p.getBoolean("enabled", false));
    }

    static void sync(Context context, boolean manual) {
        int mode = mode(context);
        // Setting latest here makes any reconcile task already queued for another mode skip
        // itself.
        latest.set(mode);
        apply(context, manual, mode, manual ? "手动" : "自动");
    }
}
