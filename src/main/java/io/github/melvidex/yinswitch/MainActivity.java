/*
 * Launcher screen that joins the jobs: six slot rows showing each choice's title and previews, a
 * chooser per row (keep, the two built-ins or a local file from the system picker), the three
 * switches, manual sync, restore, the root check and the connection check. File work runs on
 * Engine.ioExecutor, and the screen refreshes whenever the preferences change.
 */
package io.github.melvidex.yinswitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Map;

public final class MainActivity extends Activity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The index into SLOT is the slot number everywhere on this screen: rows[slot], the "sel" +
     * slot preference written in choose, and the request code of the file picker all use it.
     */
    static final String[] SLOT = {"浅色桌面", "浅色图标", "深色桌面", "深色图标", "浅色锁屏", "深色锁屏"};
    /**
     * These are the preference keys listed under the connection record in refresh, in this order;
     * a key with no stored value prints "-", and a Long value is printed as a date and time.
     */
    static final String[] LINK = {"heartbeat", "runtimeApi", "observer", "watching", "transport",
            "signalMode", "signalAt", "delivery", "receipt", "receiptAt"};
    /**
     * TOGGLE and KEY are parallel arrays: switch i shows TOGGLE[i] and reads and writes the
     * boolean preference KEY[i].
     */
    static final String[] TOGGLE = {"自动切换", "自动时只换壁纸", "状态栏提示"};
    static final String[] KEY = {"enabled", "wallsOnly", "island"};
    private final LinearLayout[] rows = new LinearLayout[6];
    private final Switch[] switches = new Switch[3];
    private TextView status, message, link;
    private SharedPreferences prefs;

    /**
     * Unlike Runnable, a Job may throw a checked exception, so work can catch the failure and show
     * it instead of letting it escape the executor.
     */
    interface Job {
        void run() throws Exception;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = Engine.prefs(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(32, 32, 32, 32);
        for (int slot = 0; slot < 6; slot++) {
            // The loop variable changes on each pass, so the lambda captures this final copy to
            // open the chooser for its own row.
            int chosen = slot;
            rows[slot] = new LinearLayout(this);
            rows[slot].setOnClickListener(v -> choose(chosen));
            rows[slot].setPadding(0, 16, 0, 16);
            list.addView(rows[slot]);
        }
        for (int i = 0; i < 3; i++) {
            String key = KEY[i];
            switches[i] = new Switch(this);
            switches[i].setText(TOGGLE[i]);
            // Each toggle writes straight to preferences, and the change listener then runs
            // refresh, which calls setChecked with the same value; that does not fire this
            // listener again because the state is unchanged.
            switches[i].setOnCheckedChangeListener((view, on) -> prefs.edit().putBoolean(key, on).apply());
            list.addView(switches[i]);
        }
        // Sync and restore go through work, so they run on Engine.ioExecutor and a thrown
        // exception ends up as text in message.
        button(list, "立即同步", () -> work(() -> Engine.sync(this, true)));
        button(list, "恢复原图标", () -> work(() -> Engine.restore(this)));
        button(list, "Root", () -> work(this::root));
        // Only a broadcast to the SystemUI package is sent here; nothing waits for an answer, and
        // the record lines change only when preferences change and refresh runs.
        button(list, "检测连接", () -> sendBroadcast(new Intent(ModeObserver.ID + ".PING")
                .setPackage("com.android.systemui")));
        status = new TextView(this);
        message = new TextView(this);
        link = new TextView(this);
        list.addView(status);
        list.addView(message);
        list.addView(link);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        // From here on every preference write, including those made by jobs on the executor, calls
        // refresh; onDestroy removes the listener again.
        prefs.registerOnSharedPreferenceChangeListener(this);
        refresh();
    }

    @Override protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences changed, String key) {
        refresh();
    }

    private void button(LinearLayout list, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        list.addView(button);
    }

    /** Runs file or root work off the main thread; a failure is shown with Engine.error. */
    private void work(Job job) {
        Engine.ioExecutor.execute(() -> {
            // Errors are caught inside the executor task, so a failing job never stops the
            // executor, and the user sees the message from Engine.error.
            try { job.run(); }
            catch (Exception e) { show(Engine.error(e)); }
        });
    }

    private void show(String text) {
        // show is called from executor threads, and views may only be touched on the main thread,
        // so the text is posted there.
        runOnUiThread(() -> message.setText(text));
    }

    private void root() {
        try {
            String text = Bridge.inspect(this);
            // awaitRoot is read before rootOK is stored, so the decision to sync rests on the
            // state from before this check.
            boolean waiting = prefs.getBoolean("awaitRoot", false);
            prefs.edit().putBoolean("rootOK", true).commit();
            show(text);
            // The icon change that waited for root runs now.
            if (waiting) Engine.sync(this, false);
        } catch (Exception e) {
            // A failed check clears rootOK and shows the error itself, so the catch in work is not
            // reached for this case.
            prefs.edit().putBoolean("rootOK", false).commit();
            show(Engine.error(e));
        }
    }

    private void choose(int slot) {
        int kind = Choices.kind(slot);
        // The chooser items are keep, two built-ins and a local file. Item 0 stores Choices.OFF,
        // while items 1 and 2 store which - 1, so picking item 2 stores 1. Item 3 opens the file
        // picker.
        String[] items = {"保持当前", Choices.LABEL[kind], Choices.LABEL[2 + kind], "本地文件"};
        new AlertDialog.Builder(this).setTitle(SLOT[slot]).setItems(items, (dialog, which) -> {
            if (which < 3) {
                prefs.edit().putInt("sel" + slot, which == 0 ? Choices.OFF : which - 1).apply();
                return;
            }
            // The slot doubles as the request code, so onActivityResult knows which row the file
            // belongs to. Slots that Choices.image accepts restrict the picker to images.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(Choices.image(slot) ? "image/*" : "*/*"), slot);
        }).show();
    }

    @Override protected void onActivityResult(int slot, int result, Intent data) {
        // A cancelled picker, or a result without a Uri, returns here and leaves the stored choice
        // unchanged.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        work(() -> Choices.importFile(this, slot, data.getData()));
    }

    private void refresh() {
        // "island" alone defaults to on.
        for (int i = 0; i < 3; i++) switches[i].setChecked(prefs.getBoolean(KEY[i], i == 2));
        // The time line appears only once an "updated" value exists, so a fresh install shows just
        // the status text or its default.
        DateFormat format = DateFormat.getDateTimeInstance();
        status.setText(prefs.getString("status", "尚未同步") + "\n"
                + (prefs.contains("updated") ? format.format(prefs.getLong("updated", 0)) : ""));
        Map<String, ?> all = prefs.getAll();
        StringBuilder text = new StringBuilder("连接记录");
        for (String key : LINK) {
            Object value = all.get(key);
            // The Long records are all wall-clock times.
            if (value instanceof Long) value = format.format(value);
            text.append('\n').append(key).append(": ").append(value == null ? "-" : value);
        }
        link.setText(text);
        for (int slot = 0; slot < 6; slot++) {
            int shown = slot;
            // Titles and previews may read files, so each row loads on the executor and is then
            // filled on the main thread. If previews fail, the row shows no images and the error
            // is appended to the title.
            Engine.ioExecutor.execute(() -> {
                String title = Choices.title(this, shown);
                Bitmap[] previews;
                try { previews = Choices.previews(this, shown); }
                catch (Exception e) { previews = new Bitmap[0]; title += " · " + Engine.error(e); }
                String line = SLOT[shown] + "\n" + title;
                Bitmap[] images = previews;
                runOnUiThread(() -> fill(rows[shown], line, images));
            });
        }
    }

    private void fill(LinearLayout row, String line, Bitmap[] previews) {
        row.removeAllViews();
        TextView label = new TextView(this);
        label.setText(line);
        // Width 0 with weight 1 lets the label take the width the previews leave over; -2 is
        // WRAP_CONTENT for the height.
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        // Previews are 40 dp squares in pixels, so a screen with density 2 gives 80 by 80.
        int size = Math.round(40 * getResources().getDisplayMetrics().density);
        for (Bitmap bitmap : previews) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(bitmap);
            row.addView(image, new LinearLayout.LayoutParams(size, size));
        }
    }
}
