/*
 * Orders Filter objects by filtername with String.compareTo, which is case-sensitive; a pair where
 * either object is not a Filter compares as equal.
 */
package com.velvedex.wave.fvbuilder;

import java.util.Comparator;

public class FilterComparator implements Comparator {

    public boolean equals(Object object) {
        return false;
    }

    /** This method is used to compare two filters */
    public int compare(Object o1, Object o2) {
        if ((o1 instanceof Filter) && (o2 instanceof Filter)) {
            Filter com1 = (Filter) o1;
            Filter com2 = (Filter) o2;
            return com1.getFiltername().compareTo(com2.getFiltername());
        }
        return 0;
    }
}
