package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.Nova;

import java.util.HashMap;
import java.util.Map;

/**
 * Conversion tool for the SQL tool NOVA, extracts the information to instantiate
 * an {@link SqlTool}.
 */
public class SqlToolConverter extends ToolConverter {
   /**
    * Extract the <sql> tool information within <toolStore>.
    *
    * @param toolNova a <code>Nova</code> contained in the <toolStore> NOVA_CMD
    * that is an SQL tool.
    * @return a {@link SqlTool} instantiation equivalent to this SQL tool NOVA.
    * @throws ToolCorruptException when something in the structure of the
    * toolStore NOVA doesn't match the NCW specification.
    */
   public Tool convertTool(Nova toolNova) throws ToolCorruptException {
      // Errors gathered in _propsErr persist on this converter instance, so reusing it carries
      // earlier failures into later calls.
      assert toolNova != null : "toolNova must not be null!";

      Map propsMap = new HashMap();
      
      // foreach property: boolean
      String propVal = extractBoolean(ToolConstants.FOREACH_PROP, toolNova);
      // On failure the stored value may be "" or a non-boolean string, but checkPropertyErrors
      // throws before the tool is built.
      propsMap.put(ToolConstants.FOREACH_PROP, propVal);

      // url property: string
      propVal = extractString(ToolConstants.URL_PROP, toolNova);
      propsMap.put(ToolConstants.URL_PROP, propVal);

      // structure sub-nova
      Nova subNova = extractNova(ToolConstants.STRUCTURE_NOVA, toolNova);
      // An empty Nova stands in when there is not exactly one structure child; checkPropertyErrors
      // then rejects the tool.
      propsMap.put(ToolConstants.STRUCTURE_NOVA, subNova);

      // Check if property field has errors
      checkPropertyErrors();

      Map varsMap = new HashMap();
      Map fieldsMap = new HashMap();
      Map promptsMap = new HashMap();
      
      // Each map goes from a parameter name to the set of types of the structure nova, not of the
      // parameter nova.
      varsMap = extractParams(subNova, ToolConstants.VAR_PARAM_NOVA, varsMap);
      fieldsMap = extractParams(subNova, ToolConstants.FIELD_PARAM_NOVA, fieldsMap);
      promptsMap = extractParams(subNova, ToolConstants.PROMPT_PARAM_NOVA, promptsMap);

      return new SqlTool(propsMap, varsMap, fieldsMap, promptsMap);
   }
}
