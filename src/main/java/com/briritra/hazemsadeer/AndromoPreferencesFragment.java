package com.briritra.hazemsadeer;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Empty override: nothing runs here, not even the superclass version.
	 */
	@Override
	public final void a() {
	}
}
