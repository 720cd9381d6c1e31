/*
 * Abstract base for config sources: loadConfigs returns items keyed by string for a given key, and
 * ConfigItem holds one entry's shared fields, with matching and text methods left to subclasses.
 */
package com.vivo.pem.core.category;

import java.util.Map;

/**
 * config provider base
 */
public abstract class ConfigProvider {
    public abstract Map<String, ConfigItem> loadConfigs(String key);

    public static abstract class ConfigItem {
        public final String name;
        public String description = null;
        /**
         * -1 for level and order, and null for the other fields, are the defaults until a subclass
         * or caller sets them.
         */
        public int level = -1;
        public String source = null;
        public int[] ids = null;
        public String[] tags = null;
        public int order = -1;

        public ConfigItem(String name) {
            // A null name becomes "unknow", so name is never null.
            this.name = name != null ? name : "unknow";
        }

        public abstract boolean matches(ConfigItem item);

        public abstract boolean matchesLevel(int level);

        @Override
        public abstract String toString();
    }

}
