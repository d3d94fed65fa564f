package android.support.v7.app.ui.msg;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages to the user; init(Context) must be called first.
 */
public class FloatMsgHelper {

    private static Context context;

    public static void init(Context mcontext) {
        context = mcontext.getApplicationContext();
    }

    // duration in milliseconds: over 2000 shows a long Toast
    public static void setFloatMsg(String msg, int duration) {
        Toast.makeText(context, msg, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
