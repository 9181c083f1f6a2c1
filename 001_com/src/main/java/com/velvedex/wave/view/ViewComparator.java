/*
 * Orders fvbuilder View objects alphabetically by view name using String.compareTo. Any pair in
 * which either object is not such a View compares as equal (0).
 */
package com.velvedex.wave.view;

import java.util.Comparator;

public class ViewComparator implements Comparator {

    @Override
    public boolean equals(Object arg0) {
        return false;
    }

    public int compare(Object o1, Object o2) {
        if ((o1 instanceof com.velvedex.wave.fvbuilder.View)&&(o2 instanceof com.velvedex.wave.fvbuilder.View)) {
            com.velvedex.wave.fvbuilder.View v1, v2;
            v1 = (com.velvedex.wave.fvbuilder.View)o1;
            v2 = (com.velvedex.wave.fvbuilder.View)o2;
            
            return v1.getViewName().compareTo(v2.getViewName());
        } else {
            return 0;
        }
    }
}
