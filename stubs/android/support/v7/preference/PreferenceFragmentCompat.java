// Stand-in for the support library's PreferenceFragmentCompat: its preference set-up hook, which
// the app overrides.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Extends the framework Fragment, unlike the support class.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
