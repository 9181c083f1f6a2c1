package com.velvedex.ncw.tools;

/**
 * Static class file containing definitions shared across the
 * messages in the Comunication used in the NCW Tool execution.
 * Tool Execution uses the WAVE messaging protocol, based on XML.
 */
public class NCWTCommConst {
    //request types
    public static final String REQUEST = "request";
    public static final String RESPONSE = "response";

    // top level request and response types
    public static final String REQUEST_PARAMETER = "parameterRequest";
    public static final String REQUEST_EXECUTE = "toolExecRequest";

    public static final String RESPONSE_EXECUTE = "toolExecResponse";
    public static final String RESPONSE_PARAMETER = "parameterResponse";
    public static final String RESPONSE_CONVERSION = "conversionResponse";
    public static final String REQUEST_CONVERSION = "conversionRequest";
    /**
     * The misspelling in "unknownReponse" is the value sent on the wire; correcting it here
     * changes the protocol that peers compare against. The menu reply is "menuResponse", the
     * name the applet's menu store checks.
     */
    public static final String RESPONSE_UNKNOWN = "unknownReponse";

    public static final String REQUEST_MENU = "menuRequest";
    public static final String RESPONSE_MENU = "menuResponse";

    public static final String RESPONSE_COMMANDS_PENDING = "commandResponse";

    //tool execution structures

    // top level items in toolExecRequest
    public static final String TOOL_EXEC_TYPE_SQL = "sql";
    public static final String TOOL_EXEC_TYPE_JOURNAL = "journal";

    // the child item
    public static final String TOOL_META_TYPE_ROW = "row";
    public static final String TOOL_META_TYPE_SERIALS = "serials";
    public static final String TOOL_META_TYPE_TEXT = "text";

    //top level itme in toolExecResponse
    public static final String TOOL_TYPE_SQL = "sql";
    public static final String TOOL_TYPE_JOURNAL = "journal";

    //conversionRequest
    public static final String TYPE_ITEM = "item";
    public static final String TYPE_ALLCONVERSIONS = "allConversions";
    public static final String TYPE_CONVERSION = "conversion";
    public static final String TYPE_FIELD = "field";
    public static final String TYPE_VARIABLE = "variable";
    public static final String TYPE_ALLVARIABLES = "allVariables";

    //Parameter names
    public static final String PARAM_USER = "username";
    public static final String PARAM_RESULT = "result";
    public static final String PARAM_RESULT_COMMENT = "resultcomment";
    public static final String PARAM_TARGET = "target";
    public static final String PARAM_PARAMETER_TYPE = "paramType";
    public static final String PARAM_FIELDNAME = "field";
    public static final String PARAM_LABEL = "label";
    public static final String PARAM_VALUE = "value";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_SERIAL_LIST = "list";
    public static final String PARAM_SERIAL = "serial";
    public static final String PARAM_DATASOURCE = "datasource";
    /**
     * Carries the session object, not a string, so it is passed as a property value rather than as
     * text.
     */
    public static final String PARAM_USER_CONNECTION_SESSION =
            "ncwConnectionSession";
    public static final String PARAM_LOCALE = "locale";
    public static final String PARAM_USER_TYPE = "user_type";
    public static final String PARAM_REQUEST_OP = "operation";

    /*
     * values for the target parameter.
     */
    public static final String VALUE_TARGET_TOOL_MANAGER = "toolManager";
    /**
     * The controller compares the request target against the literal "toolController", not this
     * constant, so the two must stay equal.
     */
    public static final String VALUE_TARGET_TOOL_CONTROLLER =
            "toolController";

    /*
     * values for the result parameter
     */
    public static final String VALUE_RESULT_OK = "ok";
    /**
     * When a response carries this result, the servlet also sends HTTP 400 with the result comment
     * as the message.
     */
    public static final String VALUE_RESULT_ERR_INVALID_REQUEST = "badrequest";
    //the request is not valid at all -- probably need to resend
    public static final String VALUE_RESULT_ERR_INCORRECT_TARGET =
            "incorrectTarget";
    public static final String VALUE_RESULT_ERR_UNKNOWN_PROMPT =
            "unknownPromptName";
    public static final String VALUE_RESULT_ERR_INVALID_PROMPT =
            "invalidPromptName";
    public static final String VALUE_RESULT_ERR_GENERAL = "error"; //could be nondescript error
    public static final String VALUE_RESULT_ERR_UNKNOWN_PARAMETER_TYPE =
            "unknownParamType";
    public static final String VALUE_RESULT_ERR_UNKNOWN_TOOL_TYPE =
            "unknownToolType";
    public static final String VALUE_RESULT_ERR_UNKNOWN_VARIABLE =
            "unknownVariable";
    public static final String VALUE_RESULT_ERR_INVALID_DATASOURCE =
            "invalidDatasource";
    public static final String VALUE_RESULT_ERR_INVALID_FIELD =
            "invalidField";
    public static final String VALUE_RESULT_ERR_INVALID_TOOL_EXEC =
            "invalidToolExec";
    public static final String VALUE_RESULT_ERR_EXEC_FAILED =
            "toolExecFailed";
    /**
     * Unlike the other results this is readable text, and the servlet puts it in the result
     * property when serial-affecting commands are queued.
     */
    public static final String VALUE_RESULT_PENDING_COMMANDS =
            "Pending update commands from server.";
}
