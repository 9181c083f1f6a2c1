/*
 * Checks both directions of the basic filter's SQL: caculateSql joins parallel column, operator
 * and value arrays into one where-clause, and parseSql splits a clause back into a Vector of the
 * match word and the three arrays. Clauses that need more than one flat list of rows must throw
 * ParseException.
 */
package com.velvedex.ncw.parser.sqlfilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velvedex.wave.utility.Utility;

import java.util.Vector;

import org.junit.Test;

/**
 * A basic filter's rows survive the trip through its SQL (Utility.caculateSql, Utility.parseSql);
 * SQL that rows cannot hold is refused.
 */
public class SqlFilterParserTest
{
    @Test
    public void rowsRoundTrip() throws Exception
    {
        // The middle row has an empty column, so caculateSql leaves it out. Only two conditions
        // remain, joined by "or" for "any", and the doubled quote inside the last value passes
        // through unchanged.
        String sql = Utility.caculateSql("any", new String[] { "Node", "", "Summary" }, new String[] { "not like", "=", "=" },
            new String[] { "'^lab'", "1", "'it''s (down)'" });
        assertEquals("Node not like '^lab' or Summary = 'it''s (down)'", sql);
        // Index 0 holds the match word; indices 1 to 3 hold the columns, operators and values.
        Vector rows = Utility.parseSql(sql);
        assertEquals("any", rows.get(0));
        assertArrayEquals(new String[] { "Node", "Summary" }, (String[]) rows.get(1));
        assertArrayEquals(new String[] { "not like", "=" }, (String[]) rows.get(2));
        assertArrayEquals(new String[] { "'^lab'", "'it''s (down)'" }, (String[]) rows.get(3));

        // An AND clause reads back as "all", even with no spaces around >=.
        assertEquals("all", Utility.parseSql("Severity>=4 AND Tally <> 1").get(0));
        // Empty SQL still gives one row, with an empty column.
        assertArrayEquals(new String[] { "" }, (String[]) Utility.parseSql("").get(1));

        // These are refused: mixed and/or, parentheses, a column with no operator, and a quote
        // left open.
        String[] refused = { "Severity > 1 and Tally > 1 or Node = 'a'", "(Severity > 1)", "Severity", "Node = 'open" };
        for (int i = 0; i < refused.length; i++)
        {
            try
            {
                Utility.parseSql(refused[i]);
                // This line is reached only if parseSql accepted the clause, and the failure
                // message names that clause.
                fail(refused[i]);
            }
            catch (ParseException expected)
            {
            }
        }
    }
}
