// Stand-in for the support library's drawable helper, which no registry here serves:
// it hands on to the platform's Resources.getDrawable.
package v;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class f_2 {
    public static Drawable a(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}
