package com.melvatro.util;

import java.util.Properties;

/**
 * Page settings of a document.
 */
public class Settings {

    /** One set of settings values; they count only when there are any. */
    public static class SettingsValues {
        public Properties values;

        public SettingsValues(Properties values) {
            this.values = values;
        }

        public boolean isEnabled() {
            // Both a null and an empty Properties count as disabled.
            return values != null && !values.isEmpty();
        }
    }
}
