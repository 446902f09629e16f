/*
 * Drives the menus by taps and frame steps, then checks which views show, what the level selector
 * marks, which dialog opens and what share sends. Each test starts its own activity through Host.
 * Only what the activity keeps on disk, such as completed levels, carries from one activity to the
 * next.
 */
package com.fenlavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the menus: the title, the pause menu, the level selector, instructions and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    @Test
    public void logosSlideInThenTheMenuShowsWithTheNotice() {
        // The activity is built but not yet run past the title, so the main menu is still hidden.
        MainActivity activity = Host.build();
        assertEquals(View.GONE, activity.mainView.getVisibility());
        // After 140 frames the logos have arrived. Pixels are sampled at x 288 in the board
        // buffer, one in each logo row, at y 20, 76 and 130.
        Host.frames(activity, 140);
        // The three logos stand centred in their rows of the board buffer.
        assertEquals(Color.rgb(0xE0, 0xA0, 0x20), activity.gameView.buffer.getPixel(288, 20));
        assertEquals(Color.rgb(0xE8, 0xE8, 0xFF), activity.gameView.buffer.getPixel(288, 76));
        assertEquals(Color.rgb(0x40, 0xB0, 0x40), activity.gameView.buffer.getPixel(288, 130));
        // Thirty more frames, 170 in all, bring up the main menu with the privacy notice dialog
        // over it; its message must equal the string resource.
        Host.frames(activity, 30);
        assertEquals(View.VISIBLE, activity.mainView.getVisibility());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(activity.getString(R.string.privacy_notice),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void pauseMenuResumesAndQuits() {
        MainActivity activity = Host.start();
        Host.tap(activity, activity.playButton);
        // The stop button opens the pause view in place of the play HUD. Each later game taps it
        // again to try a different way out.
        Host.tap(activity, activity.rightStopGameButton);
        assertEquals(View.VISIBLE, activity.gameFinishedView.getVisibility());
        assertEquals(View.GONE, activity.playRightView.getVisibility());
        Host.tap(activity, activity.resumeButton);
        assertEquals(View.VISIBLE, activity.playRightView.getVisibility());
        assertEquals(View.GONE, activity.gameFinishedView.getVisibility());
        Host.tap(activity, activity.rightStopGameButton);
        Host.tap(activity, activity.mainButton);
        assertEquals(View.VISIBLE, activity.mainView.getVisibility());
        Host.tap(activity, activity.playButton);
        Host.tap(activity, activity.rightStopGameButton);
        Host.tap(activity, activity.optionsButton);
        assertEquals(View.VISIBLE, activity.optionsView.getVisibility());
        // The start button must lead back to a screen where play can be tapped, because the next
        // tap relies on it.
        Host.tap(activity, activity.startButton);
        Host.tap(activity, activity.playButton);
        Host.tap(activity, activity.rightStopGameButton);
        Host.tap(activity, activity.quitButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void levelSelectorListsTheLevelsMarksTheCompletedAndPlaysOne() {
        // The mark is written through one built activity before another starts, so it must be kept
        // on disk. Index 1 is the second level, because completed levels count from 0, as
        // finishing level 1 stores index 0.
        Host.build().levelStore.markCompleted(1);
        MainActivity activity = Host.start();
        Host.tap(activity, activity.selectedLevelButton);
        assertEquals(View.VISIBLE, activity.levelSelectorView.getVisibility());
        assertEquals(3, activity.levelSelectorGrid.getChildCount());
        // Only child 1, the second level's button, gets the completed background; child 0 keeps
        // another one.
        assertEquals(R.drawable.portrait_b_szoveg_muveleti,
                shadowOf(activity.levelSelectorGrid.getChildAt(1).getBackground()).getCreatedFromResId());
        assertNotEquals(R.drawable.portrait_b_szoveg_muveleti,
                shadowOf(activity.levelSelectorGrid.getChildAt(0).getBackground()).getCreatedFromResId());
        // Tapping child 2 starts level 3 at once, shown by its number and the third-stage crack at
        // column 9, row 6.
        Host.tap(activity, activity.levelSelectorGrid.getChildAt(2));
        assertEquals(3, activity.game.levelNumber);
        assertEquals(activity.game.tileCodes.crackedFloor3, activity.game.tiles[9][6]);
        assertEquals(View.VISIBLE, activity.playRightView.getVisibility());
    }

    @Test
    public void instructionsShowAndGoBack() {
        MainActivity activity = Host.start();
        Host.tap(activity, activity.instructionsButton);
        assertEquals(View.VISIBLE, activity.instructionsView.getVisibility());
        Host.tap(activity, activity.instructionsBackButton);
        assertEquals(View.VISIBLE, activity.mainView.getVisibility());
        assertEquals(View.GONE, activity.instructionsView.getVisibility());
    }

    @Test
    public void shareSendsAShortText() {
        MainActivity activity = Host.start();
        Host.tap(activity, activity.shareButton);
        // Share goes through a chooser whose EXTRA_INTENT holds the ACTION_SEND intent carrying
        // the share text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
