/*
 * Answers one "variable" parameter request by looking the variable up through VariableController
 * by name, data source and user. It returns the variable's name and value with result "ok", or a
 * result code and comment when the variable is unknown or a required attribute is missing.
 */
package com.velvedex.ncw.tools.parameter;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.variable.NCWVarRequest;
import com.velvedex.ncw.tools.variable.NCWVariable;
import com.velvedex.ncw.tools.variable.VariableController;

public class VariableExec
    implements ParameterExec
{

    public Nova getParameterValues(Nova options)
    {
        // Construct the response 
        Nova response = new Nova("variable");
        
        String varName = (String) options.getAttributeValueByName("name");
        String dsName = (String) options.getAttributeValueByName("datasource");
        String username = (String) options.getAttributeValueByName("username");
        
        // All three attributes must be present; an empty string still passes this check.
        if (varName != null && dsName != null && username != null)
        {
            NCWVarRequest vReq = new NCWVarRequest(varName, dsName, username);
            NCWVariable var = VariableController.getInstance().getVariable(vReq);
            // A null from the controller is reported as unknownVariable, and the response then
            // carries no name or value.
            if (var != null)
            {
                response.setProperty("name", var.getName());
                response.setProperty("value", var.getValue());
                response.setProperty("result", "ok");
            }
            else
            {
                response.setProperty("result", "unknownVariable");
                response.setProperty("resultcomment", "Variable " + varName + " does not exist");
            }
        }
        else
        {
            response.setProperty("result", "badrequest");
            response.setProperty("resultcomment", "Parameters name, datasource and username must be specified");
        }
        
        return response;
    }    
    
}
