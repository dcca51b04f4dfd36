/*
 * Passes default-preference setup from the platform on to another class, also named
 * PreferenceInitializer, giving it the UI activator's preference store.
 */
package com.nornevo.tracealyzer.ui.preferences;

import com.nornevo.tracealyzer.ui.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * Class used to initialize default preference values.
 */
public final class PreferenceInitializer extends AbstractPreferenceInitializer {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
     * initializeDefaultPreferences()
     */
    public void initializeDefaultPreferences() {
        // The fully qualified name is needed because this class has the same simple name; the
        // store comes from Activator.getCurrent() each time.
        new com.nornevo.tracealyzer.preferences.PreferenceInitializer()
                .initializeDefaultPreferences(Activator.getCurrent().getPreferenceStore());
    } // initializeDefaultPreferences

}
