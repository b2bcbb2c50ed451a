/*
 * Shows a full-screen, always-on "Updating Mixette" screen and tries to bring the Mixette app back
 * once it is reinstalled. While the activity is in the foreground, a package-event receiver and a
 * repeating main-thread timer both call openMixette. onResume registers and arms them, and onPause
 * removes them, with the listening flag keeping the two paired. screen() builds the layout in code
 * using dp() and text(). The back key does nothing, and the activity finishes itself once it stops
 * being visible.
 */
package com.calreria.updating;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// The small screen shown while devices update Mixette.
public class UpdatingActivity extends Activity {

    // Package of the Mixette app.
    static final String MIXETTE = "com.calreria.player";

    // Filter for the log.
    static final String TAG = "MixUpdating";

    // Title color.
    static final int DEEP = 0xFF034D33;

    // Dot color.
    static final int PRIMARY = 0xFF05A069;

    // Default screen color.
    static final int WARM = 0xFFFAFAF7;

    // Main words.
    static final int TEXT = 0xFF1A1A1A;

    // Helper words.
    static final int TEXT2 = 0xFF4A4A4A;

    /**
     * Main-thread handler for the retry timer, so openMixette and startActivity run on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True only between the registerReceiver in onResume and the matching unregisterReceiver in
     * onPause. It stops a second registration and an unregister of a receiver that is not
     * registered.
     */
    private boolean listening;

    // Get package event. Open Mixette when it comes back.
    private final BroadcastReceiver back = new BroadcastReceiver() {

            // Runs on package events.
            @Override
            public void onReceive(Context c, Intent intent) {
                // A package event carries a data URI such as package:com.calreria.player, whose
                // scheme-specific part is the package name. Events without data, or for other
                // packages, are ignored.
                if (intent.getData() == null || !MIXETTE.equals(intent.getData().getSchemeSpecificPart())) {
                    return;
                }
                Log.i(TAG, "Mixette is back: " + intent.getAction());
                openMixette();
            }
        };

    // Backup timer. Runs every ten seconds. Also fixes broadcast misses.
    private final Runnable retry = new Runnable() {

            @Override
            public void run() {
                openMixette();
                // Reposts itself, so after the first run it repeats until onPause removes it. If
                // Mixette comes to the front, onPause stops the timer and onStop then finishes
                // this screen.
                main.postDelayed(this, 10000L);
            }
        };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keeps the display on only while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(screen());
        Log.i(TAG, "showing Updating Mixette");
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideBars();
        // onResume can run many times; the flag allows one registration at a time.
        if (!listening) {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_PACKAGE_REPLACED);
            f.addAction(Intent.ACTION_PACKAGE_ADDED);
            f.addDataScheme("package");
            // The registerReceiver overload with an export flag exists from API 33.
            // RECEIVER_EXPORTED lets the system's package broadcasts reach this runtime receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(back, f, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(back, f);
            }
            listening = true;
        }
        // Removing first leaves at most one pending retry, so repeated resumes do not stack
        // timers. The first try comes 25 seconds after each resume, then every 10 seconds.
        main.removeCallbacks(retry);
        main.postDelayed(retry, 25000L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        main.removeCallbacks(retry);
        if (listening) {
            try {
                // Any exception from unregistering is ignored, so onPause still clears the flag.
                unregisterReceiver(back);
            } catch (Exception ignored) {
            }
            listening = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the screen once it is no longer visible, for example after Mixette opens over it.
        finish();
    }

    /**
     * Swallows the back key so the user cannot leave the screen this way.
     */
    @Override
    public void onBackPressed() {
        // Do nothing.
    }

    // Ask Android to open Mixette. Change nothing else.
    private void openMixette() {
        Intent i = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .setPackage(MIXETTE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // First tries a home-category intent limited to Mixette. If nothing in that package
        // matches, it falls back to the normal launch intent, which is null while the package is
        // not installed.
        if (i.resolveActivity(getPackageManager()) == null) {
            i = getPackageManager().getLaunchIntentForPackage(MIXETTE);
        }
        if (i == null) {
            Log.i(TAG, "Mixette not ready yet");
            return;
        }
        // Any exception is only logged; the next timer run or package event tries again.
        try {
            startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Log.i(TAG, "asked Mixette to open");
        } catch (Exception e) {
            Log.i(TAG, "Mixette did not open yet: " + e);
        }
    }

    // Hide Android bars.
    private void hideBars() {
        // API 30 and up use WindowInsetsController. Older versions use the system UI visibility
        // flags with sticky immersive mode. Either way, a swipe shows the bars only briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    // Small helper for sizes.
    private int dp(int v) {
        // Converts density-independent pixels to whole pixels. With a display density of 2.0,
        // dp(24) gives 48.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    // Simple text helper.
    private TextView text(String value, float size, int color, boolean boldFace) {
        TextView t = new TextView(this);
        t.setText(value);
        // The one-argument setTextSize reads the size as scaled pixels (sp).
        t.setTextSize(size);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (boldFace) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return t;
    }

    // Build the updating screen.
    private View screen() {
        // Vertical, centered column holding the logo, title, message, dot row and hint, each
        // placed with its own top margin.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(24), dp(12), dp(24), dp(12));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.mixette_logo);
        logo.setAdjustViewBounds(true);
        logo.setContentDescription("Mixette");
        // The logo is 230dp wide; adjustViewBounds lets its height follow the image's aspect
        // ratio.
        col.addView(logo, new LinearLayout.LayoutParams(dp(230), LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams title = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        title.topMargin = dp(22);
        col.addView(text("Updating Mixette", 24f, DEEP, true), title);

        LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        line.topMargin = dp(6);
        col.addView(text("The new Mixette is installing. It takes about a minute.", 16f, TEXT, false), line);

        LinearLayout dots = new LinearLayout(this);
        dots.setGravity(Gravity.CENTER);
        // Three static squares that fade from full to quarter opacity; nothing here animates them.
        float[] alphas = new float[] {1f, 0.55f, 0.25f};
        for (float a : alphas) {
            View dot = new View(this);
            dot.setBackgroundColor(PRIMARY);
            dot.setAlpha(a);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(12), dp(12));
            p.leftMargin = dp(4);
            p.rightMargin = dp(4);
            dots.addView(dot, p);
        }
        LinearLayout.LayoutParams pulse = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pulse.topMargin = dp(16);
        col.addView(dots, pulse);

        LinearLayout.LayoutParams hint = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hint.topMargin = dp(14);
        col.addView(text("Keep the player on. Mixette comes back by itself.", 14f, TEXT2, false), hint);

        // The root fills the window with the warm background and holds the column at full size, so
        // the column's center gravity centers the content on screen.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(WARM);
        root.addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return root;
    }
}
