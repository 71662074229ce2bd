// Stand-in for the support library's MenuItemCompat, under the shortened names the app calls:
// b(item) expands the item's action view (the refresh spinner), a(item) collapses it again.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
