/*
 * Holds the element names, property names, type values and resource names shared by the prompt
 * store, augmenters and request handling, so the Nova structure they read and write stays
 * consistent.
 */
package com.velvedex.ncw.tools.prompt;

public interface PromptConstants {
    public static final String TEMPLATES_NODE = "promptTemplates";

    public static final String TEMPLATE_NODE = "promptTemplate";
    public static final String TEMPLATE_TYPE_PROP = "type";
    public static final String TEMPLATE_DEF_NODE = "definition";
    public static final String TEMPLATE_DEF_SCRIPT_PROP = "script";

    public static final String LAYOUT_NODE = "promptLayout";
    public static final String LAYOUT_TYPE_PROP = "type";
    public static final String LAYOUT_DEF_NODE = "definition";
    public static final String LAYOUT_DEF_TYPE_DEFAULT_VALUE = "Default";
    public static final String LAYOUT_DEF_SCRIPT_PROP = "script";

    public static final String DEF_NODE = "prompt";
    public static final String DEF_NAME_PROP = "name";
    public static final String DEF_TYPE_PROP = "type";
    /**
     * Type values are matched against the definition's type property; the augmenter factory and
     * the translation sets in ChoiceTranslationAugmenter key on these exact strings, so renaming
     * one changes which augmenter and translations apply.
     */
    public static final String DEF_TYPE_DYNCHOICE_VALUE = "DynamicChoice";
    public static final String DEF_TYPE_REALTIMEDYNCHOICE_VALUE = "RealTimeDynamicChoice";
    public static final String DEF_TYPE_FIXEDCHOICE_VALUE = "FixedChoice";
    public static final String DEF_TYPE_LOOKUP_VALUE = "Lookup";
    public static final String DEF_TYPE_STRING_VALUE = "String";
    public static final String DEF_TYPE_FORMATTEDSTRING_VALUE = "FormattedString";
    public static final String DEF_TYPE_FLOAT_VALUE = "Float";
    public static final String DEF_TYPE_PASSWORD_VALUE = "Password";
    public static final String DEF_TYPE_MULTILINESTRING_VALUE = "MultilineString";
    public static final String DEF_TYPE_TIME_VALUE = "Time";
    public static final String DEF_TYPE_INTEGER_VALUE = "Integer";

    public static final String PARAM_NODE = "parameters";
    /**
     * Read from the parameters node by DynamicChoiceAugmenter and removed once its query succeeds,
     * so the SQL does not go back to the client.
     */
    public static final String PARAM_SQLCMD_PROP = "sqlCommand";
    public static final String PARAM_LABEL_PROP = "label";
    /**
     * Parsed with Boolean.parseBoolean, so only "true" in any case turns translation on; a missing
     * value leaves the prompt untranslated.
     */
    public static final String PARAM_LOCALIZED_PROP = "localized";
    public static final String PARAM_ORDER_PROP = "order";
    public static final String PARAM_ORDER_DEFAULT_VALUE = "100";
    public static final String PARAM_DEFAULTVALUE_PROP = "defaultValue";
    public static final String PARAM_ERRORMESSAGE_PROP = "errorMessage";
    /**
     * Read and removed by LookupAugmenter like the SQL command.
     */
    public static final String PARAM_FILE_PROP = "file";
    public static final String PARAM_FORMAT_PROP = "format";

    public static final String ADDITIONALPARAMS_NODE = "additionalParams";
    public static final String ADDITIONALPARAMS_PARAM_NODE = "param";
    public static final String ADDITIONALPARAMS_PARAM_NAME_PROP = "name";
    public static final String ADDITIONALPARAMS_PARAM_VALUE_PROP = "value";

    public static final String CHOICE_NODE = "choice";

    public static final String ITEM_NODE = "item";
    public static final String ITEM_LABEL_PROP = "label";
    /**
     * Column indexes into each SQL result row: with a row of ["Red", "R"], the item label is Red
     * and the value R.
     */
    public static final int ITEM_LABEL_DYNCHOICE_COLUMN = 0;
    public static final String ITEM_VALUE_PROP = "value";
    public static final int ITEM_VALUE_DYNCHOICE_COLUMN = 1;

    public static final String PROMPT_REQUEST_NODE = "promptRequest";
    // Used when a request for a prompts's definition is required

    public static final String PROMPT_DESCRIBE_REQUEST_NODE = "describePrompt";
    public static final String PROMPT_RESPONSE_NODE = "promptReponse";

    public static final String RESOURCE_EDITOR_NAME = "prompteditor";
    /**
     * Resource bundle names passed to NCWTranslatorFactory: choice item labels use conversions,
     * and label, error message and default value use promptdata.
     */
    public static final String RESOURCE_DYNAMIC_NAME = "conversions";
    public static final String RESOURCE_DATA_NAME = "promptdata";
}
