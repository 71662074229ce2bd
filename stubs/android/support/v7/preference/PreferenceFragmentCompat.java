// Stand-in for the support library's PreferenceFragmentCompat; a() is its preference set-up hook
// under the shortened name that the app overrides.
package android.support.v7.preference;

import android.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {
    public abstract void a();
}
