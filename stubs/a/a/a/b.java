// Stand-in for the app-rating library's dialog options: g_3 is the message text's resource id.
package a.a.a;

public class b {
    public int g_3;
}
