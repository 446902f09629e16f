/*
 * Renders the game through an off-screen bitmap and, on every frame, turns the input code stored
 * by the hosting activity into game or menu actions. The context must be MainActivity, since every
 * method casts to it and reads or writes its fields, mainly pendingDirection, pendingAction and
 * the game object. setupScene builds the buffer, its canvas and the intro layout. After that, each
 * onDraw scales the buffer by fitScale and calls updateFrame, which plays the intro while the game
 * is paused, steps the game while it runs, and dispatches button codes. Menu and action handlers
 * reset the stored code to 0, so a press acts once instead of on every later frame.
 */
package com.fenlavo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.Random;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public class CanvasView extends View {
	//instance variable
	public Canvas canvas;
	/**
	 * Used only to draw the buffer onto the screen canvas; setupScene turns on bitmap filtering so
	 * that the fitScale scaling is smoothed.
	 */
	Paint paint;
	/**
	 * Sized boardWidthPx by boardHeightPx; animateTrail and updateFrame clear it with eraseColor
	 * before drawing, so nothing carries over between frames.
	 */
	Bitmap buffer;
	/**
	 * Created anew by each setupScene call and set to the game's initial level.
	 */
	FileStore levelStore;
	/**
	 * A single params object reused by updateLayout, so repeated calls change its size in place
	 * and add the same centring rule again.
	 */
	RelativeLayout.LayoutParams layoutParams;
	/**
	 * Held as a Context but cast to MainActivity in every method, so any other context fails with
	 * ClassCastException at the first handler or frame.
	 */
	Context activity;
	
	/**
	 * Request flag for the game-over view; finishTransition consumes it and hands over to
	 * resumeRequested.
	 */
	public boolean hideRequested;
	/**
	 * Set by finishTransition and consumed by resumeAfterTransition, so the end screen is shown at
	 * most once per request.
	 */
	public boolean resumeRequested;

	public boolean paused;

    //Animation
    public boolean rightTrailSet;
    /**
     * Set once the row at rightY has slid in and its walker has left; after that, animateTrail
     * draws only the floor grid.
     */
    public boolean trailFinished;
	//initial positions
	public int leftX;
    /**
     * X at which the row drawn at bottomY stops; leftX moves toward it.
     */
    public int leftTarget;
    /**
     * Y of the first logo row; setupScene places it above rowY and rightY.
     */
    public int bottomY;
	public int topX;
    public int topTarget;
    public int rowY;
	public int rightX;
    public int rightTarget;
    public int rightY;

    /**
     * Each flag flips when its row's X reaches the target, switching that row from sliding right
     * with the push sprite to the walker leaving to the left.
     */
    public boolean leftArrived;
    public boolean topArrived;
    public boolean rightArrived;

    /**
     * Frame index passed to drawFrame for every walker; stepCounter counts the frames between its
     * advances.
     */
    public int stepIndex;
    public int stepCounter;

    /**
     * Vertical shift that centres the player sprite against a logo row; setupScene derives it.
     */
    public int offsetY;

	public CanvasView(
				Context activity, AttributeSet attrs) {

		super(activity, attrs);
		new Random();
		this.paint = new Paint();
		// updateLayout later replaces the WRAP_CONTENT width and height with the scaled size.
		this.layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

        this.hideRequested = false;
        this.resumeRequested = false;

        this.paused = false;

        this.rightTrailSet = false;
        this.trailFinished = false;

        // setupScene recomputes each of these positions and targets from the logo sprites and the
        // board width.
        this.leftX = 0;
        this.leftTarget = 400 / 2;
        this.bottomY = 0;
        this.topX = 0;
        this.topTarget = 400 / 2;
        this.rowY = 200 / 2;
        this.rightX = 0;
        this.rightTarget = 400 / 2;
        this.rightY = 200;

        // Nothing in this class sets the arrival flags, step counters, rightTrailSet or
        // trailFinished back, and setupScene does not reset them.
        this.leftArrived = false;
        this.topArrived = false;
        this.rightArrived = false;

        this.stepIndex = 0;
        this.stepCounter = 0;

        this.offsetY = 0;


		this.activity = activity;
	}

    /**
     * Clears the pending code first, so the next frame does not start another game, then hides
     * every panel before the game starts.
     */
    public void startNewGame() {
        ((MainActivity) this.activity).pendingDirection = 0;
        ((MainActivity) this.activity).hideAll();
        ((MainActivity) this.activity).game.startNewGame();
    }

    /**
     * MainActivity.nextLevel runs before game.startNewGame, so any level state it changes is in
     * place when the new game begins.
     */
    public void nextLevel() {
        ((MainActivity) this.activity).pendingDirection = 0;
        ((MainActivity) this.activity).nextLevel();
        ((MainActivity) this.activity).hideAll();
        ((MainActivity) this.activity).game.startNewGame();
    }

    /**
     * Unlike startNewGame, this leaves the panels as they are and hands over to game.resumeGame.
     */
    public void loadGame() {
        // Prints to standard output, which Android routes to the system log.
        System.out.println("LOAD");
        ((MainActivity) this.activity).pendingDirection = 0;
        ((MainActivity) this.activity).game.resumeGame();
    }

    /**
     * The undo check in updateFrame reads pendingAction, so clearing pendingDirection here would
     * not stop the same undo from repeating on the next frame.
     */
    public void undo() {
        ((MainActivity) this.activity).pendingAction = 0;
        ((MainActivity) this.activity).game.undo();
    }

    /**
     * Reached from rankingButton's code in updateFrame.
     */
    public void startTutorial() {
        ((MainActivity) this.activity).pendingDirection = 0;
        ((MainActivity) this.activity).hideAll();
        ((MainActivity) this.activity).game.startTutorial();
    }

	/**
	 * showStartPanel, closeGameOver and closeInstructions run the same three steps and also end on
	 * mainView.
	 */
	public void showMainMenu() {
		((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).hideAll();
		((MainActivity)this.activity).mainView.setVisibility(View.VISIBLE);
	}

	public void showStartPanel() {
		((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).hideAll();
		((MainActivity)this.activity).mainView.setVisibility(View.VISIBLE);
	}

	/**
	 * Panel handlers follow one order: clear the code, hide every panel through hideAll, then make
	 * one panel visible. Reversing the last two steps would hide the panel that was just shown.
	 */
	public void showOptions() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).hideAll();
		((MainActivity)this.activity).optionsView.setVisibility(View.VISIBLE);
	}

	public void showLevelSelector() {
		((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).hideAll();
		((MainActivity)this.activity).levelSelectorView.setVisibility(View.VISIBLE);
	}

	public void closeGameOver() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).hideAll();
		((MainActivity)this.activity).mainView.setVisibility(View.VISIBLE);
	}

	public void showInstructions() {
		((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).hideAll();
		((MainActivity)this.activity).instructionsView.setVisibility(View.VISIBLE);
	}

	public void closeInstructions() {
		((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).hideAll();
		((MainActivity)this.activity).mainView.setVisibility(View.VISIBLE);
	}

	/**
	 * Only clears the code before delegating; no panel is hidden.
	 */
	public void share() {
		((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).shareOrRate();
	}

	/**
	 * Toggles colorA as the current tile colour, styling keyUpButton when it is chosen.
	 */
	public void highlightButtonA() {
		((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).applyButtonBackgrounds();

		// When colorA is already current, it is deselected to 0. For example, with currentColor
		// equal to colorA, one press sets 0 and a second press sets colorA again.
		if (((MainActivity) this.activity).game.tileCodes.currentColor != ((MainActivity) this.activity).game.tileCodes.colorA) {
			((MainActivity) this.activity).game.tileCodes.currentColor = ((MainActivity) this.activity).game.tileCodes.colorA;

			// setBackground exists only from API level 16, so older devices take the
			// setBackgroundDrawable path with the same drawable.
			if (Build.VERSION.SDK_INT < 16) {
				((MainActivity) this.activity).keyUpButton.setBackgroundDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.gombok_muveleti, null));
			} else {
				((MainActivity) this.activity).keyUpButton.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.gombok_muveleti, null));
			}

            ((MainActivity) this.activity).keyUpButton.setTextColor(ContextCompat.getColor(this.activity, R.color.muveletitextszin));
		} else {
			((MainActivity) this.activity).game.tileCodes.currentColor = 0;
		}
	}

	/**
	 * Same toggle as highlightButtonA, using colorD and keyDownButton.
	 */
	public void highlightButtonD() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).applyButtonBackgrounds();

		if (((MainActivity) this.activity).game.tileCodes.currentColor != ((MainActivity) this.activity).game.tileCodes.colorD) {
			((MainActivity) this.activity).game.tileCodes.currentColor = ((MainActivity) this.activity).game.tileCodes.colorD;
			if (Build.VERSION.SDK_INT < 16) {
				((MainActivity) this.activity).keyDownButton.setBackgroundDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.gombok_muveleti, null));
			} else {
				((MainActivity) this.activity).keyDownButton.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.gombok_muveleti, null));
			}

            ((MainActivity) this.activity).keyDownButton.setTextColor(ContextCompat.getColor(this.activity, R.color.muveletitextszin));
		} else {
			((MainActivity) this.activity).game.tileCodes.currentColor = 0;
		}
	}
	
	/**
	 * Same toggle using colorB, but it styles keyLeftButton; updateFrame reaches it from
	 * keyLeftButton's action code.
	 */
	public void highlightButtonB() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).applyButtonBackgrounds();

		if (((MainActivity) this.activity).game.tileCodes.currentColor != ((MainActivity) this.activity).game.tileCodes.colorB) {
			((MainActivity) this.activity).game.tileCodes.currentColor = ((MainActivity) this.activity).game.tileCodes.colorB;
			if (Build.VERSION.SDK_INT < 16) {
				((MainActivity) this.activity).keyLeftButton.setBackgroundDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.gombok_muveleti, null));
			} else {
				((MainActivity) this.activity).keyLeftButton.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.gombok_muveleti, null));
			}

            ((MainActivity) this.activity).keyLeftButton.setTextColor(ContextCompat.getColor(this.activity, R.color.muveletitextszin));
		} else {
			((MainActivity) this.activity).game.tileCodes.currentColor = 0;
		}
	}
	
	/**
	 * Same toggle using colorC, styling keyRightButton; updateFrame reaches it from
	 * keyRightButton's action code.
	 */
	public void highlightButtonC() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).applyButtonBackgrounds();

		if (((MainActivity) this.activity).game.tileCodes.currentColor != ((MainActivity) this.activity).game.tileCodes.colorC) {
			((MainActivity) this.activity).game.tileCodes.currentColor = ((MainActivity) this.activity).game.tileCodes.colorC;
			if (Build.VERSION.SDK_INT < 16) {
				((MainActivity) this.activity).keyRightButton.setBackgroundDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.gombok_muveleti, null));
			} else {
				((MainActivity) this.activity).keyRightButton.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.gombok_muveleti, null));
			}

            ((MainActivity) this.activity).keyRightButton.setTextColor(ContextCompat.getColor(this.activity, R.color.muveletitextszin));
		} else {
			((MainActivity) this.activity).game.tileCodes.currentColor = 0;
		}
	}
	
	/**
	 * Same toggle using colorE and dynamiteKeyButton.
	 */
	public void highlightButtonE() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).applyButtonBackgrounds();

		if (((MainActivity) this.activity).game.tileCodes.currentColor != ((MainActivity) this.activity).game.tileCodes.colorE) {
			((MainActivity) this.activity).game.tileCodes.currentColor = ((MainActivity) this.activity).game.tileCodes.colorE;
			if (Build.VERSION.SDK_INT < 16) {
				((MainActivity) this.activity).dynamiteKeyButton.setBackgroundDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.gombok_muveleti, null));
			} else {
				((MainActivity) this.activity).dynamiteKeyButton.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.gombok_muveleti, null));
			}

            ((MainActivity) this.activity).dynamiteKeyButton.setTextColor(ContextCompat.getColor(this.activity, R.color.muveletitextszin));
		} else {
			((MainActivity) this.activity).game.tileCodes.currentColor = 0;
		}
	}
	
	/**
	 * Same toggle using colorF and undoKeyButton.
	 */
	public void highlightButtonF() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).applyButtonBackgrounds();

		if (((MainActivity) this.activity).game.tileCodes.currentColor != ((MainActivity) this.activity).game.tileCodes.colorF) {
			((MainActivity) this.activity).game.tileCodes.currentColor = ((MainActivity) this.activity).game.tileCodes.colorF;
			if (Build.VERSION.SDK_INT < 16) {
				((MainActivity) this.activity).undoKeyButton.setBackgroundDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.gombok_muveleti, null));
			} else {
				((MainActivity) this.activity).undoKeyButton.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.gombok_muveleti, null));
			}

            ((MainActivity) this.activity).undoKeyButton.setTextColor(ContextCompat.getColor(this.activity, R.color.muveletitextszin));
		} else {
			((MainActivity) this.activity).game.tileCodes.currentColor = 0;
		}
	}

	/**
	 * Turns sound on, recolours the action buttons, then returns to play through resetLevel.
	 */
	public void enableOption() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).soundEnabled = true;
		((MainActivity) this.activity).updateActionButtonColors();
		((MainActivity) this.activity).game.resetLevel();
	}
	
	/**
	 * Mirror of enableOption with soundEnabled false; it also recolours the action buttons and
	 * ends in game.resetLevel.
	 */
	public void disableOption() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).soundEnabled = false;
		((MainActivity) this.activity).updateActionButtonColors();
		((MainActivity) this.activity).game.resetLevel();
	}

	/**
	 * The help buttons lead here, and the work is done by the activity's toggleSaveButtons.
	 */
	public void showHelp() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).toggleSaveButtons();
	}
	
	/**
	 * updateFrame calls this only inside its running branch, so from the frame loop a dynamite
	 * press acts only during play.
	 */
	public void placeDynamite() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).game.placeDynamite();
	}

	/**
	 * Checked outside the running branch in updateFrame, so the layout can be switched from menus
	 * as well as during play.
	 */
	public void toggleControlLayout() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).toggleControlLayout();
	}
	
	/**
	 * Saves the game under game.saveFileName.
	 */
	public void saveGame() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).game.saveGame(((MainActivity) this.activity).game.saveFileName);
	}
	
	/**
	 * Switches to on-screen controls, then returns to play through resetLevel.
	 */
	public void useTouchscreenControls() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).useTouchscreenControls();
		((MainActivity) this.activity).game.resetLevel();
	}
	
	/**
	 * Switches to keyboard controls, then returns to play through resetLevel.
	 */
	public void useKeyboardControls() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).useKeyboardControls();
		((MainActivity) this.activity).game.resetLevel();
	}
	
	/**
	 * Reached from quitButton's directionCode while the game runs.
	 */
	public void quitGame() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).quitApp();
	}
	
	/**
	 * Reached from the stop-game buttons during play. If game.won is already set it returns to
	 * mainView; otherwise it shows gameFinishedView.
	 */
	public void showPauseScreen() {
        ((MainActivity) this.activity).pendingDirection = 0;
		 ((MainActivity) this.activity).hideAll();
		 if (((MainActivity) this.activity).game.won == true) {
			 ((MainActivity)this.activity).mainView.setVisibility(View.VISIBLE);
		 } else {
			 ((MainActivity)this.activity).gameFinishedView.setVisibility(View.VISIBLE);
		 }
		
	}
	
	/**
	 * Returns to play by hiding all panels and resetting the level, without starting a new game.
	 */
	public void resumeGame() {
        ((MainActivity) this.activity).pendingDirection = 0;
		((MainActivity) this.activity).hideAll();
		((MainActivity) this.activity).game.resetLevel();
	}

	/**
	 * First half of a two-step screen change. It acts only when hideRequested is set: it clears
	 * that flag, sets resumeRequested and shows gameOverView with its button hidden. Without a
	 * request it does nothing, and the delayed resumeAfterTransition then acts only if
	 * resumeRequested was already set.
	 */
	public void finishTransition() {
		if (this.hideRequested) {
            this.hideRequested = false;
            this.resumeRequested = true;
			((MainActivity) this.activity).hideAll();
			((MainActivity) this.activity).gameOverButton.setVisibility(View.INVISIBLE);
			((MainActivity) this.activity).gameOverView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Second half, run by the Runnable that onDraw posts. The flag is cleared before
	 * showGameEndScreen, so a second posted call does not show the screen again.
	 */
	public void resumeAfterTransition() {
		if (this.resumeRequested) {
            this.resumeRequested = false;
			((MainActivity) this.activity).showGameEndScreen();
		}
	}
	
	/**
	 * Each frame stamps pendingTime in whole seconds, then draws the off-screen buffer scaled by
	 * fitScale. The buffer is created only in setupScene, so setupScene must run before the first
	 * draw.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        ((MainActivity) this.activity).game.pendingTime = System.currentTimeMillis() / 1000;
        // save and restore bracket the scale so that fitScale does not stay on the system canvas
        // after this frame. For example, with fitScale 2 a 320 by 480 buffer covers 640 by 960
        // screen pixels.
        canvas.save();
        canvas.translate(0.0f, 0.0f);
        canvas.scale(((MainActivity) this.activity).fitScale, ((MainActivity) this.activity).fitScale);
						
        // Until sceneReady is set, the frame only redraws whatever the buffer already holds.
        if (((MainActivity) this.activity).sceneReady) {
			// A restart is handled on one frame only. won is cleared and lost set,
			// then the buffer is blanked and the gameOverView is shown through finishTransition.
			if (((MainActivity) this.activity).game.won) {
				this.buffer.eraseColor(Color.parseColor("#000000"));
				((MainActivity) this.activity).game.won = false;
				((MainActivity) this.activity).game.lost = true;
				this.finishTransition();

                // Posted on the main looper, so the Runnable runs on the UI thread about 2000 ms
                // later, whatever frames are drawn in between.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
                        CanvasView.this.resumeAfterTransition();
					}
				}, 2000);
			} else {
                // Runs both game updates and button dispatch for this frame.
                this.updateFrame();
            }
		}

        // Drawn at the origin in buffer pixels; the scale set above maps it to screen pixels.
        canvas.drawBitmap(this.buffer, 0.0f, 0.0f, this.paint);
        canvas.restore();
	}

	/**
	 * Called once per onDraw when won is not set. It handles the trail animation, play-frame
	 * input, and then menu buttons.
	 */
	public void updateFrame() {
		if (((MainActivity) this.activity).sceneReady) {
			// While game.paused is set, the intro animation takes the place of game updates, and
			// none of the in-play buttons below are checked.
			if (((MainActivity) this.activity).game.paused) {
                this.animateTrail();
            } else {
				if (((MainActivity) this.activity).game.running) {
                    // Clearing before game.update means the game redraws the whole frame each
                    // time, and any area it does not draw stays black.
                    this.buffer.eraseColor(Color.parseColor("#000000"));
					((MainActivity) this.activity).game.update();
					((MainActivity) this.activity).calendar = Calendar.getInstance();
					// Only movement waits for moveAnimFrames to reach zero. The button checks below
					// run on every frame while running. When no arrow code matches,
					// game.pendingDirection drops back to 0.
					if (((MainActivity) this.activity).game.moveAnimFrames <= 0) {
						// Each direction has a right-hand and a left-hand arrow button, and either
						// one's directionCode selects it. Nothing here clears pendingDirection, so
						// a held code moves again on each frame where moveAnimFrames is at or
						// below zero.
						if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).rightRightArrowButton.directionCode || ((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).leftRightArrowButton.directionCode) {
                            this.setDirectionRight();
                        } else {
							if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).rightLeftArrowButton.directionCode || ((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).leftLeftArrowButton.directionCode) {
                                this.setDirectionLeft();
                            } else {
								if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).rightUpArrowButton.directionCode || ((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).leftUpArrowButton.directionCode) {
                                    this.setDirectionUp();
								} else if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).rightDownArrowButton.directionCode || ((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).leftDownArrowButton.directionCode) {
                                    this.setDirectionDown();
                                } else {
									((MainActivity) this.activity).game.pendingDirection = 0;
								}
							}
						}
					}

                    // The in-play buttons from here to the stop-game check are read only while the
                    // game runs. Each handler zeroes pendingDirection, so later checks in this
                    // pass compare against 0.
                    if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).quitButton.directionCode) {
                        this.quitGame();
                    }

                    // Save compares the save buttons' actionCode, while the other in-play buttons
                    // compare directionCode.
                    if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).saveLeftButton.actionCode || ((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).saveRightButton.actionCode) {
                        this.saveGame();
                    }

                    if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).rightHelpButton.directionCode || ((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).leftHelpButton.directionCode) {
                        this.showHelp();
                    }

                    if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).rightDynamiteButton.directionCode || ((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).leftDynamiteButton.directionCode) {
                        this.placeDynamite();
                    }

                    if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).rightStopGameButton.directionCode || ((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).leftStopGameButton.directionCode) {
                        this.showPauseScreen();
                    }
                } else {
                    // When the game is neither paused nor running, the frame is left black and
                    // only the menu checks below react.
                    this.buffer.eraseColor(Color.parseColor("#000000"));
				}			
				
			}
		}		
		
				
		
		
		// These checks run every frame, even when sceneReady is false or a trail is animating, so menu
		// buttons stay live outside play.
		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).loadButton.actionCode) {
            // Unlike startNewGame, no panel is hidden on the way into the loaded game.
            this.loadGame();
        }

        if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).selectedLevelButton.actionCode) {
            this.showLevelSelector();
        }

        if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).playButton.actionCode || ((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).restartButton.actionCode) {
            this.startNewGame();
        }

        // rankingButton's code starts the tutorial.
        if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).rankingButton.actionCode) {
            this.startTutorial();
        }

		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).mainButton.actionCode) {
            this.showMainMenu();
        }

        if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).resumeButton.actionCode) {
            this.resumeGame();
        }


		// Advances a level, then starts a new game on it.
		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).playNextLevelButton.actionCode) {
            this.nextLevel();
        }

		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).gameOverButton.actionCode) {
            this.closeGameOver();
        }


		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).instructionsButton.actionCode) {
            this.showInstructions();
        }

		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).instructionsBackButton.actionCode) {
            this.closeInstructions();
        }

		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).shareButton.actionCode) {
            this.share();
        }

		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).optionsButton.actionCode) {
            this.showOptions();
        }

		// levelSelectButton's code switches to keyboard controls, and keyboardButton's code
		// switches to touchscreen controls.
		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).levelSelectButton.actionCode) {
            this.useKeyboardControls();
        }


		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).keyboardButton.actionCode) {
            this.useTouchscreenControls();
        }

		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).disableButton.actionCode) {
            this.disableOption();
        }

		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).enableButton.actionCode) {
            this.enableOption();
        }

		// The key buttons map as follows: keyUpButton to A, keyLeftButton to B, keyDownButton to
		// D, keyRightButton to C, dynamiteKeyButton to E and undoKeyButton to F.
		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).keyUpButton.actionCode) {
            this.highlightButtonA();
        }

		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).keyLeftButton.actionCode) {
            this.highlightButtonB();
        }

		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).keyDownButton.actionCode) {
            this.highlightButtonD();
        }

		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).keyRightButton.actionCode) {
            this.highlightButtonC();
        }

		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).dynamiteKeyButton.actionCode) {
            this.highlightButtonE();
        }

		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).undoKeyButton.actionCode) {
            this.highlightButtonF();
        }
		
		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).startButton.actionCode) {
            this.showStartPanel();
        }

		// Uses the layout buttons' directionCode, not actionCode.
		if (((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).rightKeyLayoutButton.directionCode || ((MainActivity) this.activity).pendingDirection == ((MainActivity) this.activity).leftKeyLayoutButton.directionCode) {
            this.toggleControlLayout();
        }

		// This check reads pendingAction, not pendingDirection. undo clears pendingAction in
		// turn.
		if (((MainActivity) this.activity).pendingAction == ((MainActivity) this.activity).undoLeftButton.directionCode || ((MainActivity) this.activity).pendingAction == ((MainActivity) this.activity).undoRightButton.directionCode) {
            this.undo();
        }
	}

	public void setupScene() {
        // ARGB_8888 uses four bytes per pixel, so a 320 by 480 board takes 614,400 bytes.
        this.buffer = Bitmap.createBitmap(((MainActivity) this.activity).boardWidthPx, ((MainActivity) this.activity).boardHeightPx, Bitmap.Config.ARGB_8888);
        this.paint.setFilterBitmap(true);
        // Anything drawn through this.canvas lands in the buffer that onDraw shows.
        this.canvas = new Canvas(this.buffer);
		//starting position outside of the view
        this.leftX = ((MainActivity) this.activity).game.logoTheSprite.getBitmap().getWidth() * -1;
        this.topX = ((MainActivity) this.activity).game.logoPearlSprite.getBitmap().getWidth() * -1;
        this.rightX = ((MainActivity) this.activity).game.logoHunterSprite.getBitmap().getWidth() * -1;
		//final position
        this.leftTarget = (((MainActivity) this.activity).boardWidthPx - ((MainActivity) this.activity).game.logoTheSprite.getBitmap().getWidth()) / 2 + ((MainActivity) this.activity).game.animOffsetX;
        this.topTarget = (((MainActivity) this.activity).boardWidthPx - ((MainActivity) this.activity).game.logoPearlSprite.getBitmap().getWidth()) / 2 + ((MainActivity) this.activity).game.animOffsetX; 
        this.rightTarget = (((MainActivity) this.activity).boardWidthPx - ((MainActivity) this.activity).game.logoHunterSprite.getBitmap().getWidth()) / 2 + ((MainActivity) this.activity).game.animOffsetX;
        // Half the height difference between the first logo and the player sprite centres the
        // walker on each row: 48 and 32 give (48 - 32) >> 1 = 8. The shift rounds down, so a
        // difference of -5 gives -3.
        this.offsetY = (((MainActivity) this.activity).game.logoTheSprite.getBitmap().getHeight() - ((MainActivity) this.activity).game.playerLeftSprite.getBitmap().getHeight()) >> 1;
		//vertical positions of the three rows
        this.bottomY = 4;
        this.rowY = 8 + ((MainActivity) this.activity).game.logoTheSprite.getBitmap().getHeight();
        this.rightY = 12 + (2 * ((MainActivity) this.activity).game.logoTheSprite.getBitmap().getHeight());

        // The FileStore is created fresh on each call, starting at tileCodes.initialLevel.
        this.levelStore = new FileStore(this.activity);
        this.levelStore.setLevel(((MainActivity) this.activity).game.tileCodes.initialLevel);
        // Runs last, sizing the view to the scaled dimensions once the buffer and intro positions
        // exist.
        this.updateLayout();
	}

	/**
	 * Sizes the view to the activity's scaledWidth by scaledHeight, while onDraw scales the
	 * board-sized buffer by fitScale.
	 */
	public void updateLayout() {
        this.layoutParams.width = ((MainActivity) this.activity).scaledWidth;
        this.layoutParams.height = ((MainActivity) this.activity).scaledHeight;
        // Centres the view in its parent at the scaled size.
        this.layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // setLayoutParams asks the parent to lay the view out again with the new size.
        this.setLayoutParams(this.layoutParams);

	}

	
	/**
	 * Each setDirection method writes the game's own direction code from tileCodes to
	 * game.pendingDirection, not to the activity's field that holds the raw button code.
	 */
	public void setDirectionLeft() {
		((MainActivity) this.activity).game.pendingDirection = ((MainActivity) this.activity).game.tileCodes.dirLeft;

	}
	
	public void setDirectionDown() {
		((MainActivity) this.activity).game.pendingDirection = ((MainActivity) this.activity).game.tileCodes.dirDown;
		
	}
	
	public void setDirectionRight() {
		((MainActivity) this.activity).game.pendingDirection = ((MainActivity) this.activity).game.tileCodes.dirRight;		
		
	}
	
	public void setDirectionUp() {
		((MainActivity) this.activity).game.pendingDirection = ((MainActivity) this.activity).game.tileCodes.dirUp;
	}
	
	/**
	 * Draws one frame of the intro: the floor grid, then three logo rows that slide in from the
	 * left, each pushed by a player sprite. Once a row arrives, its player walks back off to the
	 * left. All three rows advance on every call, and when the row at rightY is done the main menu
	 * and privacy form are shown.
	 */
	public void animateTrail() {
        // Erased and regridded every frame, so each logo and walker is drawn fresh at its new X.
        this.buffer.eraseColor(Color.parseColor("#000000"));
        this.drawGrid();

		
		// With trailFinished set, none of the rows are drawn, leaving only the grid.
		if (!this.trailFinished) {
			
			// stepIndex advances once every three frames (stepCounter goes 0, 1, 2, then resets).
			// It wraps to 0 on the frame after it passes playerPushRightSprite.frameCount.
			if (this.stepIndex > ((MainActivity) this.activity).game.playerPushRightSprite.frameCount) {	
				this.stepIndex = 0;
			} else {
                if (this.stepCounter > 1) {
                    this.stepCounter = 0;
                    this.stepIndex++;
                } else {
                    this.stepCounter++;
			    }    //animation frame delay
            }
			
			// Phase one steps right by 4 * scaleFactor, truncated to int. Truncation goes toward
			// zero, so with scaleFactor 1.2 a step from -200 lands on -195 (5 pixels) while a step
			// from 10 lands on 14 (4 pixels).
			if (this.leftTarget > this.leftX && !this.leftArrived) {
				this.leftX = (int) (this.leftX + 4 * ((MainActivity) this.activity).scaleFactor);
                // The clamp stops the logo at its target. For example, with a 6-pixel step from
                // -200 to 60, the 44th frame reaches 64 and is set back to 60.
                if (this.leftTarget <= this.leftX) {
                    this.leftX = this.leftTarget;
                    this.leftArrived = true;
				}
                ((MainActivity) this.activity).game.logoTheSprite.draw(this.canvas, this.leftX, this.bottomY);
                ((MainActivity) this.activity).game.playerPushRightSprite.drawFrame(((MainActivity) this.activity).gameView.canvas, this.leftX - ((MainActivity) this.activity).game.playerPushRightSprite.getBitmap().getHeight(), this.bottomY + this.offsetY, this.stepIndex);

            } else if (this.leftX > -32 && this.leftArrived) {
                ((MainActivity) this.activity).game.logoTheSprite.draw(this.canvas, this.leftTarget, this.bottomY);
                // Phase two keeps the logo at leftTarget while leftX walks back by the same step
                // with the left-facing sprite, until leftX is no longer above -32. The row then
                // falls to the last branch and draws only its logo.
                this.leftX = (int) (this.leftX - 4 * ((MainActivity) this.activity).scaleFactor);
                ((MainActivity) this.activity).game.playerLeftSprite.drawFrame(((MainActivity) this.activity).gameView.canvas, this.leftX - ((MainActivity) this.activity).game.playerPushRightSprite.getBitmap().getHeight(), this.bottomY + this.offsetY, this.stepIndex);
			} else {
                ((MainActivity) this.activity).game.logoTheSprite.draw(this.canvas, this.leftTarget, this.bottomY);
            }
			
			
			// Same three phases for the row at rowY, driven by topX, topTarget and topArrived.
			if (this.topTarget > this.topX && !this.topArrived) {
				this.topX = (int) (this.topX + 4 * ((MainActivity) this.activity).scaleFactor);
                if (this.topTarget <= this.topX) {
                    this.topX = this.topTarget;
                    this.topArrived = true;
				}
                ((MainActivity) this.activity).game.logoPearlSprite.draw(this.canvas, this.topX, this.rowY);
                ((MainActivity) this.activity).game.playerPushRightSprite.drawFrame(((MainActivity) this.activity).gameView.canvas, this.topX - ((MainActivity) this.activity).game.playerPushRightSprite.getBitmap().getHeight(), this.rowY + this.offsetY, this.stepIndex);

            } else if (this.topX > -32 && this.topArrived) {
                this.topX = (int) (this.topX - 4 * ((MainActivity) this.activity).scaleFactor);
                ((MainActivity) this.activity).game.logoPearlSprite.draw(this.canvas, this.topTarget, this.rowY);
                ((MainActivity) this.activity).game.playerLeftSprite.drawFrame(((MainActivity) this.activity).gameView.canvas, this.topX - ((MainActivity) this.activity).game.playerPushRightSprite.getBitmap().getHeight(), this.rowY + this.offsetY, this.stepIndex);
			} else {
                ((MainActivity) this.activity).game.logoPearlSprite.draw(this.canvas, this.topTarget, this.rowY);
            }
			
			
			
			// Same phases for the row at rightY. rightTrailSet records that this row made at least
			// one forward step, which the finish check below requires.
			if (this.rightTarget > this.rightX && !this.rightArrived) {
                this.rightTrailSet = true;
                this.rightX = (int) (this.rightX + 4 * ((MainActivity) this.activity).scaleFactor);
				if (this.rightTarget <= this.rightX) {
                    this.rightX = this.rightTarget;
                    this.rightArrived = true;
				}
                ((MainActivity) this.activity).game.logoHunterSprite.draw(this.canvas, this.rightX, this.rightY);
                ((MainActivity) this.activity).game.playerPushRightSprite.drawFrame(((MainActivity) this.activity).gameView.canvas, this.rightX - ((MainActivity) this.activity).game.playerPushRightSprite.getBitmap().getHeight(), this.rightY + this.offsetY, this.stepIndex);

            } else if (this.rightX > -32 && this.rightArrived) {
                this.rightX = (int) (this.rightX - 4 * ((MainActivity) this.activity).scaleFactor);
                ((MainActivity) this.activity).game.logoHunterSprite.draw(this.canvas, this.rightTarget, this.rightY);
                ((MainActivity) this.activity).game.playerLeftSprite.drawFrame(((MainActivity) this.activity).gameView.canvas, this.rightX - ((MainActivity) this.activity).game.playerPushRightSprite.getBitmap().getHeight(), this.rightY + this.offsetY, this.stepIndex);
			} else {
                ((MainActivity) this.activity).game.logoHunterSprite.draw(this.canvas, this.rightTarget, this.rightY);

                // Only this row's completion is checked, and the flag makes this block run once:
                // it shows mainView and the privacy form, and from the next call on only the grid
                // is drawn.
                if (this.rightTrailSet && !this.trailFinished) {
                    this.trailFinished = true;
                    ((MainActivity) this.activity).hideAll();
                    ((MainActivity)this.activity).mainView.setVisibility(View.VISIBLE);
                    ((MainActivity) this.activity).showPrivacyForm();
                }
            }


			
		}
		
	}

    /**
     * Tiles the floor sprite over gridRows by gridColumns cells of tileSize pixels on gameView's
     * canvas. With tileSize 32, the cell at row 2, column 3 is drawn at (96, 64); zero rows or
     * columns draw nothing.
     */
    public void drawGrid() {
        for (int row = 0; row < ((MainActivity) this.activity).gridRows; ++row) {
            for (int col = 0; col < ((MainActivity) this.activity).gridColumns; ++col) {
                ((MainActivity) this.activity).game.floorSprite.draw(((MainActivity) this.activity).gameView.canvas,
                        col * ((MainActivity) this.activity).tileSize,
                        row * ((MainActivity) this.activity).tileSize
                );
            }
        }
    }
}
