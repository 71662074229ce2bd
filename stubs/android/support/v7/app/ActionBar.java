// Stand-in for the support library's ActionBar, with the shortened member names that the app
// calls: a(CharSequence) sets the title; a(boolean) shows the home button as up, b(boolean)
// enables the home button, c(boolean) shows a custom view; a() and b() have no arguments left to act on.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    public ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a() {
    }

    public void b() {
    }

    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void b(boolean homeButtonEnabled) {
        bar.setHomeButtonEnabled(homeButtonEnabled);
    }

    public void c(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
