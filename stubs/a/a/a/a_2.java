// Stand-in for the app-rating library's manager, under the shortened names the application calls:
// c = days after install, d = launches, e_3 = days between reminders, b_3 = dialog options,
// a_5 = the application context. It only holds the settings; it shows no dialog.
package a.a.a;

import android.content.Context;

public class a_2 {
    private static a_2 instance;

    public int c;
    public int d;
    public int e_3;
    public final b b_3 = new b();
    public Context a_5;

    public static synchronized a_2 a(Context context) {
        if (instance == null || instance.a_5 != context.getApplicationContext()) {
            instance = new a_2();
            instance.a_5 = context.getApplicationContext();
        }
        return instance;
    }
}
