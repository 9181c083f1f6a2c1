package com.velvedex.ncw.tooleditor.admin;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.utility.NameValueStringPair;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the tool editor and the tool WAAPI: the access groups and classes of a
 * structural tool Nova, and the class lists of the editor page.
 */
public class ToolUtilities {
    private static ToolUtilities _instance;

    private ToolUtilities() {
    }

    /**
     * Created once, on first use; synchronized so concurrent first calls share one instance.
     */
    public static synchronized ToolUtilities getInstance() {
        if (_instance == null) {
            _instance = new ToolUtilities();
        }
        return _instance;
    }

    /**
     * Splits every known class (name/value pairs, value = class number) into the available and
     * the selected list by the selected class numbers; both lists are sorted by name.
     */
    public void populateClassLists(Collection selIds, List avail, List sel, Locale locale) {
        Iterator it = ToolEditorDataManager.getInstance().getAllClasses().iterator();
        while (it.hasNext()) {
            NameValueStringPair pair = (NameValueStringPair) it.next();
            // Membership is by equals on the pair's value, so selIds must hold the class numbers
            // as the same type. Null selects nothing. Pairs are appended; the lists are not
            // cleared first.
            if (selIds != null && selIds.contains(pair.getValue())) {
                sel.add(pair);
            } else {
                avail.add(pair);
            }
        }
        // Sorts the whole lists, including entries the caller already put there. A null locale
        // falls back to the JVM default.
        final Collator collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
        Comparator byName = new Comparator() {
            public int compare(Object a, Object b) {
                return collator.compare(((NameValueStringPair) a).getName(), ((NameValueStringPair) b).getName());
            }
        };
        Collections.sort(avail, byName);
        Collections.sort(sel, byName);
    }

    /**
     * @return the groups of access/security/criterion(name=Group), empty when there are none
     */
    public Collection getGroups(Nova tool) {
        return getCriterionValues(tool, "security", "Group");
    }

    /**
     * @return the classes of access/osfield/criterion(name=Class), empty when there are none
     */
    public Collection getClasses(Nova tool) {
        return getCriterionValues(tool, "osfield", "Class");
    }

    /**
     * Walks every access child, not just the first, so values from several access nodes are
     * merged. Duplicates stay, and value children without a value property are skipped. Returns a
     * new list the caller may change.
     */
    private Collection getCriterionValues(Nova tool, String criteriaType, String criterionName) {
        Collection values = new ArrayList();
        for (int i = 0; i < tool.getNovaCount(); i++) {
            Nova access = tool.getNovaAt(i);
            if (!"access".equals(access.getType())) {
                continue;
            }
            for (int j = 0; j < access.getNovaCount(); j++) {
                Nova criteria = access.getNovaAt(j);
                if (!criteriaType.equals(criteria.getType())) {
                    continue;
                }
                for (int k = 0; k < criteria.getNovaCount(); k++) {
                    Nova criterion = criteria.getNovaAt(k);
                    if ("criterion".equals(criterion.getType())
                            && criterionName.equals(criterion.getProperty("name", null))) {
                        for (int l = 0; l < criterion.getNovaCount(); l++) {
                            Object value = criterion.getNovaAt(l).getProperty("value", null);
                            if (value != null) {
                                values.add(value);
                            }
                        }
                    }
                }
            }
        }
        return values;
    }
}
