/*
 * Exercises the Nova tree node: a required property lookup and one with a default, inserting a
 * child before another, rejecting the same child twice, and Java serialization. The deserialized
 * tree is judged equal by comparing the text WAVEDataStorer writes for the original and for the
 * copy.
 */
package com.velvedex.ncoweb.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class NovaTest
{
    @Test
    public void propertiesChildrenAndSerialization() throws Exception
    {
        Nova view = new Nova("view");
        view.setProperty("viewName", "v1");
        try
        {
            // The one-argument getProperty throws NoSuchItemException for a missing name. The
            // two-argument form returns the given default instead, and getAttributeValueByName
            // returns null.
            view.getProperty("acl");
            fail("missing property must throw");
        }
        catch (NoSuchItemException e)
        {
            // expected
        }
        assertEquals("none", view.getProperty("acl", "none"));
        assertNull(view.getAttributeValueByName("acl"));

        // ViewBox puts the default columns before an existing sorting section
        Nova sorting = new Nova("sorting");
        Nova columns = new Nova("columns");
        view.addNova(sorting);
        view.addBeforeNova(sorting, columns);
        assertEquals("columns", view.getNovaAt(0).getType());
        try
        {
            view.addBeforeNova(sorting, columns);
            fail("adding a child twice must throw");
        }
        catch (ValueExistsException e)
        {
            // expected
        }

        // servlets send Novas to the applet as serialized objects
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(view);
        out.close();
        Nova copy = (Nova) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Comparing stored text checks type, properties and children in order in one step, so
        // matching strings show the copy kept the whole tree.
        assertEquals(new WAVEDataStorer().storeString(view), new WAVEDataStorer().storeString(copy));
    }
}
