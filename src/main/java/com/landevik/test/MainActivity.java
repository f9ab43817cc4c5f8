/*
 * Builds a vertical screen with a status line and seven buttons, and drives a pet overlay from
 * them. The show button needs the overlay permission; once it is granted, the activity stores
 * itself in OverlayService.owner and starts the foreground service. The service then calls back
 * into showOverlay, restoreOverlay or overlayFailure. The overlay field is null until showOverlay
 * runs, and every button except show and close does nothing while it is null. The overlay reports
 * touches and selection back through input and selected, and both rewrite the status text.
 */
package com.landevik.test;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class MainActivity extends Activity implements MultiPetOverlay.Events {
    MultiPetOverlay overlay;
    private TextView status;
    private LinearLayout root;
    /**
     * Starts at 0 and only grows.
     */
    private int nextId;
    /**
     * Scale shared by new pets and by resizing, and it compounds: 1 × 1.25 gives 1.25, then × 0.8
     * gives back 1.0, so shrinking undoes enlarging.
     */
    private double scale = 1;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this); status.setText("悬浮窗未显示"); root.addView(status);
        button("显示悬浮窗", v -> start());
        button("添加桌宠", v -> addPet());
        button("放大", v -> resize(1.25));
        button("缩小", v -> resize(1 / 1.25));
        button("居中", v -> { if (overlay != null) overlay.center(); });
        button("移除", v -> { if (overlay != null) overlay.remove(overlay.selectedId()); });
        button("关闭悬浮窗", v -> restoreOverlay(false));
        setContentView(root);
    }

    private void button(String text, View.OnClickListener click) { Button b = new Button(this); b.setText(text); b.setOnClickListener(click); root.addView(b); }

    private boolean granted(String permission) { return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }

    // Without the overlay permission the system screen opens; with it the service shows the overlay.
    private void start() {
        if (!Settings.canDrawOverlays(this)) { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))); return; }
        // The owner is set before the service starts so the service can reach this activity, and a
        // weak reference does not keep the activity alive.
        OverlayService.owner = new WeakReference<>(this);
        startForegroundService(new Intent(this, OverlayService.class)
                .putExtra("camera", granted(Manifest.permission.CAMERA)).putExtra("microphone", granted(Manifest.permission.RECORD_AUDIO)));
    }

    void showOverlay() {
        // A second call keeps the existing overlay and its pets, so it adds no second first pet.
        if (overlay != null) return;
        overlay = new MultiPetOverlay(this, getApplicationContext().getSystemService(WindowManager.class), this);
        addPet();
    }

    /**
     * Clears every pet and drops the overlay, so a second call does nothing. Unless the service
     * asks for it, the service is stopped too.
     */
    void restoreOverlay(boolean fromService) {
        if (overlay != null) { overlay.clear(); overlay = null; status.setText("悬浮窗已关闭"); }
        if (!fromService) stopService(new Intent(this, OverlayService.class));
    }

    void overlayFailure() { Toast.makeText(this, "悬浮窗无法启动", Toast.LENGTH_LONG).show(); }

    // Each pet takes the next id, so a removed id is never asked for again.
    private void addPet() {
        if (overlay == null) return;
        // Each pet gets its own decoded bitmap and the current scale, so a new pet matches the
        // size of earlier resizes.
        overlay.frame(nextId++, BitmapFactory.decodeResource(getResources(), R.drawable.pet), scale);
        // selected() reads overlay without a null check, so it depends on the guard above.
        selected();
    }

    /**
     * The scale changes only while an overlay exists, so clicks made before the overlay is shown
     * are lost.
     */
    private void resize(double factor) { if (overlay != null) { scale *= factor; overlay.resize(scale); } }

    @Override public void input(int id, int x, int y, boolean drag, boolean single) {
        status.setText("桌宠 " + id + (single ? " 单击" : "") + " 位置 " + x + "," + y);
    }

    @Override public void selected() {
        WindowManager.LayoutParams p = overlay.anchor();
        // With one pet at 0,86, the status reads "选中 0 位置 0,86 共 1 只".
        status.setText(p == null ? "没有选中的桌宠" : "选中 " + overlay.selectedId() + " 位置 " + p.x + "," + p.y + " 共 " + overlay.count() + " 只");
    }

    /**
     * Closing the activity also clears the pets and stops the service.
     */
    @Override protected void onDestroy() { restoreOverlay(false); super.onDestroy(); }
}
