package com.vivo.pem.core.hide.io;

import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.PackageCallback;
import com.vivo.pem.core.XmlParseListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ItemRegistry {
    public static PackageCallback[] items;
    public static Map<String, XmlParseListener> itemsByTag;

    static {
        items = new PackageCallback[0];
        itemsByTag = new ConcurrentHashMap<>();
    }

    /**
     * Monitors that implement XmlParseListener are kept by tag, PackageCallback monitors in items.
     * Null monitors, null tags and tags already present are ignored, so the first registration for
     * a tag wins.
     */
    public static void register(BaseMonitor monitorItem) {
        if (monitorItem != null && monitorItem.getTag() != null) {
            if (itemsByTag.get(monitorItem.getTag()) == null) {
                if (monitorItem instanceof XmlParseListener) {
                    itemsByTag.put(monitorItem.getTag(), (XmlParseListener) monitorItem);
                }
                if (monitorItem instanceof PackageCallback) {
                    PackageCallback[] grown = java.util.Arrays.copyOf(items, items.length + 1);
                    grown[items.length] = (PackageCallback) monitorItem;
                    items = grown;
                }
            }
        }
    }
}
