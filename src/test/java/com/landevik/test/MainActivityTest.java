/*
 * Robolectric tests that drive MainActivity through its buttons. They read the results back from
 * the status TextView, from the ImageViews held by the shadow window manager and from the
 * service's foreground notification. Each test gets a fresh activity, and most first call show(),
 * because Robolectric only records started services and does not run them. Positions are compared
 * as text, "x,y" from the status line or "x,y wxh" from at().
 */
package com.landevik.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ViewGroup root;
    private ServiceController<OverlayService> service;

    @Before public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content view's first child is the LinearLayout built in onCreate; in it, index 0 is
        // the status and the buttons follow.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String status() { return ((TextView) root.getChildAt(0)).getText().toString(); }

    private void click(String text) {
        // The loop starts at index 1 to skip the status and clicks every button whose text
        // matches.
        for (int i = 1; i < root.getChildCount(); i++) if (((TextView) root.getChildAt(i)).getText().equals(text)) root.getChildAt(i).performClick();
    }

    /** Taps 显示悬浮窗 with the permission, then starts the service from the intent that the activity started. */
    private Intent show() {
        ShadowSettings.setCanDrawOverlays(true);
        click("显示悬浮窗");
        Intent intent = shadowOf(app).getNextStartedService();
        // Creating the service and sending startCommand with start id 1 makes it call showOverlay,
        // which adds the first pet.
        service = Robolectric.buildService(OverlayService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private List<View> pets() {
        List<View> pets = new ArrayList<>();
        // Only ImageViews count as pets; any other window view is ignored.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) if (v instanceof ImageView) pets.add(v);
        return pets;
    }

    /**
     * Every event has down time 0, so only the event time moves; the drag delay is measured
     * against that time.
     */
    private static void touch(View pet, int action, long time, float x, float y) { pet.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0)); }

    private Notification notification() { return shadowOf(service.get()).getLastForegroundNotification(); }

    private String at(int pet) { WindowManager.LayoutParams p = (WindowManager.LayoutParams) pets().get(pet).getLayoutParams(); return p.x + "," + p.y + " " + p.width + "x" + p.height; }

    @Test public void opensWithStatusAndButtonsThatWaitForTheOverlay() {
        List<String> buttons = new ArrayList<>();
        for (int i = 1; i < root.getChildCount(); i++) buttons.add(((TextView) root.getChildAt(i)).getText().toString());
        assertEquals(List.of("显示悬浮窗", "添加桌宠", "放大", "缩小", "居中", "移除", "关闭悬浮窗"), buttons);
        // Clicks add, enlarge, shrink, centre and remove while no overlay exists, and each must do
        // nothing.
        for (String b : buttons.subList(1, 6)) click(b);
        assertEquals("悬浮窗未显示", status());
        assertTrue(pets().isEmpty());
    }

    @Test public void showAsksForThePermissionThenStartsTheServiceWithTheFirstPet() {
        click("显示悬浮窗");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.landevik.test", settings.getDataString());
        // Without the permission, only the settings screen opens and no service starts.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = show();
        assertSame(activity, OverlayService.owner.get());
        // Camera was granted and the microphone was not, so the service type carries the camera
        // bit and no microphone bit.
        assertFalse(intent.getBooleanExtra("microphone", true));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service.get().getForegroundServiceType());
        assertEquals("pet-overlay", notification().getChannelId());
        // A second showOverlay keeps the single pet.
        activity.showOverlay();
        assertEquals(1, pets().size());
    }

    // On the 320 by 470 dp screen the first row's outer pets are clamped to 0 and 90.
    @Test public void addsPetsStaggeredThreeToARowAndAtMostSix() {
        show();
        for (int i = 0; i < 6; i++) click("添加桌宠");
        assertEquals(6, pets().size());
        // The selection stays on pet 0 even though five more pets were added.
        assertEquals("选中 0 位置 0,86 共 6 只", status());
        assertEquals("45,86 230x298 90,86 230x298 0,136 230x298", at(1) + " " + at(2) + " " + at(3));
    }

    @Test public void dragsOnlyAfterTheDelayAndDistanceAndStaysOnScreen() {
        show();
        View pet = pets().get(0);
        touch(pet, MotionEvent.ACTION_DOWN, 0, 100, 100);
        // A 50 px move after 50 ms does not drag, and neither does a 2 px move at 150 ms.
        touch(pet, MotionEvent.ACTION_MOVE, 50, 150, 100);
        touch(pet, MotionEvent.ACTION_MOVE, 150, 102, 100);
        assertEquals("选中 0 位置 0,86 共 1 只", status());
        // At 200 ms a move of (50,20) drags the pet from 0,86 to 50,106.
        touch(pet, MotionEvent.ACTION_MOVE, 200, 150, 120);
        assertEquals("选中 0 位置 50,106 共 1 只", status());
        // A move far off screen clamps the pet to 90,0. The release then reports its position
        // without 单击, because it ended a drag.
        touch(pet, MotionEvent.ACTION_MOVE, 250, 10000, -10000);
        touch(pet, MotionEvent.ACTION_UP, 300, 10000, -10000);
        assertEquals("桌宠 0 位置 90,0", status());
        assertEquals("90,0 230x298", at(0));
    }

    @Test public void tapsOnUpWithoutADragButNeverOnCancel() {
        show();
        View pet = pets().get(0);
        touch(pet, MotionEvent.ACTION_DOWN, 0, 100, 100);
        // A down and up at the same point with no drag counts as a single tap.
        touch(pet, MotionEvent.ACTION_UP, 50, 100, 100);
        assertEquals("桌宠 0 单击 位置 0,86", status());
        touch(pet, MotionEvent.ACTION_DOWN, 100, 100, 100);
        // Cancel reports the position but never a tap.
        touch(pet, MotionEvent.ACTION_CANCEL, 150, 100, 100);
        assertEquals("桌宠 0 位置 0,86", status());
    }

    @Test public void resizesTheSelectedPet() {
        show();
        click("放大");
        // 230 × 1.25 = 287.5 and 298 × 1.25 = 372.5 show as 288x373; the position is unchanged.
        assertEquals("0,86 288x373", at(0));
        click("缩小");
        assertEquals("0,86 230x298", at(0));
    }

    @Test public void centresTheSelectedPet() {
        show();
        click("居中");
        // Centring moves x to (320 − 230) / 2 = 45 and keeps y at 86.
        assertEquals("选中 0 位置 45,86 共 1 只", status());
    }

    @Test public void removesTheSelectedPetKeepsItsIdBlockedAndSelectsTheOldest() {
        show();
        click("添加桌宠");
        click("添加桌宠");
        // Touching pet 1 selects it, so remove acts on pet 1.
        touch(pets().get(1), MotionEvent.ACTION_DOWN, 0, 100, 100);
        click("移除");
        // After the removal, the oldest pet, 0, is selected.
        assertEquals("选中 0 位置 0,86 共 2 只", status());
        Bitmap late = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A frame for the removed id recycles its bitmap and adds no window.
        activity.overlay.frame(1, late, 1);
        assertTrue(late.isRecycled());
        assertEquals(2, pets().size());
    }

    @Test public void closesFromTheApp() {
        show();
        click("添加桌宠");
        click("关闭悬浮窗");
        assertTrue(pets().isEmpty());
        // Closing from the app stops the service, and the status changes at once.
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals("悬浮窗已关闭", status());
    }

    @Test public void closesFromTheNotification() throws Exception {
        show();
        Notification.Action close = notification().actions[0];
        assertEquals("关闭", close.title);
        // The close action starts the service again, and that intent is fed in as start id 2.
        close.actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(pets().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // The service's stop clears the activity's overlay.
        assertNull(activity.overlay);
    }

    @Test public void returnsToTheAppFromTheNotification() throws Exception {
        show();
        notification().contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Reorder-to-front brings back the existing activity.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test public void aFailedForegroundStartShowsAToastAndStops() {
        ShadowSettings.setCanDrawOverlays(true);
        click("显示悬浮窗");
        service = Robolectric.buildService(OverlayService.class, shadowOf(app).getNextStartedService()).create();
        // startForeground is made to throw.
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException());
        service.startCommand(0, 1);
        assertEquals("悬浮窗无法启动", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(pets().isEmpty());
    }

    @Test public void startsNothingWithoutAnActivity() {
        // With no activity behind the weak reference, the service stops itself before posting a
        // notification.
        OverlayService.owner = new WeakReference<>(null);
        service = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
        assertTrue(pets().isEmpty());
    }

    @Test public void aNewFrameReplacesTheImageAndRecyclesTheOldOne() {
        show();
        ImageView pet = (ImageView) pets().get(0);
        Bitmap placeholder = ((BitmapDrawable) pet.getDrawable()).getBitmap(), next = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        activity.overlay.frame(0, next, 1);
        // Sending the same bitmap twice must not recycle it.
        activity.overlay.frame(0, next, 1);
        assertSame(next, ((BitmapDrawable) pet.getDrawable()).getBitmap());
        assertTrue(placeholder.isRecycled());
        assertFalse(next.isRecycled());
    }
}
