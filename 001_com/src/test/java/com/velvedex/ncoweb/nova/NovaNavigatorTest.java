package com.velvedex.ncoweb.nova;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.velvedex.ncw.utility.PathEngine;

public class NovaNavigatorTest
{
    @Test
    public void xpathOverNova() throws Exception
    {
        WAVEDataParser parser = new WAVEDataParser();
        Nova tool = parser.parseString("tool(name=\"t\"){ sql{ prompt(name=\"p1\") variable(name=\"v\") }"
            + " prompt(name=\"p2\") }");
        List<?> names = (List<?>) NovaNavigator.getInstance().parseXPath("//prompt/@name").evaluate(tool);
        assertEquals(2, names.size());
        assertEquals("p1", ((NPathAttribute) names.get(0)).getValue());
        assertEquals("p2", ((NPathAttribute) names.get(1)).getValue());
        List<?> variables = (List<?>) NovaNavigator.getInstance().parseXPath("//variable").evaluate(tool);
        assertEquals("v", ((Nova) variables.get(0)).getProperty("name"));

        // absolute paths start at a virtual parent of the Nova evaluated on
        PathEngine engine = new PathEngine();
        Nova polling = parser.parseString(
            "ncwDataSourcePollingParameters{ ncwFailbackResyncWait(basePollingTime=30) }");
        assertEquals("30", engine.getStringValue(
            "/ncwDataSourcePollingParameters[1]/ncwFailbackResyncWait[1]/@basePollingTime", polling));
        Nova chart = new XMLSAXDataParser().parseString("<ncchart name=\"c1\"><series/></ncchart>");
        assertEquals("c1", engine.getStringValue("/ncchart[1]/@name", chart));
    }
}
