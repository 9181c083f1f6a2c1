/*
 * String constants naming the Nova element types and property keys exchanged with the server for
 * tool, menu, parameter, prompt, conversion, variable and tool-execution traffic. Converters use
 * the tool-type values to read a tool's structure, and SqlTool uses the TOOL_EXEC_REQ values to
 * build the request it returns. Many values repeat under different names, such as "name", "tool"
 * and "variable". Code comparing by value therefore cannot tell those constants apart, and
 * changing one of them can silently change another constant's meaning.
 */
package com.velvedex.ncw.applet.tools;

/**
 * The <code>ToolConstants</code> class is a collection of constants used when
 * communicating with the server concerning tools and tool-like actions.
 *
 */
public final class ToolConstants {
   /* Tool request constants */
   public static final String TOOL_REQ_NOVA                  = "toolRequest";
   public static final String TOOL_REQ_DESCRIBE_NOVA         = "describe";
   public static final String TOOL_REQ_DESCRIBE_NAME_PROP    = "name";

   /* Tool response constants */
   public static final String TOOL_RESP_CONTAINER_NOVA       = "toolResponse";
   public static final String TOOL_RESP_RESULT_PROP          = "result";

   /* Tool store constants */
   public static final String TOOL_NOVA                      = "tool";
   public static final String TOOL_NAME_PROP                 = "name";

   /* Menu request constants */
   public static final String MENU_REQ_NOVA                  = "menuRequest";
   public static final String MENU_REQ_ALL_MENUS_NOVA        = "describeUsersMenus";

   /* Menu response constants */
   public static final String MENU_RESP_CONTAINER_NOVA       = "menuResponse";
   public static final String MENU_RESP_RESULT_PROP          = "result";

   /* Menu store constants */
   public static final String MENU_DESCRIBE_USERS_MENUS_NOVA = "describeUsersMenus";
   public static final String MENU_NOVA                      = "menu";
   public static final String MENU_NAME_PROP                 = "name";
   public static final String MENU_LABEL_PROP                = "label";
   public static final String MENU_MNEMONIC_PROP             = "mnemonic";
   /**
    * This shares the value "tool" with TOOL_NOVA, so tool-store entries and menu-item tool entries
    * use the same element name.
    */
   public static final String MENU_ITEM_TOOL_NOVA            = "tool";
   public static final String MENU_ITEM_TOOL_NAME_PROP       = "name";
   public static final String MENU_ITEM_TOOL_LABEL_PROP      = "label";
   public static final String MENU_ITEM_TOOL_MNEMONIC_PROP   = "mnemonic";
   public static final String MENU_ITEM_TOOL_SHORTCUT_PROP   = "shortcut";
   public static final String MENU_SEPARATOR_NOVA            = "separator";

   /* Tool type and tool property constants */
   public static final String SQL_TOOL_TYPE                  = "sql";
   public static final String CGIURL_TOOL_TYPE               = "cgiurl";
   public static final String CMDLINE_TOOL_TYPE              = "cmdline";
   public static final String CMDLINE_TOOL_COMP_TYPE         = "command";
   public static final String JOURNAL_TOOL_TYPE              = "journal";
   public static final String SCRIPT_TOOL_TYPE               = "script";
   public static final String SCRIPT_LANGUAGE                = "language";
   public static final String SCRIPT_LANGUAGE_JAVASCRIPT     = "JavaScript";
   public static final String PARAM_NOVA                     = "parameter";
   public static final String TOOL_NAME                      = "name";
   public static final String TOOL_ACL                       = "acl";
   public static final String ENABLED_PROP                   = "enabled";
   /**
    * SqlToolConverter reads this through extractBoolean, which accepts only "true" or "false" in
    * any letter case. Any other value, or a missing one, is recorded in _propsErr, and
    * checkPropertyErrors then throws ToolCorruptException.
    */
   public static final String FOREACH_PROP                   = "foreach";
   public static final String METHOD_PROP                    = "method";
   public static final String PATH_PROP                      = "path";
   public static final String PLATFORM_PROP                  = "platform";
   public static final String TARGET_PROP                    = "target";
   public static final String TEXT_PROP                      = "text";
   /**
    * Read as a plain string. A missing property is recorded as an error, and the empty string is
    * stored in its place.
    */
   public static final String URL_PROP                       = "url";
   public static final String WINDOWFOREACH_PROP             = "windowforeach";
   /**
    * extractNova requires exactly one child with this name. Zero or several children record an
    * error and yield an empty Nova, so conversion fails at checkPropertyErrors.
    */
   public static final String STRUCTURE_NOVA                 = "structure";
   public static final String QUERY_NOVA                     = "query";
   public static final String URL_NOVA                       = "url";
   public static final String PATH_NOVA                      = "path";
   public static final String SCRIPT_NOVA                    = "script";
   
   /**
    * The value equals FIELD_PARAM_NAME_PROP. ToolConverter reads parameter names through this
    * constant while SqlTool reads field names through the other, so the two must stay equal.
    */
   public static final String PARAM_NAME_PROP                = "name";
   /**
    * This is the same literal as VAR_PARAM_TYPE, so both refer to one interned string. That lets
    * SqlToolConverter pass it to extractParams, whose assertion compares variable types by
    * reference; a different value here would fail that assertion when assertions are enabled.
    */
   public static final String VAR_PARAM_NOVA                 = "variable";
   public static final String FIELD_PARAM_NOVA               = "field";
   public static final String FIELD_PARAM_NAME_PROP          = "name";
   public static final String FIELD_PARAM_CONVERT_PROP       = "convert";
   public static final String FIELD_PARAM_LIST_PROP          = "list";
   /**
    * This is the same literal as PROMPT_PARAM_TYPE, which extractParams also compares by
    * reference, so the two values must stay equal.
    */
   public static final String PROMPT_PARAM_NOVA              = "prompt";
   public static final String PROMPT_PARAM_INSERT_PROP       = "insert";
   public static final String PROMPT_PARAM_NAME_PROP         = "name";
   public static final String PROMPT_PARAM_INSERT_LABEL_VAL  = "label";
   /**
    * This has the same value as TOOL_EXEC_REQ_TEXT_NOVA. One names text pieces in a tool
    * structure, the other the text nodes of an outgoing SQL request.
    */
   public static final String TEXT_PARAM_NOVA                = "text";
   public static final String TEXT_PARAM_DATA_PROP           = "data";
   /**
    * SqlTool.getCmdPart has no branch for this type, so an applet parameter inside an SQL
    * structure adds an empty string to the command.
    */
   public static final String APPLET_PARAM_NOVA              = "appletparam";
   public static final String APPLET_PARAM_NAME_PROP         = "name";
   
   /**
    * extractParams builds the XPath "//" plus the type, so each of these values must be a valid
    * element name. For example, "field" matches every field element at any depth of the structure.
    */
   public static final String VAR_PARAM_TYPE                 = "variable";
   public static final String FIELD_PARAM_TYPE               = "field";
   public static final String PROMPT_PARAM_TYPE              = "prompt";
   public static final String APPLET_PARAM_TYPE              = "appletparam";
   public static final String ROW_MAIN_NOVA                  = "rows";
   /**
    * SqlTool compares field names with this value using case-sensitive equals. Only a field named
    * exactly "Serial" closes the pending text and produces a serials node; any other field is
    * appended inline as text.
    */
   public static final String ROW_SERIAL_PROP                = "Serial";
   
   public static final String PARAM_RESP_CONTAINER_NOVA      = "parameterResponse";
   public static final String PARAM_RESP_RESULT_PROP         = "result";
   public static final String PARAM_RESP_RESULT_OK_VAL       = "ok";

   public static final String PROMPT_NOVA                    = "prompt";
   public static final String PROMPT_NAME_PROP               = "name";
   public static final String PROMPT_LABEL_PROP              = "label";
   public static final String PROMPT_TYPE_PROP               = "type";
   public static final String PROMPT_CHOICES_NOVA            = "choices";
   public static final String PROMPT_ITEM_NOVA               = "item";
   public static final String PROMPT_ITEM_LABEL_PROP         = "label";
   public static final String PROMPT_ITEM_VALUE_PROP         = "value";

   public static final String ALL_CONV_NOVA                  = "allConversions";
   public static final String CONV_NOVA                      = "conversion";
   public static final String CONV_NAME_PROP                 = "name";
   public static final String CONV_ITEM_NOVA                 = "item";
   public static final String CONV_ITEM_LABEL_PROP           = "label";
   public static final String CONV_ITEM_VALUE_PROP           = "value";

   public static final String ALL_VAR_NOVA                   = "allVariables";
   public static final String VAR_NOVA                       = "variable";
   public static final String VAR_NAME_PROP                  = "name";
   public static final String VAR_VALUE_PROP                 = "value";

   public static final String TOOL_EXEC_REQ_NOVA             = "toolExecRequest";
   /**
    * For a structure of text A, then the Serial field, then text B, each selected serial gets one
    * node of this type. That node holds the serial under the "serial" property and one "sql"
    * child, whose children are text(A), a serials node, and text(B).
    */
   public static final String TOOL_EXEC_REQ_ROW_NOVA         = "row";
   /**
    * This key is lowercase "serial", unlike ROW_SERIAL_PROP and FIELD_TYPE_SERIAL, so the two
    * spellings are not interchangeable.
    */
   public static final String TOOL_EXEC_REQ_ROW_SERIAL_PROP  = "serial";
   public static final String TOOL_EXEC_REQ_JOURNAL_NOVA     = "journal";
   public static final String TOOL_EXEC_REQ_SQL_NOVA         = "sql";
   public static final String TOOL_EXEC_REQ_TEXT_NOVA        = "text";
   public static final String TOOL_EXEC_REQ_TEXT_VALUE_PROP  = "value";
   public static final String TOOL_EXEC_REQ_SERIALS_NOVA     = "serials";
   /**
    * The list value is whatever getCmdPart returns for the Serial field and the current serial.
    */
   public static final String TOOL_EXEC_REQ_SERIALS_LIST_PROP= "list";

   public static final String TOOL_EXEC_RESP_NOVA            = "toolExecResponse";
   public static final String TOOL_EXEC_RESP_RESULT_PROP     = "result";
   public static final String TOOL_EXEC_RESP_RESULT_OK_VAL   = "ok";

   public static final String PARAM_REQ_NOVA                 = "parameterRequest";
   public static final String PARAM_REQ_PARAM_NAME_PROP      = "name";
   public static final String PARAM_REQ_FIELD_NOVA           = "field";
   public static final String PARAM_REQ_FIELD_LIST_PROP      = "list";
   public static final String PARAM_REQ_PROMPT_NOVA          = "prompt";

   public static final String FIELD_RESP_NAME_PROP           = "name";
   public static final String FIELD_RESP_TYPE_PROP           = "type";
   public static final String FIELD_RESP_VALUE_PROP          = "value";
   public static final String FIELD_RESP_SERIAL_PROP         = "serial";

   /**
    * ToolExecutionManager uses this key to look up the ClientToolStore from StoreSingletonManager.
    * The store singleton keys below must each be distinct for lookups to return the right store.
    */
   public static final String TOOL_STORE_SINGLETON           = "toolStore";
   public static final String CONV_STORE_SINGLETON           = "convStore";
   public static final String VAR_STORE_SINGLETON            = "varStore";
   public static final String PROMPT_STORE_SINGLETON         = "promptStore";
   public static final String MENU_STORE_SINGLETON           = "menuStore";

   /**
    * This shares the value "Serial" with ROW_SERIAL_PROP.
    */
   public static final String FIELD_TYPE_SERIAL              = "Serial";

   //
   // Miscellaneous constants
   //
   public static final String SQL_TOOL_EXECUTED        = "sql_tool_executed";
   public static final String SQL_TOOL_DENIED          = "sql_tool_denied";
   public static final String TOOL_DENIED              = "tool_denied";
}
