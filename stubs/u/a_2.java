// Stand-in for the support library's colour helper, which no registry here serves:
// it hands on to the platform's Context.getColor.
package u;

import android.content.Context;

public class a_2 {
    public static int c(Context context, int id) {
        return context.getColor(id);
    }
}
