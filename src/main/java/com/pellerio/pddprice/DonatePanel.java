/*
 * Shows a toggling overlay panel inside an activity, built from Ui helpers, with a message, a QR
 * image and captions. show and detach move themselves onto the main thread through a lazily
 * created main-looper Handler. The static root field records whether the panel is attached, so
 * calling show while it is open closes it instead. Long-pressing the image decodes the drawable,
 * writes it as a PNG to Downloads or a fallback folder, and asks the media scanner to index it.
 * All state lives in static fields, so only one panel is attached at a time.
 */
package com.pellerio.pddprice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

final class DonatePanel {

    private static final String TEXT =
            "\u5982\u679c\u60a8\u89c9\u5f97\u5bf9\u60a8\u6709\u5e2e\u52a9\uFF0C"
            + "\u53EF\u4EE5\u8BF7\u6211\u559D\u676F\u996E\u6599\uFF0C\n"
            + "Thanks\u266A(\uFF65\u03C9\uFF65)\uFF89\uFF01";

    /**
     * volatile together with the synchronized block in main() gives double-checked lazy creation,
     * so threads making the first call at the same time share one Handler.
     */
    private static volatile Handler MAIN;
    /**
     * Non-null exactly while the panel is attached. It is written only on the main thread, because
     * show and detach repost themselves there first.
     */
    private static FrameLayout root;
    /**
     * The activity the panel was shown in; detach clears it.
     */
    private static Activity host;

    private DonatePanel() {
    }

    private static Handler main() {
        Handler h = MAIN;
        if (h == null) {
            synchronized (DonatePanel.class) {
                if (MAIN == null) MAIN = new Handler(Looper.getMainLooper());
                h = MAIN;
            }
        }
        return h;
    }

    public static void show(Activity host) {
        if (host == null) return;
        // Off the main thread, the work is wrapped in a ShowPanelTask, handed to the main
        // Handler, and this call returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main().post(new ShowPanelTask(host, 2));
            return;
        }
        // Acts as a toggle: a second show while the panel is attached removes it instead of
        // stacking another.
        if (root != null) {
            detach();
            return;
        }
        DonatePanel.host = host;
        Ui.apply(host);
        try {
            // The same PanelCleanupRunnable code 1 that detach posts from background threads is
            // given both to the overlay and to the close button below.
            FrameLayout container = Ui.overlay(host, true, new PanelCleanupRunnable(1));
            LinearLayout panel = Ui.column(host);
            panel.setBackground(Ui.box(host, Ui.CARD, 18, Ui.STROKE, 1));
            panel.setElevation(Ui.dp(host, 18));
            panel.setPadding(Ui.dp(host, 18), Ui.dp(host, 16),
                    Ui.dp(host, 18), Ui.dp(host, 16));
            // Giving the panel its own click listener makes it clickable, so taps on it are
            // handled there and do not reach the overlay behind it.
            panel.setOnClickListener(new PanelClickListener(0));

            ViewGroup header = Ui.row(host);
            TextView title = Ui.tv(host, "\u6253\u8d4f", 16, Ui.TEXT);
            title.setTypeface(Ui.medium());
            header.addView(title, Ui.weightLp(host, 1));
            header.addView(Ui.close(host, new PanelCleanupRunnable(1)),
                    Ui.wrapLp(host));
            panel.addView(header, Ui.match(host, 10));

            TextView message = Ui.tv(host, TEXT, 12, Ui.TEXT2);
            message.setLineSpacing(Ui.dp(host, 3), 1.0f);
            panel.addView(message, Ui.match(host, 14));

            LinearLayout qrWrap = Ui.column(host);
            qrWrap.setBackground(Ui.round(host, 0xFFFFFFFF, 14));
            qrWrap.setGravity(Gravity.CENTER);
            qrWrap.setPadding(Ui.dp(host, 8), Ui.dp(host, 8),
                    Ui.dp(host, 8), Ui.dp(host, 8));
            ImageView qr = new ImageView(host);
            qr.setImageResource(R.drawable.qr_donate);
            qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
            qr.setAdjustViewBounds(false);
            qr.setContentDescription("\u5fae\u4fe1\u6536\u6b3e\u4e8c\u7ef4\u7801");
            // The listener uses the parameter host, which shadows the static field, so it still
            // has a context after detach clears that field. Returning true consumes the long
            // press.
            qr.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    Ui.haptic(v);
                    saveQr(host);
                    return true;
                }
            });
            // A fixed 200dp square; FIT_CENTER scales the image to fit inside it and keeps its
            // aspect ratio.
            qrWrap.addView(qr, new LinearLayout.LayoutParams(Ui.dp(host, 200),
                    Ui.dp(host, 200)));
            LinearLayout qrRow = Ui.row(host);
            qrRow.setGravity(Gravity.CENTER);
            qrRow.addView(qrWrap, Ui.wrapLp(host));
            panel.addView(qrRow, Ui.match(host, 10));

            TextView cap = Ui.tv(host, "\u5fae\u4fe1\u626b\u4e00\u626b \u00b7 \u957f\u6309\u4fdd\u5b58\u5230\u76f8\u518c",
                    10.5f, Ui.TEXT3);
            cap.setGravity(Gravity.CENTER);
            panel.addView(cap, Ui.match(host, 4));
            TextView note = Ui.tv(host, "\u91d1\u989d\u968f\u610f\uFF0C\u5fc3\u610f\u5230\u4f4d\u5c31\u884c",
                    10.5f, Ui.TEXT3);
            note.setGravity(Gravity.CENTER);
            panel.addView(note);

            container.addView(panel,
                    Ui.centerLp(host, Ui.panelWidth(host)));
            Ui.attach(host, container);
            // root is set only after attach succeeds. If any step above throws, root stays null
            // and the next show builds the panel again.
            root = container;
            Ui.enter(panel);
        } catch (Throwable error) {
            L.e("\u663e\u793a\u6253\u8d4f\u9762\u677f\u5931\u8d25", error);
        }

    }

    /**
     * Decoding, PNG compression and the file write all run synchronously on the calling thread.
     */
    private static void saveQr(Context context) {
        if (context == null) return;
        try {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.qr_donate);
            if (bmp == null) {
                toast(context, "\u4e8c\u7ef4\u7801\u89e3\u7801\u5931\u8d25\uFF0C\u8bf7\u76f4\u63a5\u622a\u56fe");
                return;
            }
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Falls back from public Downloads to the app's external Pictures folder when
            // Downloads is missing or not writable. If that is also null, it uses internal app
            // files.
            if (dir == null || !dir.exists() || !dir.canWrite()) {
                dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            }
            if (dir == null) dir = context.getFilesDir();
            // The file name is fixed, so each save overwrites the previous file in the same
            // folder.
            File f = new File(dir, "PDD\u6253\u8d4f\u4e8c\u7ef4\u7801.png");
            FileOutputStream fos = new FileOutputStream(f);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            bmp.recycle();
            try {
                // Scanning lets gallery apps see the new file. A failure here is ignored so the
                // success toast still shows.
                MediaScannerConnection.scanFile(context, new String[]{f.getAbsolutePath()},
                        new String[]{"image/png"}, null);
            } catch (Throwable ignored) {
            }
            toast(context, "\u5df2\u4fdd\u5b58\u5230\u76f8\u518c\n\u5fae\u4fe1\u300c\u626b\u4e00\u626b \u2192 \u76f8\u518c\u300d\u91cc\u9009\u5b83");
            L.i("\u6253\u8d4f\u4e8c\u7ef4\u7801\u5df2\u4fdd\u5b58 -> " + f.getAbsolutePath());
        } catch (Throwable error) {
            L.e("\u4fdd\u5b58\u6253\u8d4f\u4e8c\u7ef4\u7801\u5931\u8d25", error);
            toast(context, LogMessages.formatError("\u4fdd\u5b58\u5931\u8d25\uff1a", error));
        }

    }

    /**
     * Can be called from any thread: off the main thread it reposts PanelCleanupRunnable code 1
     * and returns.
     */
    public static void detach() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main().post(new PanelCleanupRunnable(1));
            return;
        }
        try {
            // The view is removed only if it still has a parent ViewGroup. root and host are
            // cleared either way, so the state resets even when the view is already gone.
            if (root != null && root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
        } catch (Throwable ignored) {
        }
        root = null;
        host = null;
    }

    public static boolean isShowing() {
        return root != null;
    }

    /**
     * Does nothing, so a click routed here is consumed with no effect.
     */
    public static void ignoreClick(View view) {
    }

    /**
     * Shows a long toast. Any failure, such as a call from a thread without a Looper, is
     * swallowed.
     */
    private static void toast(Context c, String msg) {
        try {
            Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
        }

    }

    /**
     * Alias for show, so it toggles in the same way.
     */
    public static void showPanel(Activity host) {
        show(host);
    }
}
