/*
 * Sizes the board to the screen, loads the sounds and binds the layout views, then creates
 * GameBoard and lets CanvasView set up its scene, in that order. After that, two self-reposting
 * tasks on the main thread run the game: a frame every 33 ms, and a one-second tick for the fuses
 * and the blinking message. The touch, click and key handlers store view ids for the next frame;
 * while an options key slot waits, a key press rebinds that slot instead. The option toggles
 * change game.tileCodes and call game.saveKeys at once, so every change is persisted as it is
 * made.
 */
package com.fenlavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import config.KeyBindings;

import java.util.Calendar;

/**
 * Starts the game: builds the board and its view, binds the menus and the play HUDs, and runs the
 * frame loop. Buttons only leave their code in pendingDirection or pendingAction; CanvasView acts
 * on it in the next frame.
 */
public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Created in onCreate after bindViews. Its tileCodes holds the key bindings and control
     * options that the handlers below read and change.
     */
    public GameBoard game;
    public CanvasView gameView;
    public FileStore levelStore;
    /**
     * 0 means nothing is pending; any other value is a GameButton's view id, which the frame loop
     * consumes.
     */
    public int pendingDirection = 0, pendingAction = 0;
    /**
     * sceneReady turns true only after gameView.setupScene has run in onCreate.
     */
    public boolean soundEnabled = true, sceneReady = false;
    public Calendar calendar;
    /**
     * tileSize is in unscaled board pixels; onCreate derives the other sizes from the display.
     */
    public int tileSize = 64, gridColumns, gridRows, boardWidthPx, boardHeightPx, scaledWidth, scaledHeight;
    /**
     * fitScale maps board pixels to screen pixels; scaleFactor is the display density.
     */
    public float fitScale, scaleFactor;
    public MediaPlayer breakSound, explosionSound, fuseSound, slideSound;

    public View mainView, gameFinishedView, optionsView, levelSelectorView, instructionsView;
    public View gameOverView, levelCompletedView, gameScreen, playRightView, playLeftView;
    public View rightArrows, leftArrows;
    public ViewGroup levelSelectorGrid;
    public ImageView dynamiteIconRight, dynamiteIconLeft;
    public TextView gemCountRight, gemCountLeft, rightButton, leftButton;
    public GameButton playButton, loadButton, selectedLevelButton, rankingButton, instructionsButton, shareButton;
    public GameButton resumeButton, restartButton, mainButton, optionsButton, quitButton;
    public GameButton enableButton, disableButton, levelSelectButton, keyboardButton, startButton;
    public GameButton keyUpButton, keyLeftButton, keyRightButton, keyDownButton, dynamiteKeyButton, undoKeyButton;
    public GameButton instructionsBackButton, gameOverButton, playNextLevelButton;
    public GameButton rightUpArrowButton, rightDownArrowButton, rightLeftArrowButton, rightRightArrowButton;
    public GameButton leftUpArrowButton, leftDownArrowButton, leftLeftArrowButton, leftRightArrowButton;
    public GameButton rightDynamiteButton, rightHelpButton, rightStopGameButton, rightKeyLayoutButton;
    public GameButton leftDynamiteButton, leftHelpButton, leftStopGameButton, leftKeyLayoutButton;
    public GameButton undoRightButton, undoLeftButton, saveRightButton, saveLeftButton;

    /**
     * Bound to the main looper, so both game loops run on the same thread as the click, touch and
     * key handlers, and the pending fields need no locking.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before bindViews, since findViewById searches this layout.
        setContentView(R.layout.activity_main);

        // Nine tiles across fill the width. The grid has one more column and row on each side,
        // off screen, which the slide of a move pulls in.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        scaleFactor = metrics.density;
        // Screen pixels per board pixel: a 1080 px wide screen gives 1080 / 576 = 1.875, so one
        // tile takes 120 screen pixels.
        fitScale = metrics.widthPixels / (9f * tileSize);
        gridColumns = 9 + 2;
        // OR with 1 makes the visible row count odd, rounding an even count up. At 120 px per
        // tile, a 2340 px high screen gives 19.5, so 19 rows; a 2400 px screen gives 20, so 21
        // rows, one more than fits. Two off-screen border rows are then added.
        gridRows = ((int) (metrics.heightPixels / (tileSize * fitScale)) | 1) + 2;
        // The border columns and rows are left out: 9 columns give 576 board pixels, and 19
        // visible rows give 1216.
        boardWidthPx = (gridColumns - 2) * tileSize;
        boardHeightPx = (gridRows - 2) * tileSize;
        // For the 1080 px example this is 576 × 1.875 = 1080, the full width.
        scaledWidth = (int) (boardWidthPx * fitScale);
        scaledHeight = (int) (boardHeightPx * fitScale);

        breakSound = MediaPlayer.create(this, R.raw.breaking);
        explosionSound = MediaPlayer.create(this, R.raw.explosion);
        fuseSound = MediaPlayer.create(this, R.raw.fuse);
        slideSound = MediaPlayer.create(this, R.raw.slide);

        // Must run before everything below, which reads the view fields it fills.
        bindViews();
        game = new GameBoard(this);
        // The same FileStore object as the board's, so the levelFiles and completion marks seen
        // here match the board's.
        levelStore = game.saveStore;
        gameView.setupScene();
        sceneReady = true;
        // The title animation runs while paused; every start of play clears it.
        game.paused = true;

        // checkSave sets hasSave, which decides whether the load button is offered.
        game.checkSave();
        loadButton.setVisibility(game.hasSave ? View.VISIBLE : View.GONE);
        // The touch arrow pads are hidden in keyboard mode.
        setArrowVisibility(game.tileCodes.controlType == KeyBindings.KEYBOARD ? View.GONE : View.VISIBLE);
        updateActionButtonColors();
        showKeyLabels();
        // One selector entry per level file. The tag is the 1-based level number, while
        // isCompleted takes the 0-based index. So the third file shows 3, carries tag 3 and checks
        // isCompleted(2).
        for (int i = 0; i < levelStore.levelFiles.size(); i++) {
            Button entry = new Button(this);
            entry.setText(String.valueOf(i + 1));
            entry.setTag(i + 1);
            entry.setOnClickListener(this);
            if (levelStore.isCompleted(i)) {
                entry.setBackgroundResource(R.drawable.portrait_b_szoveg_muveleti);
            }
            levelSelectorGrid.addView(entry);
        }
        // Runs last and leaves only the board visible, so the title animation plays on it at
        // start.
        hideAll();

        // The first run is posted with no delay. Each run then reposts itself 33 ms after its own
        // work, giving about 30 frames a second.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A hidden board is not drawn, yet its frame still has to act on the buttons of
                // the screen over it.
                if (gameScreen.getVisibility() == View.VISIBLE) {
                    gameView.invalidate();
                } else {
                    gameView.updateFrame();
                }
                handler.postDelayed(this, 33);
            }
        });
        // Starts one second in and then ticks once a second, whether or not the board is visible
        // or game.paused is set; nothing here checks either.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                game.tickFuses();
                game.blinkMessage();
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Removes both self-reposting tasks; without this they would keep posting and touching
        // this activity after it is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    void bindViews() {
        gameScreen = findViewById(R.id.gameScreen);
        gameView = findViewById(R.id.gameView);
        mainView = findViewById(R.id.mainView);
        gameFinishedView = findViewById(R.id.gameFinishedView);
        optionsView = findViewById(R.id.optionsView);
        levelSelectorView = findViewById(R.id.levelSelectorView);
        levelSelectorGrid = findViewById(R.id.levelSelectorGrid);
        instructionsView = findViewById(R.id.instructionsView);
        gameOverView = findViewById(R.id.gameOverView);
        levelCompletedView = findViewById(R.id.levelCompletedView);
        playRightView = findViewById(R.id.playRightView);
        playLeftView = findViewById(R.id.playLeftView);
        rightArrows = findViewById(R.id.rightArrows);
        leftArrows = findViewById(R.id.leftArrows);
        dynamiteIconRight = findViewById(R.id.dynamiteIconRight);
        dynamiteIconLeft = findViewById(R.id.dynamiteIconLeft);
        gemCountRight = findViewById(R.id.gemCountRight);
        gemCountLeft = findViewById(R.id.gemCountLeft);
        rightButton = findViewById(R.id.rightButton);
        leftButton = findViewById(R.id.leftButton);

        playButton = button(R.id.playButton);
        loadButton = button(R.id.loadButton);
        selectedLevelButton = button(R.id.selectedLevelButton);
        rankingButton = button(R.id.rankingButton);
        instructionsButton = button(R.id.instructionsButton);
        shareButton = button(R.id.shareButton);
        resumeButton = button(R.id.resumeButton);
        restartButton = button(R.id.restartButton);
        mainButton = button(R.id.mainButton);
        optionsButton = button(R.id.optionsButton);
        quitButton = button(R.id.quitButton);
        enableButton = button(R.id.enableButton);
        disableButton = button(R.id.disableButton);
        levelSelectButton = button(R.id.levelSelectButton);
        keyboardButton = button(R.id.keyboardButton);
        keyUpButton = button(R.id.keyUpButton);
        keyLeftButton = button(R.id.keyLeftButton);
        keyRightButton = button(R.id.keyRightButton);
        keyDownButton = button(R.id.keyDownButton);
        dynamiteKeyButton = button(R.id.dynamiteKeyButton);
        undoKeyButton = button(R.id.undoKeyButton);
        startButton = button(R.id.startButton);
        instructionsBackButton = button(R.id.instructionsBackButton);
        gameOverButton = button(R.id.gameOverButton);
        playNextLevelButton = button(R.id.playNextLevelButton);
        rightDynamiteButton = button(R.id.rightDynamiteButton);
        rightHelpButton = button(R.id.rightHelpButton);
        rightStopGameButton = button(R.id.rightStopGameButton);
        rightKeyLayoutButton = button(R.id.rightKeyLayoutButton);
        leftDynamiteButton = button(R.id.leftDynamiteButton);
        leftHelpButton = button(R.id.leftHelpButton);
        leftStopGameButton = button(R.id.leftStopGameButton);
        leftKeyLayoutButton = button(R.id.leftKeyLayoutButton);
        undoRightButton = button(R.id.undoRightButton);
        undoLeftButton = button(R.id.undoLeftButton);
        saveRightButton = button(R.id.saveRightButton);
        saveLeftButton = button(R.id.saveLeftButton);
        rightUpArrowButton = arrow(R.id.rightUpArrowButton);
        rightDownArrowButton = arrow(R.id.rightDownArrowButton);
        rightLeftArrowButton = arrow(R.id.rightLeftArrowButton);
        rightRightArrowButton = arrow(R.id.rightRightArrowButton);
        leftUpArrowButton = arrow(R.id.leftUpArrowButton);
        leftDownArrowButton = arrow(R.id.leftDownArrowButton);
        leftLeftArrowButton = arrow(R.id.leftLeftArrowButton);
        leftRightArrowButton = arrow(R.id.leftRightArrowButton);
    }

    GameButton button(int id) {
        GameButton button = findViewById(id);
        // Menu and HUD buttons act on click.
        button.setOnClickListener(this);
        return button;
    }

    GameButton arrow(int id) {
        GameButton button = findViewById(id);
        // Arrows get only a touch listener, so they act on press and release, not on click.
        button.setOnTouchListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        // Both codes of a GameButton hold its view id, so the frame loop tells buttons apart by
        // id. Only the undo buttons go to pendingAction; every other GameButton, menu buttons
        // included, goes to pendingDirection.
        if (v == undoRightButton || v == undoLeftButton) {
            pendingAction = ((GameButton) v).directionCode;
        } else if (v instanceof GameButton) {
            pendingDirection = ((GameButton) v).actionCode;
        } else {
            // An entry of the level selector plays its level.
            game.levelNumber = (Integer) v.getTag();
            pendingDirection = playButton.actionCode;
        }
    }

    /** An arrow asks for its direction while it is held. */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pendingDirection = ((GameButton) v).directionCode;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Cancel clears too, so a gesture that a parent view takes over cannot leave the
            // player moving.
            pendingDirection = 0;
        }
        // Not consuming the event lets the button still run its own touch handling, such as its
        // pressed look.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyBindings keys = game.tileCodes;
        // A waiting options slot takes priority. While one is picked, even a bound movement key is
        // rebound instead of moving the player.
        if (keys.currentColor != 0) {
            // A key slot picked in the options takes this key.
            char display = event.getDisplayLabel();
            // A letter or digit is shown as itself. Any other key is shown by its KeyEvent
            // constant name without the prefix, so space becomes SPACE and the up D-pad key
            // becomes DPAD_UP.
            String label = Character.isLetterOrDigit(display) ? String.valueOf(display) : KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", "");
            // Nothing rejects a key that is already bound to another slot. With duplicates, the
            // first matching branch of the movement chain below wins; for example, keyUp wins over
            // keySetTrap.
            if (keys.currentColor == keys.colorA) {
                keys.keyUp = keyCode;
                keys.keyUpMs = label;
            } else if (keys.currentColor == keys.colorB) {
                keys.keyLeft = keyCode;
                keys.keyLeftMs = label;
            } else if (keys.currentColor == keys.colorC) {
                keys.keyRight = keyCode;
                keys.keyRightMs = label;
            } else if (keys.currentColor == keys.colorD) {
                keys.keyDown = keyCode;
                keys.keyDownMs = label;
            } else if (keys.currentColor == keys.colorE) {
                keys.keySetTrap = keyCode;
                keys.keySetTrapMs = label;
            } else if (keys.currentColor == keys.colorF) {
                keys.keyUndo = keyCode;
                keys.keyUndoMs = label;
            }
            // Resetting to 0 lets the next key play normally. The new binding is then saved and
            // its label shown, and all six slot buttons return to the unchosen look.
            keys.currentColor = 0;
            game.saveKeys();
            showKeyLabels();
            applyButtonBackgrounds();
        } else if (keyCode == keys.keyUp) {
            // Keys reuse the right-hand arrows' ids whatever the handedness, so keyboard play
            // always sends the right pad's directions.
            pendingDirection = rightUpArrowButton.directionCode;
        } else if (keyCode == keys.keyDown) {
            pendingDirection = rightDownArrowButton.directionCode;
        } else if (keyCode == keys.keyLeft) {
            pendingDirection = rightLeftArrowButton.directionCode;
        } else if (keyCode == keys.keyRight) {
            pendingDirection = rightRightArrowButton.directionCode;
        } else if (keyCode == keys.keySetTrap) {
            // performClick goes through onClick, so the trap and undo keys take the same path as a
            // tap. View.performClick does not check visibility, so this also works while the right
            // HUD is hidden.
            rightDynamiteButton.performClick();
        } else if (keyCode == keys.keyUndo) {
            undoRightButton.performClick();
        } else {
            // Unbound keys, such as Back, keep the Activity's default handling.
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        KeyBindings keys = game.tileCodes;
        // Releasing any movement key stops movement, even while another is still held: hold left,
        // press up, release left, and pendingDirection is 0. Trap and undo are one-shot clicks, so
        // their release is passed on.
        if (keyCode == keys.keyUp || keyCode == keys.keyDown || keyCode == keys.keyLeft || keyCode == keys.keyRight) {
            pendingDirection = 0;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Hides every menu and both play HUDs, and shows the board. */
    public void hideAll() {
        View[] menus = {mainView, gameFinishedView, optionsView, levelSelectorView, instructionsView,
                gameOverView, levelCompletedView, playRightView, playLeftView};
        for (View menu : menus) {
            menu.setVisibility(View.GONE);
        }
        gameScreen.setVisibility(View.VISIBLE);
    }

    void showKeyLabels() {
        KeyBindings keys = game.tileCodes;
        keyUpButton.setText(getString(R.string.key_up, keys.keyUpMs));
        keyLeftButton.setText(getString(R.string.key_left, keys.keyLeftMs));
        keyRightButton.setText(getString(R.string.key_right, keys.keyRightMs));
        keyDownButton.setText(getString(R.string.key_down, keys.keyDownMs));
        dynamiteKeyButton.setText(getString(R.string.key_dynamite, keys.keySetTrapMs));
        undoKeyButton.setText(getString(R.string.key_undo, keys.keyUndoMs));
    }

    void mark(Button button, boolean chosen) {
        // Chosen buttons get the highlighted drawable and text colour; the others get the plain
        // drawable with white text.
        button.setBackgroundResource(chosen ? R.drawable.gombok_muveleti : R.drawable.gombok);
        button.setTextColor(chosen ? getColor(R.color.muveletitextszin) : Color.WHITE);
    }

    /** The six key buttons back to their plain look. */
    public void applyButtonBackgrounds() {
        Button[] keyButtons = {keyUpButton, keyLeftButton, keyRightButton, keyDownButton, dynamiteKeyButton, undoKeyButton};
        for (Button keyButton : keyButtons) {
            mark(keyButton, false);
        }
    }

    /** Marks the chosen sound and control settings. */
    public void updateActionButtonColors() {
        boolean keyboard = game.tileCodes.controlType == KeyBindings.KEYBOARD;
        // Each pair is marked as opposites, so exactly one button of each pair looks chosen.
        mark(enableButton, soundEnabled);
        mark(disableButton, !soundEnabled);
        mark(levelSelectButton, keyboard);
        mark(keyboardButton, !keyboard);
    }

    /** The level after the played one, the first again after the last. */
    public void nextLevel() {
        // levelNumber is 1-based, and levelFiles must not be empty. With 5 levels, 2 becomes 2 % 5
        // + 1 = 3, and 5 becomes 0 + 1 = 1.
        game.levelNumber = game.levelNumber % levelStore.levelFiles.size() + 1;
        // Stays hidden until showGameEndScreen shows it again.
        playNextLevelButton.setVisibility(View.INVISIBLE);
    }

    public void quitApp() {
        finish();
    }

    public void shareOrRate() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
        // Wrapped in a chooser, so the user picks the app that receives the plain-text share.
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }

    public void showGameEndScreen() {
        gameOverButton.setVisibility(View.VISIBLE);
        playNextLevelButton.setVisibility(View.VISIBLE);
    }

    /** A plain notice; the consent form of an ad service is not rebuilt. */
    public void showPrivacyForm() {
        new AlertDialog.Builder(this).setMessage(R.string.privacy_notice).setPositiveButton(android.R.string.ok, null).show();
    }

    public void toggleControlLayout() {
        // Flip the setting, save it, then show only the HUD that matches the new handedness.
        game.tileCodes.rightHanded = !game.tileCodes.rightHanded;
        game.saveKeys();
        playRightView.setVisibility(game.tileCodes.rightHanded ? View.VISIBLE : View.GONE);
        playLeftView.setVisibility(game.tileCodes.rightHanded ? View.GONE : View.VISIBLE);
    }

    /** Shows or hides the save buttons. */
    public void toggleSaveButtons() {
        // Both buttons follow the right one's state, so they toggle together and stay in step.
        int visibility = saveRightButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        saveRightButton.setVisibility(visibility);
        saveLeftButton.setVisibility(visibility);
    }

    public void useKeyboardControls() {
        // Saved at once; the arrow pads and the option highlights then follow the new mode.
        game.tileCodes.controlType = KeyBindings.KEYBOARD;
        game.saveKeys();
        setArrowVisibility(View.GONE);
        updateActionButtonColors();
    }

    public void useTouchscreenControls() {
        game.tileCodes.controlType = KeyBindings.TOUCHSCREEN;
        game.saveKeys();
        setArrowVisibility(View.VISIBLE);
        updateActionButtonColors();
    }

    void setArrowVisibility(int visibility) {
        rightArrows.setVisibility(visibility);
        leftArrows.setVisibility(visibility);
    }
}
