/*
 * Robolectric helpers that start MainActivity and drive it in simulated time. Each frame advances
 * the main looper's clock by 33 ms, so both of MainActivity's handler loops run as on a device,
 * and then renders the window. The input helpers dispatch real touch and key events and then let
 * frames pass, so effects arrive through the pending fields and the frame loop rather than by
 * direct calls. board lays a test level straight into GameBoard.tiles.
 */
package com.fenlavo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** The host's part for the tests and the start driver: sounds, the clock, drawing, touches and keys. */
public class Host {
    /** Builds MainActivity as the host starts it. */
    public static MainActivity build() {
        return launch().get();
    }

    /** Starts MainActivity as at launch; the controller ends it as the host does. */
    public static ActivityController<MainActivity> launch() {
        // Each sound resource is registered as 100 ms long with no preparation delay, so
        // MediaPlayer.create in onCreate finds media for it under Robolectric.
        for (int sound : new int[] {R.raw.breaking, R.raw.explosion, R.raw.fuse, R.raw.slide}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.fenlavo/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        // setup drives create, start and resume and makes the window visible, so the views are
        // laid out before the first draw.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Builds MainActivity and plays the title through to the main menu. */
    public static MainActivity start() {
        MainActivity activity = build();
        // 170 frames advance the clock by 170 × 33 = 5610 ms.
        frames(activity, 170);
        return activity;
    }

    /** Draws the window as it is now. */
    public static Bitmap draw(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Advances the clock 33 ms and draws the window, n times. */
    public static void frames(MainActivity activity, int n) {
        for (int i = 0; i < n; i++) {
            // Runs every main-thread task due within the 33 ms, reposts included, so the frame
            // loop ticks once per call and the one-second task roughly every 31st call.
            ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
            draw(activity);
        }
    }

    static void assertShown(View view) {
        if (!view.isShown()) {
            throw new AssertionError(view.getResources().getResourceEntryName(view.getId()) + " is not on the screen");
        }
    }

    public static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at the view's centre and goes straight to the view, not through its
        // parents.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses a view for n frames, then lets it go. */
    public static void hold(MainActivity activity, View view, int n) {
        // Checked first because a dispatched event reaches even a view that is not on screen.
        assertShown(view);
        touch(view, MotionEvent.ACTION_DOWN);
        frames(activity, n);
        touch(view, MotionEvent.ACTION_UP);
        // The extra frame lets the loop see pendingDirection back at 0.
        frames(activity, 1);
    }

    /** Presses a key for n frames, then lets it go. */
    public static void key(MainActivity activity, int keyCode, int n) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frames(activity, n);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames(activity, 1);
    }

    /** One short key press: one step, one pickup or one push, played to its end. */
    public static void step(MainActivity activity, int keyCode) {
        key(activity, keyCode, 1);
        // Counting the hold and release frames of key, a step spans 9 frames, or 297 ms.
        frames(activity, 7);
    }

    /** Lets the given seconds pass (fuses burn down), then draws a few frames. */
    public static void waitSeconds(MainActivity activity, int seconds) {
        // Advancing whole seconds runs the one-second tick once per second.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        frames(activity, 8);
    }

    /** Lays a board from rows of tile letters (see the codes below); the player stands on P. */
    public static void board(MainActivity activity, int gemsNeeded, String... rows) {
        GameBoard game = activity.game;
        config.KeyBindings k = game.tileCodes;
        // Ordered to match the letter string below, where each letter's position picks the code: #
        // is solidWall, D is dynamite, G is pearl and P is player. Any other letter gives index -1
        // and throws.
        int[] codes = {k.solidWall, k.breakableWall, k.floor, k.crackedFloor1, k.crackedFloor2, k.crackedFloor3,
                k.dynamite, k.rock, k.pearl, k.elevator, k.player};
        for (int[] column : game.tiles) {
            // Cleared first, so every cell outside the given rows holds 0.
            java.util.Arrays.fill(column, 0);
        }
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                // tiles is indexed [x][y], column first.
                game.tiles[x][y] = codes["#%.123DRGEP".indexOf(rows[y].charAt(x))];
            }
        }
        game.gemsNeeded = gemsNeeded;
        // Runs after the layout, so the player is found on its P.
        game.findPlayer();
    }

    /** Clicks a view as a player does, then lets a frame act on it. */
    public static void tap(MainActivity activity, View view) {
        assertShown(view);
        view.performClick();
        frames(activity, 1);
    }
}
