package com.nornevo.tracealyzer.ui.preferences;

import com.nornevo.tracealyzer.util.StringUtils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Support for optional branding, read from the "branding" resource bundle.
 * 
 * Values missing from the bundle keep their defaults.
 */
public class Branding {
    private static Branding instance;

    private String defaultUrl;
    private String defaultUrlLabel;
    private boolean showDownload = true;
    private String downloadUrl;
    private String downloadUrlLabel;
    private String rtosProblemUrl;
    private String rtosProblemLabel;
    private String nornevoTraceProblemUrl;
    private String nornevoTraceProblemLabel;

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public String getDefaultUrlLabel() {
        return defaultUrlLabel;
    }

    public boolean showDownload() {
        return showDownload;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDownloadUrlLabel() {
        return downloadUrlLabel;
    }

    public String getRtosProblemUrl() {
        return rtosProblemUrl;
    }

    public String getRtosProblemLabel() {
        return rtosProblemLabel;
    }

    public String getNornevoTraceProblemUrl() {
        return nornevoTraceProblemUrl;
    }

    public String getNornevoTraceProblemLabel() {
        return nornevoTraceProblemLabel;
    }

    private Branding() {
    }

    /**
     * Lazily creates and loads the single instance; the lock keeps other callers waiting until
     * load() has finished, so none sees half-loaded values. The bundle is read once only.
     */
    public static synchronized Branding getInstance() {
        if (instance == null) {
            instance = new Branding();
            instance.load();
        }
        return instance;
    }

    /**
     * Safely get a value from a bundle or return a default.
     * 
     * @param bundle       [in] the ResourceBundle
     * @param key          [in] the key
     * @param defaultValue [in] the default value
     * @return the value
     */
    private static String getValueOrDefault(ResourceBundle bundle, String key, String defaultValue) {
        // A null bundle or an empty key falls back to the default, as does a key that is absent.
        if (bundle != null && !StringUtils.isNullOrEmpty(key)) {
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Safely get a value from a bundle or return a default.
     * 
     * @param bundle       [in] the ResourceBundle
     * @param key          [in] the key
     * @param defaultValue [in] the default value
     * @return the value
     */
    private static boolean getValueOrDefault(ResourceBundle bundle, String key, boolean defaultValue) {
        // A null default marks an absent key, so that case can be told apart from a present value.
        String strVal = getValueOrDefault(bundle, key, null);

        if (strVal == null) {
            return defaultValue;
        } else {
            // Only "true" in any letter case gives true. Any other present value, such as "yes",
            // gives false rather than the default.
            return Boolean.parseBoolean(strVal);
        }
    }

    /**
     * Loads the branding
     */
    private void load() {
        try {
            // Throws MissingResourceException when no "branding" bundle exists; the catch keeps
            // every field at its initial value.
            ResourceBundle rb = ResourceBundle.getBundle("branding");
            // Each field passes its own current value as the default, so a missing key leaves it
            // unchanged.
            defaultUrl = getValueOrDefault(rb, "defaultUrl", defaultUrl);
            defaultUrlLabel = getValueOrDefault(rb, "defaultUrlLabel", defaultUrlLabel);
            showDownload = getValueOrDefault(rb, "showDownload", showDownload);
            downloadUrl = getValueOrDefault(rb, "downloadUrl", downloadUrl);
            downloadUrlLabel = getValueOrDefault(rb, "downloadUrlLabel", downloadUrlLabel);
            rtosProblemUrl = getValueOrDefault(rb, "rtosProblemUrl", rtosProblemUrl);
            rtosProblemLabel = getValueOrDefault(rb, "rtosProblemLabel", rtosProblemLabel);
            nornevoTraceProblemUrl = getValueOrDefault(rb, "nornevoTraceProblemUrl", nornevoTraceProblemUrl);
            nornevoTraceProblemLabel = getValueOrDefault(rb, "nornevoTraceProblemLabel", nornevoTraceProblemLabel);
        } catch (MissingResourceException ex) {
            // No branding bundle: keep the defaults
        }
    }
}
