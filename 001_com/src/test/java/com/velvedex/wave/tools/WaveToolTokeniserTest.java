/*
 * Tokenises one update statement, reduces each token to its type and checks the sequence. It then
 * checks that malformed statements raise TokenMgrError and that a CONVERSION argument without @
 * raises ToolCorruptException.
 */
package com.velvedex.wave.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

/**
 * The SQL check of the tool editor and validators (ToolValidator.checkSqlCmd): substitutions are
 * tokens of their own, '%' outside a variable is text, and bad substitutions or quotes fail.
 */
public class WaveToolTokeniserTest
{
    @Test
    public void tokensAndErrors() throws Exception
    {
        List tokens = new WaveToolTokeniser("update alerts.status set Summary = CONVERSION(@Severity) where Node like 'x%'"
                + " and Serial in ($selected_rows.Serial) and OwnerUID = %uid and Node = '$prompt.node'").getTokenisedSql();
        StringBuffer types = new StringBuffer();
        for (Object token : tokens)
            types.append(token.toString().replaceAll("\\(\\w+ , ([^:]*):.*", "$1,"));
        // The quoted '$prompt.node' still yields a prompt token, whereas the % in the quoted 'x%'
        // stays in a text token.
        assertEquals("text,field,text,selected rows,text,variable,text,prompt,text,", types.toString());
        assertEquals("(ToolSqlSubstToken , selected rows: Serial)", tokens.get(3).toString());

        for (String bad : new String[] {"select @ from x", "select $foo from x", "select 'x from y"})
        {
            try
            {
                new WaveToolTokeniser(bad).getTokenisedSql();
                fail(bad);
            }
            catch (TokenMgrError expected)
            {
            }
        }
        try
        {
            new WaveToolTokeniser("select CONVERSION(Severity) from x").getTokenisedSql();
            fail("bad CONVERSION");
        }
        catch (ToolCorruptException expected)
        {
        }
    }
}
