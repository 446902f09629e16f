/*
 * Both codes are fixed once, at inflation, to the same view id, so MainActivity's listeners pass
 * that id on as either an action or a direction.
 */
package com.fenlavo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A button whose codes, its view id, say which action or direction it asks for. */
public class GameButton extends Button {
    public int actionCode, directionCode;

    public GameButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        actionCode = getId();
        directionCode = getId();
    }
}
