/*
 * Asks the VariableController for each variable name it knows, resolves that name for the given
 * data source and user, and lists each one that resolves with its value. result=ok is set even
 * when none resolve.
 */
package com.velvedex.ncw.tools.parameter;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.variable.NCWVarRequest;
import com.velvedex.ncw.tools.variable.NCWVariable;
import com.velvedex.ncw.tools.variable.VariableController;

import java.util.Iterator;

/**
 * Answers an allVariables request with the value of every variable known for
 * the user and data source: allVariables(result=ok){variable(name,value,result=ok)...}.
 */
public class AllVariablesExec
    implements ParameterExec
{
    public Nova getParameterValues(Nova options)
    {
        Nova response = new Nova("allVariables");

        String dsName = (String) options.getAttributeValueByName("datasource");
        String username = (String) options.getAttributeValueByName("username");

        // Both values are needed for each NCWVarRequest. A request missing either gets badrequest
        // and no variables at all.
        if (dsName == null || username == null)
        {
            response.setProperty("result", "badrequest");
            response.setProperty("resultcomment", "Parameters datasource and username must be specified");
            return response;
        }

        VariableController controller = VariableController.getInstance();
        Iterator names = controller.getVariableNames().iterator();
        while (names.hasNext())
        {
            String varName = (String) names.next();
            // Each lookup uses a new request object built from the variable name, the data source
            // and the user.
            NCWVariable var = controller.getVariable(new NCWVarRequest(varName, dsName, username));
            // a variable without a value for this user and data source is left out
            if (var != null)
            {
                Nova variable = new Nova("variable");
                variable.setProperty("name", var.getName());
                variable.setProperty("value", var.getValue());
                variable.setProperty("result", "ok");
                response.addNova(variable);
            }
        }
        // The result is ok even with an empty list, when no variable resolved for this user and
        // data source.
        response.setProperty("result", "ok");
        return response;
    }
}
