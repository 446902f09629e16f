/*
 * Loads a drawable once. A strip's frame count is its width divided by its height, and the strip
 * is rescaled so each frame is tileSize square. Drawing copies one frame, unscaled, with its
 * top-left corner at the given canvas point.
 */
package com.fenlavo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;

/**
 * A drawable cut into square frames laid side by side, each scaled to the tile size. A whole
 * sprite (the logos) is one frame at its own size.
 */
public class Sprite {
    Bitmap bitmap;
    public int frameCount = 1;
    // Reused by every draw, which runs for each tile in each frame.
    final Rect source = new Rect(), target = new Rect();

    public Sprite(Context context, int resId, boolean whole) {
        bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (!whole) {
            // Strips require the Context to be MainActivity, for its tileSize.
            int tileSize = ((MainActivity) context).tileSize;
            // A 256 × 64 strip gives 4 frames and stays 256 × 64 at tile size 64. A strip must be
            // at least as wide as it is tall.
            frameCount = bitmap.getWidth() / bitmap.getHeight();
            bitmap = Bitmap.createScaledBitmap(bitmap, frameCount * tileSize, tileSize, true);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void draw(Canvas c, int x, int y) {
        drawFrame(c, x, y, 0);
    }

    /** Frames wrap around frameCount; a negative frame plays the strip with time, 100 ms a frame. */
    public void drawFrame(Canvas c, int x, int y, int frame) {
        if (frame < 0) {
            // At 12345 ms of uptime this is frame 123. With 4 frames, 123 % 4 = 3, so the source
            // starts at 3 × 64 = 192.
            frame = (int) (SystemClock.uptimeMillis() / 100);
        }
        int width = bitmap.getWidth() / frameCount;
        int left = (frame % frameCount) * width;
        source.set(left, 0, left + width, bitmap.getHeight());
        target.set(x, y, x + width, y + bitmap.getHeight());
        c.drawBitmap(bitmap, source, target, null);
    }
}
