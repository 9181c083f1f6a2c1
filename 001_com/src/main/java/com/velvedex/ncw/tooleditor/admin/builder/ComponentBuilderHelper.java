package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides utility methods for manipulating Tool components.
 */
public class ComponentBuilderHelper {

    private static final String PREFIX_FIELDLIST = "$selected_rows.";
    private static final String PREFIX_APPLETPARAM = "$appletparam.";
    private static final String PREFIX_PROMPT = "$prompt.";
    private static final String PREFIX_FIELD = "@";
    private static final String PREFIX_VARIABLE = "%";

    // regular expression group indexes
    // conversion group
    private static final int REGEX_CONVERSION = 1;
    /**
     * Groups 2 and 3 are set only when group 1 matched CONVERSION(...). Groups 4 and 5 are set
     * only for the plain form.
     */
    private static final int REGEX_CONV_PARAM_TYPE = 2;
    private static final int REGEX_CONV_PARAM_NAME = 3;

    // parameter group
    private static final int REGEX_PARAM_TYPE = 4;
    private static final int REGEX_PARAM_NAME = 5;
    
    private static final String PARAM_REGEX =
            "(?:"        +
                "(CONVERSION)" +
                "\\("    +
                    "(\\@|\\$prompt\\.|\\$selected_rows\\.)" +
                    "(\\w+)" +
                "\\)"    	 +
            ")|(?:"      +
                "([%@]|\\$prompt\\.|\\$selected_rows\\.|\\$appletparam\\.)" +
                "([\\w\\.]+)"     +
            ")";

    private static final Pattern PARAM_PATTERN = 
            Pattern.compile(PARAM_REGEX);

    /**
     * Constructor.
     */
    public ComponentBuilderHelper() {
    }

    //------------------------------------------------------------------------  
        
    /**
     * Converts the String representation of a component into its structured
     * format.
     * @param  displayTextStr  the String representation of the command definition
     * @param  matcher  the helper matcher to use for parameter delineation.
     * @param  structNova  the component Nova that receives the structured
     * format.
     * @precond  The specified Nova must not be null
     */
    public void convertToStructuredFormat(
            String displayTextStr,
            Matcher matcher,
            Nova structNova) {
        // remember, cursors start off pointing before the first element
        int textStart = 0;
        int textEnd = -1;
        // Text between matches becomes text Novas and each match becomes a parameter Nova, in
        // source order. For "ping {@Node} -c 3" this gives text "ping ", field Node, then text "
        // -c 3".
        while (matcher.find()) {
            textEnd = matcher.start();
            // Adjacent tokens produce no text Nova between them, because nothing is added for an
            // empty gap.
            if (textEnd > textStart) {
                String textStr = displayTextStr.substring(
                        textStart, textEnd);
                structNova.addNova(createTextNova(textStr));
            }
            
            // The next text run starts after the token, so the token's characters are never copied
            // as text.
            textStart = matcher.end();
            Nova paramNova = createParamNova(matcher.group());
            structNova.addNova(paramNova);
        } // END while
            
        // check if there's anything left to extract
        if (textStart < displayTextStr.length()) {
            String textStr = displayTextStr.substring(
                    textStart, displayTextStr.length());
            structNova.addNova(createTextNova(textStr));
        }
            
        assert structNova != null : "nova is null";
    } // END convertToStructuredFormat()

    /**
     * Creates a Nova representing a parameter.
     * @param  param  the parameter to build a Nova out of.
     * @precond  param is not null
     * @return  the converted Nova parameter.
     */
    private Nova createParamNova(String param) {
        assert param != null : "param is null";
        Nova paramNova = null;
        boolean conversion = false;
        Matcher matcher = PARAM_PATTERN.matcher(param);
        // If several matches occur, the last one wins. A token whose prefix fits no branch returns
        // null, which only the assertion below catches.
        while (matcher.find()) {
            String paramType = matcher.group(REGEX_PARAM_TYPE);
            String paramName = matcher.group(REGEX_PARAM_NAME);
            // The CONVERSION form overrides the plain groups, which are null in that case.
            if (matcher.group(REGEX_CONVERSION) != null) {
                conversion = true;
                paramType = matcher.group(REGEX_CONV_PARAM_TYPE);
                paramName = matcher.group(REGEX_CONV_PARAM_NAME);
            }
            if (PREFIX_VARIABLE.equals(paramType)) {
                paramNova = createVarNova(paramName);
                assert paramNova != null : "paramNova is null!";
            } else if (PREFIX_FIELD.equals(paramType)) {
                paramNova = createFieldNova(paramName, false, conversion);
                assert paramNova != null : "paramNova is null!";
            } else if (PREFIX_PROMPT.equals(paramType)) {
                paramNova = createPromptNova(paramName, conversion);
                assert paramNova != null : "paramNova is null!";
            } else if (PREFIX_FIELDLIST.equals(paramType)) {
                paramNova = createFieldNova(paramName, true, conversion);
                assert paramNova != null : "paramNova is null!";
            } else if (PREFIX_APPLETPARAM.equals(paramType)) {
                paramNova = createAppletParamNova(paramName);
                assert paramNova != null : "paramNova is null!";                
            }            
            
        } // END while
        assert paramNova != null : "paramNova is null - _paramRegex did not" +
                " match!";
        return paramNova;
    } // END createParamNova()

    /**
     * Creates a Nova representing a prompt element.
     * Note, the braces are already stripped away at this point.
     * @param  promptName  the name of the prompt element.
     * @param  hasConv  indicates if the parameter contains a conversion flag.
     * @precond  no restrictions.
     * @return  the converted Prompt Nova.     
     */
    private Nova createPromptNova(String promptName, boolean hasConv) {
        Nova promptNova = new Nova(GenericToolConstants.PROMPT_NODE);
        promptNova.setProperty(
                GenericToolConstants.PROMPT_NAME_PROP, promptName);
        // In a prompt, the conversion flag is stored as insert="label"; without it the prompt
        // inserts its value. DefinitionBuilderHelper.convertPrompt reverses this mapping.
        String insertVal = (hasConv ? GenericToolConstants.PROMPT_INSERT_LABEL_VALUE :
                GenericToolConstants.PROMPT_INSERT_VALUE_VALUE);
        promptNova.setProperty(
                GenericToolConstants.PROMPT_INSERT_PROP, insertVal);
        return promptNova;
    } // END createPromptNova()

    /**
     * Creates a Nova representing a field element.
     * Note, the braces are already stripped away at this point.
     * @param  fieldName  the name of the field element.
     * @param  isList  indicates if the field should retrieve the selected rows
     * as part of a list.
     * @param  hasConv  indicates if the parameter contains a conversion flag.
     * @precond  no restrictions.
     * @return  the converted Field Nova.     
     */
    private Nova createFieldNova(
            String fieldName,
            boolean isList,
            boolean hasConv) {
        Nova fieldNova = new Nova(GenericToolConstants.FIELD_NODE);
        fieldNova.setProperty(
                GenericToolConstants.FIELD_NAME_PROP, fieldName);
        // The flags are stored as the strings "true"/"false", because DefinitionBuilderHelper
        // compares against Boolean.toString(false).
        fieldNova.setProperty(
                GenericToolConstants.FIELD_CONVERT_PROP,
                Boolean.toString(hasConv));
        fieldNova.setProperty(
                GenericToolConstants.FIELD_LIST_PROP,
                Boolean.toString(isList));
        return fieldNova;
    } // END createFieldNova()

    /**
     * Creates a Nova representing a variable element.
     * Note, the braces are already stripped away at this point.
     * @param  varName  the name of the variable element.     
     * @precond  no restrictions.
     * @return  the converted Variable Nova.     
     */
    private Nova createVarNova(String varName) {
        Nova varNova = new Nova(GenericToolConstants.VARIABLE_NODE);
        varNova.setProperty(
                GenericToolConstants.VARIABLE_NAME_PROP, varName);
        return varNova;
    } // END createVarNova()

    /**
     * Creates a Nova representing a text element.
     * @param  textStr  the data of the text element.     
     * @precond  no restrictions.
     * @return  the converted Text Nova.     
     */
    private Nova createTextNova(String textStr) {
        Nova textNova = new Nova(GenericToolConstants.TEXT_NODE);
        textNova.setProperty(GenericToolConstants.TEXT_DATA_PROP, textStr);
        return textNova;
    } // END createTextNova()

    /**
     * Extracts the URL query string from the CGI URL string.
     * @param  urlStr  the CGI URL string that may have a query string defined
     * in it.
     * @precond  no restrictions.
     */
    public String detachCGIURLQueryStr(StringBuffer urlStr) {
        // we'll need to strip trailing '?', '&' chars.
        if (urlStr.charAt(urlStr.length() - 1) == '?') {
            urlStr = urlStr.deleteCharAt(urlStr.length() - 1);
        }
        String urlQueryStr = "";
        int queryStrStart = urlStr.indexOf("?");
        if (queryStrStart > -1) {
            // Only one trailing '&' is removed.
            urlQueryStr = urlStr.substring(queryStrStart + 1, urlStr.length());
            if (urlQueryStr.endsWith("&")) {
                urlQueryStr = urlQueryStr.substring(0, urlQueryStr.length() - 1);
            }
            urlStr.setLength(queryStrStart);
        }
        return urlQueryStr;
    } // END detachCGIURLQueryStr()

     /**
     * Converts a query string representing the separate parameters in the URL
     * string. Flattens out the query string. Also injects the selected row's
     * values as part of the query string.
     * @param  urlQueryStr  the original URL query string that may have
     * parameters defined in it.
     * @param  selectedFields  the selected row's values.
     * @precond  urlQueryStr is not null
     * @precond  selectedFields is not null     
     */
    public Nova convertCGIQueryStr(
            String urlQueryStr,
            String[] selectedFields) {
        String convertedFields = convertCGISelectedFields(selectedFields);
        // A '&' is added only when both parts are non-empty, so no leading or doubled separator
        // appears.
        if (!"".equals(convertedFields) && !"".equals(urlQueryStr)) {
            convertedFields = "&" + convertedFields;
        }
        convertedFields = urlQueryStr + convertedFields;

        // Tokens are delimited by the CGI pattern rather than the command-line pattern.
        Matcher matcher = CGIToolConstants.CGI_PARAM_PATTERN.matcher(
                convertedFields);
        Nova queryNova = new Nova("query");
        convertToStructuredFormat(convertedFields, matcher, queryNova);
        return queryNova;
    } // END convertCGIQueryStr()

    /**
     * Injects the selected row's values as part of the query string.
     * @param  selectedFields  the selected row's values.
     * @precond  selectedFields is not null     
     */    
    private String convertCGISelectedFields(String[] selectedFields) {
        assert selectedFields != null : "selectedFields is null";
        if (selectedFields.length < 1) {
            return "";
        }
        StringBuffer convStrBuf = new StringBuffer();
        for (int i = 0; i < selectedFields.length; i++) {
            // Each name becomes "$selected_rows.<name>=" followed by "{$selected_rows.<name>}".
            // Example: {"Node"} gives "%24selected_rows.Node={$selected_rows.Node}". Only the key
            // is URL-encoded, so the brace token stays matchable.
            String selRowElem = PREFIX_FIELDLIST + selectedFields[i].trim();
            try {
                convStrBuf.append(URLEncoder.encode(
                        selRowElem, "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                // UTF-8 is always supported, so this fallback that appends the unencoded key
                // should not be reached.
                Utility.printStackTrace(uee); // this shouldn't happen
                convStrBuf.append(selRowElem);
            }
            convStrBuf.append("=");
            convStrBuf.append("{");
            convStrBuf.append(selRowElem);
            convStrBuf.append("}");
            if (i < selectedFields.length - 1) {
                convStrBuf.append("&");
            }
        } // END for
        return convStrBuf.toString();
    } // END convertCGISelectedFields()    
    
    /**
     * Creates a Nova representing a Applet Parameter element.
     * @param  paramName  the name of the applet parameter element.
     * @precond  no restrictions.
     * @return  the converted applet parameter Nova.     
     */
    private Nova createAppletParamNova(String paramName) {
        Nova appletParamNova = new Nova(
                GenericToolConstants.APPLET_PARAMETER_NODE);
        appletParamNova.setProperty(
                GenericToolConstants.APPLET_PARAMETER_NAME_PROP, paramName);
        return appletParamNova;
    } // END createAppletParamNova()
} // END class ComponentBuilderHelper
