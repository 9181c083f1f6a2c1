package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.applet.utility.PlatformChecker;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper class for objects wishing to convert XML representing a group of
 * tools into the corresponding Tool objects.
 *
 */
public class CmdLineToolConverter extends ToolConverter
{


    /**
     * Returns Tool object representing the data in the passed in Nova
     * object of type <toolType>tool</toolType>.
     *
     * @param toolNova
     * @return Tool object corresponding to toolNova XML.
     */
    public Tool convertTool(Nova toolNova) throws ToolCorruptException
    {
        // Only the component for the local platform is used; a tool with no such component fails
        // conversion.
        assert toolNova != null : "toolNova must not be null!";

        // identify required platform
        Nova compNova = null;
        try
        {
            compNova = getToolCompNova(toolNova);
        }
        catch (NoSuchItemException nsie)
        {
            // A component without a platform property is reported as a corrupt tool rather than
            // skipped.
            throw new ToolCorruptException("Missing platform property in Command Line tool!");
        }

        if (compNova == null)
        {
            throw new ToolCorruptException("Unable to find Command Line tool for the local platform!");
        }

        // extract info from this tool
        Map propsMap = new HashMap();
        String propVal;

        // extractPlatform records a bad or missing platform in _propsErr instead of throwing;
        // checkPropertyErrors runs only after every property has been read.
        propVal = extractBoolean("enabled", compNova);
        propsMap.put("enabled", propVal);
        propVal = extractBoolean("foreach", compNova);
        propsMap.put("foreach", propVal);
        propVal = extractPlatform(compNova);
        propsMap.put("platform", propVal);

        Nova subNova = extractNova("path",compNova);
        propsMap.put("path", subNova);
        checkPropertyErrors();

        Map varsMap = new HashMap();
        Map fieldsMap = new HashMap();
        Map promptsMap = new HashMap();


        // Parameters are collected only from the path Nova.
        varsMap = extractParams(subNova, "variable", varsMap);
        fieldsMap = extractParams(subNova, "field", fieldsMap);
        promptsMap = extractParams(subNova, "prompt", promptsMap);


        return new CmdLineTool(propsMap, varsMap, fieldsMap, promptsMap);
    }


    /**
     * For a given <toolType>tool</toolType> Nova, finds the appropriate
     * <toolComp>tool</toolComp> for the local platform.
     *
     * @param toolNova
     * @return  Nova object representing the appropriate
     *  <toolComp>tool</toolComp> Nova, or null if no appropriate
     *  platform is found.
     */
    private Nova getToolCompNova(Nova toolNova) throws NoSuchItemException
    {
         // The first component whose platform equals the generic local platform wins; later
         // matches are ignored, and the comparison is case-sensitive.
         assert toolNova != null : "toolNova must not be null!";
        Tool commandTool = null;
        // get generic form of local platform
        PlatformChecker checker = PlatformChecker.getInstance();
        String localGenericPlatform = checker.convertToGenericPlatform(checker.getLocalPlatform());

        // iterate through the <toolComp> Nova objects to find appropriate one
        for (int i = 0; i < toolNova.getNovaCount(); i++)
        {
            Nova compNova = toolNova.getNovaAt(i);
            assert (compNova.getType()).equals("command") :
                    "Wrong Command Line tool component Nova type!";

            // A component lacking a platform property throws NoSuchItemException out of this
            // method.
            String novaPlatform = (String) compNova.getProperty("platform");
            if (novaPlatform.equals(localGenericPlatform))
            return compNova;
        }

        // if get to here then no platform scripts have been found for this platform
        return null;
    }


    /**
     * Gets and validates tool platform property.
     *
     * @param nova      Nova object for the current command.
     * @return              Platform.
     */
    private String extractPlatform(Nova nova)
    {
        // Returns "" when the property is missing, with the error already recorded.
        String propVal = "";

        try
        {
            propVal = (String) nova.getProperty("platform");
            if (! platformIsSupported(propVal))
                _propsErr.add("platform");
        }
        catch (NoSuchItemException nsie)
        {
            _propsErr.add("platform");
        }

        return propVal;
    }

    private boolean platformIsSupported(String platform)
    {
        return PlatformChecker.getInstance().genericPlatformIsSupported(platform);
    }
}
