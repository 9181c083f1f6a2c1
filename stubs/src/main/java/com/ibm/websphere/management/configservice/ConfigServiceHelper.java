/*
 * Stand-in for the application server admin API's configuration helper
 * (com.ibm.websphere.management.configservice.ConfigServiceHelper).
 */
package com.ibm.websphere.management.configservice;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;

public class ConfigServiceHelper
{
    private ConfigServiceHelper()
    {
    }

    /**
     * The value of the named attribute in the list.
     */
    public static Object getAttributeValue(AttributeList attributes, String name) throws AttributeNotFoundException
    {
        for (Attribute attribute : attributes.asList())
        {
            if (attribute.getName().equals(name))
            {
                return attribute.getValue();
            }
        }
        throw new AttributeNotFoundException(name);
    }
}
