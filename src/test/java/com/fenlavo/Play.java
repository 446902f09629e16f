/*
 * Turns each script line into a Host call on one live activity. The controller is kept so that
 * restart can tear the activity down and launch a new one. find and findText resolve a name to a
 * view through a showing dialog, then by id, then by visible text, and printTexts dumps what the
 * screen shows after a shot. The started-intent queue is drained after every line.
 */
package com.fenlavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the game as the host would and plays the script named by -Dplay, one command a line:
 * frames N, tap ID, hold ID N, key NAME N, shot NAME, restart. After each command it prints the activities
 * that the game asked the host to start, and once that the app has closed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    @Test
    public void play() throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        boolean closed = false;
        // The script path comes from the play system property and defaults to script.txt in the
        // working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("play", "script.txt")))) {
            // Words split on runs of whitespace. A blank line yields one empty word, which matches
            // no command and is only echoed, while a command missing its number throws.
            String[] word = line.trim().split("\\s+");
            System.out.println("> " + line);
            if (word[0].equals("frames")) {
                Host.frames(activity, Integer.parseInt(word[1]));
            } else if (word[0].equals("tap") || word[0].equals("hold")) {
                View view = find(activity, word[1]);
                // An unknown or hidden view is reported instead of tapped, so a script can probe
                // whether a control is on screen.
                if (view == null || !view.isShown()) {
                    System.out.println(word[1] + " is not on the screen");
                } else if (word[0].equals("tap")) {
                    Host.tap(activity, view);
                } else {
                    Host.hold(activity, view, Integer.parseInt(word[2]));
                }
            } else if (word[0].equals("key")) {
                Host.key(activity, KeyEvent.keyCodeFromString("KEYCODE_" + word[1]), Integer.parseInt(word[2]));
            } else if (word[0].equals("shot")) {
                // Shots go under target/play and are named by the second word; for example, shot
                // menu writes target/play/menu.png. mkdirs creates the folder on first use.
                File file = new File("target/play/" + word[1] + ".png");
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Host.draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("wrote " + file);
                printTexts(activity.getWindow().getDecorView());
                // A showing dialog has its own window, so its texts are printed after the activity
                // window's.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    printTexts(dialog.getWindow().getDecorView());
                }
            } else if (word[0].equals("restart")) {
                // The last dialog is dismissed first, so that find and shot do not take it as
                // showing over the new activity.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }
                controller.pause().stop().destroy();
                controller = Host.launch();
                activity = controller.get();
                closed = false;
            }
            if (!closed && activity.isFinishing()) {
                System.out.println("the app has closed");
                closed = true;
            }
            // Each started intent is taken off the queue once. For a chooser, the line also shows
            // the inner action and its quoted EXTRA_TEXT.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("started " + started.getAction() + (inner == null ? ""
                        : ": " + inner.getAction() + " \"" + inner.getStringExtra(Intent.EXTRA_TEXT) + "\""));
            }
        }
    }

    /**
     * A view of the window by its id name, or of the dialog over it by its android id name (button1 is OK);
     * with no such id, the shown view of the window that has the name as its text.
     */
    static View find(MainActivity activity, String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getIdentifier returns 0 for a name with no android id, so only real android names such
        // as button1 reach the dialog.
        int androidId = activity.getResources().getIdentifier(name, "id", "android");
        if (dialog != null && dialog.isShowing() && androidId != 0) {
            return dialog.findViewById(androidId);
        }
        // getIdentifier reads a number as the id itself.
        View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
        return view != null ? view : findText(activity.getWindow().getDecorView(), name);
    }

    /**
     * Returns the first shown TextView, in depth-first order, whose text equals the given text
     * exactly, or null if there is none. Buttons match too, since they are TextViews.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void printTexts(View view) {
        // Only shown views with non-empty text are printed, each in brackets on its own indented
        // line, in tree order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
