/*
 * These tests drive MainActivity under Robolectric: they find views by the start of their text,
 * click them, and check preferences, row contents, wallpaper pixels and the on-screen text. The
 * screen does its work on Engine.ioExecutor and posts results back to the main looper, so each
 * action is followed by settle before anything is asserted. Launch and SystemUiTest also use the
 * static helpers settle, text, find and wallpaperColor.
 */
package io.github.melvidex.yinswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Activity screen;
    private SharedPreferences prefs;

    /** Waits for Engine.ioExecutor and the main thread until both are quiet. */
    static void settle() throws Exception {
        // One round can queue the next. A click runs a job on the executor; its preference write
        // runs refresh on the main looper, which queues row loads on the executor, whose fill
        // posts back to main. Four rounds let such a chain finish; a longer chain would need more
        // rounds.
        for (int i = 0; i < 4; i++) {
            // Waiting on the Future of an empty task blocks the test thread until the executor has
            // reached that task.
            Engine.ioExecutor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(View view) {
        // Buttons and Switches are TextViews too, so their labels appear in the text, each
        // followed by a newline, in tree order.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            all.append(text(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static View find(View view, String prefix) {
        // The search is depth-first and returns the first match. A row label starts with its slot
        // title, such as "浅色桌面\n" plus the choice title, so the title alone finds it.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    static int wallpaperColor(Context context, int which) {
        Bitmap bitmap = shadowOf(context.getSystemService(WallpaperManager.class)).getBitmap(which);
        // The pixel at (1, 1) tells which image was set; 0 means no bitmap was set for that flag.
        return bitmap == null ? 0 : bitmap.getPixel(1, 1);
    }

    @Before public void launch() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = Engine.prefs(screen);
        settle();
    }

    private LinearLayout row(String name) {
        // find returns the label, and the label's parent is the row LinearLayout that holds the
        // previews.
        return (LinearLayout) find(screen.getWindow().getDecorView(), name).getParent();
    }

    private void pick(String name, int item) {
        row(name).performClick();
        // Item indexes follow MainActivity.choose: 0 keeps, 1 and 2 are the built-ins, and 3 opens
        // the file picker.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    private void click(String label) throws Exception {
        find(screen.getWindow().getDecorView(), label).performClick();
        settle();
    }

    @Test public void rowsShowTitlesAndPreviews() throws Exception {
        String shown = text(screen.getWindow().getDecorView());
        for (int slot = 0; slot < 6; slot++) assertTrue(shown.contains(MainActivity.SLOT[slot] + "\n" + Choices.title(screen, slot)));
        // Subtracting one for the label leaves the preview count: the light icon row shows four,
        // the dark desktop row one, and the light lock row none.
        assertEquals(4, row("浅色图标").getChildCount() - 1);
        assertEquals(text(row("深色桌面")), 1, row("深色桌面").getChildCount() - 1);
        assertEquals(0, row("浅色锁屏").getChildCount() - 1);
    }

    @Test public void choosingBuiltInOrKeepChangesTheRow() throws Exception {
        pick("浅色桌面", 2);
        settle();
        // Item 2 stores which - 1, which is 1; the default of -5 would show that nothing was
        // written.
        assertEquals(1, prefs.getInt("sel0", -5));
        assertTrue(text(row("浅色桌面")).contains(Choices.LABEL[2]));
        pick("深色图标", 0);
        settle();
        // After choosing keep, the row holds only its label: the slot title and the keep text,
        // with no previews.
        assertEquals("深色图标\n保持当前\n", text(row("深色图标")));
        assertEquals(0, row("深色图标").getChildCount() - 1);
    }

    private void importInto(String name, Uri uri, byte[] bytes) throws Exception {
        pick(name, 3);
        // The picker intent is recorded and not started; receiveResult later hands back the Uri as
        // the picker's result.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    @Test public void importingAPictureAndRejectingOther() throws Exception {
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        importInto("深色锁屏", Uri.parse("content://picker/red.png"), png.toByteArray());
        assertEquals(Choices.CUSTOM, prefs.getInt("sel5", -5));
        assertEquals(Pack.sha(Choices.custom(screen, 5)), prefs.getString("hash5", ""));
        assertEquals(1, row("深色锁屏").getChildCount() - 1);

        // A text file given to the light lock slot is refused: the error shows on screen and slot
        // 4 stays OFF.
        importInto("浅色锁屏", Uri.parse("content://picker/notes.txt"), "not a picture".getBytes());
        assertTrue(text(screen.getWindow().getDecorView()), text(screen.getWindow().getDecorView()).contains("图片格式或分辨率不支持"));
        assertEquals(Choices.OFF, Choices.selected(screen, 4));
    }

    @Test public void syncSetsTheCurrentModesWallpaper() throws Exception {
        click("立即同步");
        // The mode here is light, so a manual sync sets the light desktop image, seen as its pixel
        // colour. Icons wait for root, so awaitRoot is set.
        assertEquals(0xff1e5ac8, wallpaperColor(screen, WallpaperManager.FLAG_SYSTEM));
        String status = prefs.getString("status", "");
        assertTrue(status, status.startsWith("手动 · 浅色模式 · 已设置桌面壁纸 · 图标等待 Root 授权"));
        assertTrue(text(screen.getWindow().getDecorView()).contains(status));
        assertTrue(prefs.getBoolean("awaitRoot", false));
    }

    @Test public void restoreWithoutBackupSaysSo() throws Exception {
        // enabled is set first so the test can see restore turn it off even when there is no
        // backup.
        prefs.edit().putBoolean("enabled", true).commit();
        click("恢复原图标");
        assertTrue(text(screen.getWindow().getDecorView()).contains("未恢复图标。还没有备份"));
        assertFalse(prefs.getBoolean("enabled", true));
    }

    @Test public void rootCheckShowsItsError() throws Exception {
        // rootOK starts as true so the test can see a failed check write false.
        prefs.edit().putBoolean("rootOK", true).commit();
        click("Root");
        assertFalse(prefs.getBoolean("rootOK", true));
        assertTrue(text(screen.getWindow().getDecorView()).contains("不支持此安装位置"));
    }

    @Test public void switchesWriteTheirSettings() throws Exception {
        assertFalse(prefs.getBoolean("enabled", false));
        // island defaults to on, so one click each turns enabled and wallsOnly on and island off.
        click("自动切换");
        click("自动时只换壁纸");
        click("状态栏提示");
        assertTrue(prefs.getBoolean("enabled", false));
        assertTrue(prefs.getBoolean("wallsOnly", false));
        assertFalse(prefs.getBoolean("island", true));
    }

    @Test public void autoSwitchFollowsTheSystemSetting480msLater() throws Exception {
        click("自动切换");
        Context app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), ModeSource.KEY, 1);
        // With switching on and the mode set to dark, nothing is set after 470 ms, and the dark
        // desktop image is set after 480 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(470));
        settle();
        assertEquals(0, wallpaperColor(app, WallpaperManager.FLAG_SYSTEM));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        settle();
        assertEquals(0xff101010, wallpaperColor(app, WallpaperManager.FLAG_SYSTEM));
        assertTrue(prefs.getString("status", ""), prefs.getString("status", "").startsWith("本地监听 · 深色模式 · 已设置桌面壁纸"));
    }

    /**
     * The mode goes dark while switching is off; switching is then turned on and the mode goes
     * back to light. After 480 ms the light image is set, so the earlier dark change is not
     * replayed.
     */
    @Test public void aChangeMadeWhileSwitchingWasOffIsNoRepeatLater() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), ModeSource.KEY, 1);
        shadowOf(Looper.getMainLooper()).idle();
        click("自动切换");
        Settings.System.putInt(app.getContentResolver(), ModeSource.KEY, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(480));
        settle();
        assertEquals(0xff1e5ac8, wallpaperColor(app, WallpaperManager.FLAG_SYSTEM));
    }
}
