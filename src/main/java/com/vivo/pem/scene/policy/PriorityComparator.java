/*
 * Orders CaseState entries by priority, highest first, reading only their priority fields.
 */
package com.vivo.pem.scene.policy;

import java.util.Comparator;

class PriorityComparator implements Comparator<NormalPriorityPolicy.CaseState>
{
    final NormalPriorityPolicy policy;

    PriorityComparator(NormalPriorityPolicy p) {
        policy = p;
    }

    @Override
    public int compare(NormalPriorityPolicy.CaseState one,
                       NormalPriorityPolicy.CaseState two)
    {
        // The arguments are swapped to sort descending: priorities 5 and 2 give Integer.compare(2,
        // 5), which is negative, so 5 sorts first; equal priorities give 0.
        return Integer.compare(two.priority, one.priority);
    }
}
