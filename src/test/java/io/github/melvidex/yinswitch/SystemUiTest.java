/*
 * This test runs the module path end to end in one process, with the test acting as both SystemUI
 * and the hook framework. It loads the module named in java_init.list and runs the hooked
 * Application onCreate, which starts the observer thread. It then checks that a mode change
 * reaches ModeService and sets the wallpaper, that the service answers only the system uid, that
 * the screen's ping returns connection records, and how the receiver treats API numbers and
 * unknown modes.
 */
package io.github.melvidex.yinswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.provider.Settings;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class SystemUiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Engine.prefs(app);

    /** The host's part: SystemUI's Application, running in this process on the app's context. */
    static final class SystemUi extends Application {
        /**
         * attachBaseContext lets this Application run on the test app's context while reporting
         * SystemUI's package name.
         */
        SystemUi(Context base) { attachBaseContext(base); }

        @Override public String getPackageName() { return "com.android.systemui"; }
    }

    /**
     * The framework's part: loads the module named by java_init.list into SystemUI and runs the
     * hooked Instrumentation.callApplicationOnCreate for SystemUI's Application. Binder calls from
     * SystemUI carry the system uid.
     */
    private void startSystemUi() throws Throwable {
        // Binding to ModeService from SystemUI returns the binder of a freshly created service, so
        // the module's connection reaches the app's service in this process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ModeService.class),
                Robolectric.buildService(ModeService.class).create().get().onBind(null));
        // The service checks the calling uid; setting it before startup makes every call from
        // SystemUI count as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        String name;
        try (BufferedReader list = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/META-INF/xposed/java_init.list")))) {
            // Only the first line of java_init.list is read, and it is taken as the module's class
            // name.
            name = list.readLine().trim();
        }
        XposedModule module = (XposedModule) Class.forName(name).getConstructor().newInstance();
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
            public boolean isSystemServer() { return false; }
            public String getProcessName() { return "com.android.systemui"; }
        });
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            public String getPackageName() { return "com.android.systemui"; }
            public boolean isFirstPackage() { return true; }
        });
        module.call(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class),
                new Instrumentation(), new SystemUi(app));
        // This gives the startup 1100 ms of main-thread, observer and executor time before any
        // test step.
        pass(1100);
    }

    /** Lets time pass for the main thread, SystemUI's observer thread and Engine.ioExecutor. */
    private static void pass(long millis) throws Exception {
        // Time moves in 10 ms steps. Each step idles the main looper, then the thread named
        // YinModeEvents, then the executor, so work handed between them keeps moving within the
        // same step.
        for (long done = 0; done < millis; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread instanceof HandlerThread && thread.getName().equals("YinModeEvents"))
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
            ScreenTest.settle();
        }
    }

    @Test public void darkModeReachesTheAppFromSystemUi() throws Throwable {
        prefs.edit().putBoolean("enabled", true).commit();
        startSystemUi();
        Settings.System.putInt(app.getContentResolver(), ModeSource.KEY, 1);
        // After 300 ms the dark image is set, and the transport and signalMode records show that
        // the change came over the service link.
        pass(300);
        assertEquals(0xff101010, ScreenTest.wallpaperColor(app, WallpaperManager.FLAG_SYSTEM));
        assertEquals("短时连接", prefs.getString("transport", ""));
        assertEquals(1, prefs.getInt("signalMode", -1));
        assertTrue(prefs.getString("status", ""), prefs.getString("status", "").startsWith("自动 · 深色模式"));
    }

    private Message reply;

    private void request(int uid) throws Exception {
        Messenger service = new Messenger(Robolectric.buildService(ModeService.class).create().get().onBind(null));
        // This is a REQUEST with arg1 1 and arg2 102; 102 is the API number that the receiver test
        // accepts.
        Message message = Message.obtain(null, ModeLink.REQUEST, 1, 102);
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper(), answer -> {
            // The looper recycles a message once it has been handled, so a copy is kept for the
            // assertions.
            reply = Message.obtain(answer);
            return true;
        }));
        ShadowBinder.setCallingUid(uid);
        service.send(message);
        ScreenTest.settle();
    }

    @Test public void serviceAnswersOnlyTheSystemUid() throws Exception {
        prefs.edit().putBoolean("enabled", true).putBoolean("wallsOnly", true).commit();
        // From the test's own uid the service sends no reply and sets no wallpaper; from
        // SYSTEM_UID it replies with RECEIPT, arg1 1 and arg2 1, and sets the dark image.
        request(Process.myUid());
        assertNull(reply);
        assertEquals(0, ScreenTest.wallpaperColor(app, WallpaperManager.FLAG_SYSTEM));
        request(Process.SYSTEM_UID);
        assertEquals(ModeLink.RECEIPT, reply.what);
        assertEquals(1, reply.arg1);
        assertEquals(1, reply.arg2);
        assertEquals(0xff101010, ScreenTest.wallpaperColor(app, WallpaperManager.FLAG_SYSTEM));
    }

    @Test public void pingFromTheScreenComesBackAsHello() throws Throwable {
        startSystemUi();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ping reaches the module running in this process. After 100 ms its hello fields are
        // in preferences, and the screen shows "runtimeApi: 102" because refresh ran on that
        // change.
        ScreenTest.find(screen.getWindow().getDecorView(), "检测连接").performClick();
        pass(100);
        assertEquals(102, prefs.getInt("runtimeApi", 0));
        assertEquals(5, prefs.getInt("observer", 0));
        assertTrue(prefs.getBoolean("watching", false));
        assertTrue(prefs.getLong("heartbeat", 0) > 0);
        assertTrue(ScreenTest.text(screen.getWindow().getDecorView()).contains("runtimeApi: 102"));
    }

    private void mode(int api, int mode) throws Exception {
        // The broadcast is explicit, aimed at the receiver class by name, and carries the api and
        // mode extras.
        app.sendBroadcast(new Intent(ModeObserver.ID + ".MODE").putExtra("api", api).putExtra("mode", mode)
                .setClassName(ModeObserver.ID, ModeObserver.ID + ".ModeReceiver"));
        ScreenTest.settle();
    }

    @Test public void receiverIgnoresOldApisAndReadsUnknownModesLocally() throws Exception {
        prefs.edit().putBoolean("enabled", true).putBoolean("wallsOnly", true).commit();
        // API 101 is ignored: no signalMode is written and no wallpaper is set.
        mode(101, 1);
        assertEquals(-1, prefs.getInt("signalMode", -1));
        assertEquals(0, ScreenTest.wallpaperColor(app, WallpaperManager.FLAG_SYSTEM));
        Settings.System.putInt(app.getContentResolver(), ModeSource.KEY, 1);
        // Mode 7 is not taken as given; the receiver reads the system setting, which is 1, records
        // the transport and sets the dark image.
        mode(102, 7);
        assertEquals(1, prefs.getInt("signalMode", -1));
        assertEquals("兼容广播", prefs.getString("transport", ""));
        assertEquals(0xff101010, ScreenTest.wallpaperColor(app, WallpaperManager.FLAG_SYSTEM));
    }
}
