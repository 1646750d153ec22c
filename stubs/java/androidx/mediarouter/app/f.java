// Compile-only stand-in: the route dialog DismissClickListener's default kind closes.
package androidx.mediarouter.app;

import android.app.Dialog;
import android.content.Context;

public class f extends Dialog {
    public f(Context context) {
        super(context);
    }
}
