package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.Nova;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The access criteria of a tool, from its "access" Nova:
 * <pre>
 * access / osfield  / criterion(name="Class") / value(value=...)*
 *        / security / criterion(name="Group") / value(value=...)*
 * </pre>
 */
public class AccessCriteria
{
    private Nova _accessNova;

    public AccessCriteria(Nova accessNova)
    {
        // Checked only when assertions are enabled; otherwise a null Nova fails at the first
        // getAccessCriterion call.
        assert accessNova != null : "accessNova must not be null!";
        _accessNova = accessNova;
    }

    /**
     * Returns the values of the criterion named attName within the criteria of the given type.
     *
     * @param type the criteria type, e.g. "osfield" or "security".
     * @param attName the criterion name, e.g. "Class" or "Group".
     * @return the values, empty if there is no such criterion.
     */
    public Collection getAccessCriterion(String type, String attName)
    {
        Collection values = new ArrayList();
        for (Nova criteria : _accessNova.getChildrenByName(type))
        {
            for (Nova criterion : criteria.getChildrenByName("criterion"))
            {
                // attName must not be null. Every matching criterion under every child of the
                // given type adds its values.
                if (attName.equals(criterion.getProperty("name", null)))
                {
                    for (int i = 0; i < criterion.getNovaCount(); i++)
                    {
                        // Every child of the criterion is read, whatever its name. Children
                        // without a value are skipped, and duplicate values are kept.
                        Object value = criterion.getNovaAt(i).getProperty("value", null);
                        if (value != null)
                        {
                            values.add(value);
                        }
                    }
                }
            }
        }
        return values;
    }
}
