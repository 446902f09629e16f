/*
 * Checks that the options view, the handedness switch and the save button take effect at once and
 * also in a new activity, which reads them back from files. openOptions reaches options through
 * the pause menu, so every test using it taps play first.
 */
package com.fenlavo;

import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_W;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/** The jobs that keep or change settings: save and load, the options, the handedness. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    MainActivity activity;

    @Before
    public void start() {
        activity = Host.start();
    }

    /**
     * This needs a running game, since the stop button belongs to the play HUD.
     */
    void openOptions() {
        Host.tap(activity, activity.rightStopGameButton);
        Host.tap(activity, activity.optionsButton);
    }

    @Test
    public void savedGameLoadsAfterARestart() {
        // The load button stays hidden while no save file exists.
        assertEquals(View.GONE, activity.loadButton.getVisibility());
        Host.tap(activity, activity.playButton);
        Host.step(activity, KEYCODE_DPAD_UP);
        // The save button is hidden until help is tapped. Saving writes save.sav into the app's
        // files directory.
        assertEquals(View.GONE, activity.saveRightButton.getVisibility());
        Host.tap(activity, activity.rightHelpButton);
        assertEquals(View.VISIBLE, activity.saveRightButton.getVisibility());
        Host.tap(activity, activity.saveRightButton);
        assertTrue(new File(activity.getFilesDir(), "save.sav").exists());

        // A second activity finds the file and shows load. Load restores the player one row up, at
        // column 1, row 2, with the counter back at 0/2.
        MainActivity restarted = Host.start();
        assertEquals(View.VISIBLE, restarted.loadButton.getVisibility());
        Host.tap(restarted, restarted.loadButton);
        assertEquals(restarted.game.tileCodes.player, restarted.game.tiles[1][2]);
        assertEquals(restarted.game.tileCodes.floor, restarted.game.tiles[1][3]);
        assertEquals(View.VISIBLE, restarted.playRightView.getVisibility());
        assertEquals("0/2", restarted.gemCountRight.getText().toString());
    }

    @Test
    public void soundOffKeepsThePushSilentAndSoundOnPlaysIt() {
        Host.tap(activity, activity.playButton);
        Host.board(activity, 1,
                "#######",
                "#PR...#",
                "#######");
        openOptions();
        // disableButton turns sound off and returns straight to the game. The slide sound's player
        // stays PREPARED through the push, so it was not started.
        Host.tap(activity, activity.disableButton);
        assertEquals(View.VISIBLE, activity.playRightView.getVisibility());
        assertEquals(R.drawable.gombok_muveleti, shadowOf(activity.disableButton.getBackground()).getCreatedFromResId());
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.slideSound).getState());
        openOptions();
        Host.tap(activity, activity.enableButton);
        // This push moves the rock from column 3 to 4, and with sound on the player leaves the
        // PREPARED state.
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        assertEquals(activity.game.tileCodes.rock, activity.game.tiles[4][1]);
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.slideSound).getState());
    }

    @Test
    public void keyboardControlsHideTheArrowsAcrossARestart() {
        Host.tap(activity, activity.playButton);
        openOptions();
        // levelSelectButton hides the right arrow pad, the next activity reads that back, and
        // keyboardButton shows the arrows again.
        Host.tap(activity, activity.levelSelectButton);
        assertEquals(View.GONE, activity.rightArrows.getVisibility());
        assertEquals(R.drawable.gombok_muveleti, shadowOf(activity.levelSelectButton.getBackground()).getCreatedFromResId());
        activity = Host.start();
        assertEquals(View.GONE, activity.rightArrows.getVisibility());
        Host.tap(activity, activity.playButton);
        openOptions();
        Host.tap(activity, activity.keyboardButton);
        assertEquals(View.VISIBLE, activity.rightArrows.getVisibility());
    }

    @Test
    public void reboundKeyIsKeptAndMovesAfterARestart() {
        Host.tap(activity, activity.playButton);
        openOptions();
        Host.tap(activity, activity.keyUpButton);
        assertEquals(R.drawable.gombok_muveleti, shadowOf(activity.keyUpButton.getBackground()).getCreatedFromResId());
        // After tapping the Up binding, the next key pressed becomes the new key. The label then
        // reads Up: W and currentColor is 0.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_W));
        assertEquals("Up: W", activity.keyUpButton.getText().toString());
        assertEquals(0, activity.game.tileCodes.currentColor);

        activity = Host.start();
        assertEquals(KEYCODE_W, activity.game.tileCodes.keyUp);
        assertEquals("Up: W", activity.keyUpButton.getText().toString());
        Host.tap(activity, activity.playButton);
        // In a restarted game, W moves the player up from row 3 to row 2, so the binding was
        // saved.
        Host.step(activity, KEYCODE_W);
        assertEquals(activity.game.tileCodes.player, activity.game.tiles[1][2]);
    }

    @Test
    public void handednessSwapsTheHudAndIsKept() {
        Host.tap(activity, activity.playButton);
        // The switch shows the left HUD in place of the right one, and a new activity starts
        // left-handed.
        Host.tap(activity, activity.rightKeyLayoutButton);
        assertEquals(View.VISIBLE, activity.playLeftView.getVisibility());
        assertEquals(View.GONE, activity.playRightView.getVisibility());

        activity = Host.start();
        assertFalse(activity.game.tileCodes.rightHanded);
        Host.tap(activity, activity.playButton);
        assertEquals(View.VISIBLE, activity.playLeftView.getVisibility());
        Host.board(activity, 1,
                "####",
                "#PD#",
                "####");
        Host.step(activity, KEYCODE_DPAD_RIGHT);
        // Left-handed, the dynamite hint names the right corner and shows on leftButton.
        assertEquals(" place dynamites using the \n SPACE or the button in right corner ", activity.leftButton.getText().toString());
    }
}
