/*
 * Stores two bitmaps and draws both into one tileSize square, the under bitmap first so the top
 * one covers it.
 */
package config;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/** A tile drawn over another one, such as a rock or a crack over the floor. */
public class LayeredTile {
    Bitmap top, under;
    int tileSize;
    // Reused by every draw, which runs for each tile in each frame.
    final Rect frame, target = new Rect();

    public LayeredTile(Bitmap top, Bitmap under, int tileSize) {
        this.top = top;
        this.under = under;
        this.tileSize = tileSize;
        // Only the top-left tileSize square of each bitmap is used, so a strip contributes its
        // first frame and both bitmaps must already be at tile size.
        frame = new Rect(0, 0, tileSize, tileSize);
    }

    public void draw(Canvas c, int x, int y) {
        target.set(x, y, x + tileSize, y + tileSize);
        c.drawBitmap(under, frame, target, null);
        c.drawBitmap(top, frame, target, null);
    }
}
