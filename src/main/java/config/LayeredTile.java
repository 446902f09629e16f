package config;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/** A tile drawn over another one, such as a rock or a crack over the floor. */
public class LayeredTile {
    Bitmap top, under;
    int tileSize;

    public LayeredTile(Bitmap top, Bitmap under, int tileSize) {
        this.top = top;
        this.under = under;
        this.tileSize = tileSize;
    }

    public void draw(Canvas c, int x, int y) {
        Rect frame = new Rect(0, 0, tileSize, tileSize);
        Rect target = new Rect(x, y, x + tileSize, y + tileSize);
        c.drawBitmap(under, frame, target, null);
        c.drawBitmap(top, frame, target, null);
    }
}
