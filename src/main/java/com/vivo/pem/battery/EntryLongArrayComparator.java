package com.vivo.pem.battery;

import java.util.Comparator;
import java.util.Map;

/**
 * Raw Comparator for map entries whose values are long[]. Each array needs at least four elements,
 * or an ArrayIndexOutOfBoundsException is thrown.
 */
final class EntryLongArrayComparator implements Comparator {
    final BatteryUsageCollector owner;

    EntryLongArrayComparator(BatteryUsageCollector collector) {
        this.owner = collector;
    }

    // Orders map entries by the sum of the first four values of their long[] value, largest first
    @Override
    public final int compare(Object first, Object second) {
        Map.Entry entry = (Map.Entry) first;
        Map.Entry entry1 = (Map.Entry) second;
        long[] value = (long[]) entry.getValue();
        long[] value1 = (long[]) entry1.getValue();
        // Elements past index 3 are ignored. {1,2,3,4} (sum 10) sorts before {5,0,0,0} (sum 5).
        long total = value[0] + value[1] + value[2] + value[3];
        long total1 = value1[0] + value1[1] + value1[2] + value1[3];
        if (total == total1) {
            return 0;
        }
        if (total1 - total > 0L) {
            return 1;
        }
        return -1;
    }
}
