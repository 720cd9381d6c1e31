/*
 * Comparator over Map.Entry objects whose values are Long, ordering entries so the largest value
 * comes first; the owner reference is stored but compare never reads it.
 */
package com.vivo.pem.battery;

import java.util.Comparator;
import java.util.Map;

final class EntryLongComparator implements Comparator {
    final BatteryUsageCollector owner;

    EntryLongComparator(BatteryUsageCollector collector) {
        this.owner = collector;
    }

    // Orders map entries by their Long value, largest first
    @Override
    public final int compare(Object first, Object second) {
        Map.Entry entry = (Map.Entry) first;
        Map.Entry entry1 = (Map.Entry) second;
        // Unboxing throws NullPointerException for a null value, and the cast throws
        // ClassCastException for a non-Long value.
        long value = (Long) entry.getValue();
        long value1 = (Long) entry1.getValue();
        if (value == value1) {
            return 0;
        }
        // A positive result puts the first entry after the second, so values 5 and 9 give 1 and
        // the 9 entry sorts ahead.
        if (value1 - value > 0L) {
            return 1;
        }
        return -1;
    }
}
