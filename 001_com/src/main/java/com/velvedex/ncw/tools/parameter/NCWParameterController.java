package com.velvedex.ncw.tools.parameter;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.NCWToolController;
import com.velvedex.wave.utility.LogFile;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/** Parameter controller implements all functionality required to support
 *  the retreival and formating of parameter information in the context of the
 *  server.  Parameter objects exist within an NCWTool definition,
 *  which allow the user to answer simple questions with regards to how the tool
 *  should be executed. These objects allow that interaction to be performed.
 * <p>
 *<pre>
 *
 * Parameter types handled:
 *
 * field
 * conversion
 * allConversions
 * prompt
 * variable
 * allVariables
 *
 * </pre>
 *
 */
public class NCWParameterController
{

    private static NCWParameterController _INSTANCE = null;
    /**
     * Static, so the handler map is shared by every caller and can be replaced by
     * setParameterHandlers.
     */
    private static Map<String, ParameterExec> _parameterHandlers;
    
    public static synchronized NCWParameterController getInstance()
    {
        if ( _INSTANCE == null )
        {
            _INSTANCE = new NCWParameterController();
        }
        
        return _INSTANCE;
    }
    
    private NCWParameterController()
    {
        // Initialisation code
        initParameterHandlers();
    }    

    /**
     * The null check keeps a map installed by setParameterHandlers before the first getInstance
     * call.
     */
    private void initParameterHandlers()
    {
        if ( _parameterHandlers != null )
        {
            return;
        }
        
        _parameterHandlers = new HashMap<String, ParameterExec>(7);
        _parameterHandlers.put( "field", new MissingFieldExec());
        _parameterHandlers.put( "conversion", new ConversionExec());
        _parameterHandlers.put( "allConversions", new AllConversionsExec());
        _parameterHandlers.put( "prompt", new PromptExec());
        _parameterHandlers.put( "variable", new VariableExec());
        _parameterHandlers.put( "allVariables", new AllVariablesExec());
    }

    /**
     * Produces one response child per request child, in the same order. An unknown type yields an
     * "unknownReponse" child instead of stopping the loop. Global tool parameters are copied into
     * each child before dispatch.
     */
    public Nova processTransaction(Nova request)
    {
        assert(request != null);
        assert("parameterRequest".equals(request.getType())) : "Wrong request type: " + request.getType();
        
        // Create the response Nova
        
        Nova response = new Nova("parameterResponse");
        
        // Loop through the child parameters
        
        Enumeration<Nova> paramRequests = request.getNova();
        
        while (paramRequests.hasMoreElements())
        {
            Nova paramRequest = paramRequests.nextElement();
            NCWToolController.propogateGlobaToolParameters(request, paramRequest);
            String paramType = paramRequest.getType();
            
            ParameterExec pExec = _parameterHandlers.get(paramType);
            Nova paramResponse;
            if (pExec != null)
            {
                paramResponse = pExec.getParameterValues(paramRequest);
            } 
            else 
            {
                LogFile.println("WARNING NCWParameterController.processTransaction() Unknown parameter type: " + paramType);
                paramResponse = new Nova("unknownReponse");
                paramResponse.setProperty("result", "unknownParamType");
                paramResponse.setProperty("resultcomment", "The parameter type " + paramType + " has not been recognised and cannot be processed.");
                
            }
            
            // Add the response Nova
            
            response.addNova(paramResponse);
        }

        return response;
    }
    
    // Replaces the registered parameter handlers
    static void setParameterHandlers( Map<String, ParameterExec> handlers )
    {
        _parameterHandlers = handlers;
    }
}
