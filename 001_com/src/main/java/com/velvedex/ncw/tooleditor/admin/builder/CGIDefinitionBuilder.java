/*
 * Reads a saved "cgiurl" Nova back into the CGI fields of a ToolDefinition. After checking that
 * the node has exactly a "url" child followed by a "query" child, it copies the foreach,
 * windowforeach and method properties, maps the target to an open mode, and flattens the url child
 * into the URL text. processQuerySection then scans the flattened query for generated selected-row
 * expressions. Plain query text ahead of them is appended back onto the URL, and the field names
 * found become the selected fields.
 */
package com.velvedex.ncw.tooleditor.admin.builder;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tooleditor.admin.ToolDefinition;
import com.velvedex.ncw.tooleditor.admin.ToolEditorException;

import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The CGIDefinitionBuilder handles parsing and analyzing of a CGI Tool definition
 * and updates the fields in ToolDefinition.
 *
 */
class CGIDefinitionBuilder implements DisplayDefinitionBuilder, CGIToolConstants {

    /**
     * Looks for the following patterns:
     * 		&%24(selected_rows.<fieldname>)={$selected_rows.<fieldname>}
     */
    private static final Pattern GEN_EXPR_PATTERN = Pattern.compile("\\&?%24(selected_rows\\.(\\w+))=\\{\\$\\1\\}");
    /**
     * Flattens the url and query subtrees into text.
     */
    private DefinitionBuilderHelper _helper;

    CGIDefinitionBuilder() {
        _helper = new DefinitionBuilderHelper();
    }

    /**
     * cgiurl--+-url
     *		   \-query
     *
     * @throws ToolEditorException if invalid cgiurl nova component is received.
     */
    public void buildDefinition(Nova toolComp, ToolDefinition toolDef) throws ToolEditorException {
        if (!isValidCgiComp(toolComp)) {
            throw new ToolEditorException("Invalid CGI/URL component Nova:\n" + toolComp);
        }
        try {
            // Boolean.valueOf yields true only for "true" in any case; null or other text gives
            // false.
            String execForEach = (String) toolComp.getProperty("foreach");
            toolDef.setCgiExecForEach(Boolean.valueOf(execForEach));
            String winForEach = (String) toolComp.getProperty("windowforeach");
            toolDef.setCgiWinForEach(Boolean.valueOf(winForEach));
            toolDef.setCgiMethod((String) toolComp.getProperty("method"));
            String target = (String) toolComp.getProperty("target");
            // Only the exact value "_blank" means a new window; any other value, including null,
            // is kept as a specific window name.
            if ("_blank".equals(target)) {
                toolDef.setCgiOpen("cgiNewWin");
                toolDef.setCgiSpecWinName("");
            } else {
                toolDef.setCgiOpen("cgiSpecWin");
                toolDef.setCgiSpecWinName(target);
            }

            Nova urlNova = toolComp.getNovaAt(0);
            // Must run before processQuerySection, which reads this URL back and may append query
            // text to it.
            toolDef.setCgiUrl(_helper.flattenStructure(urlNova, true));

            Nova queryNova = toolComp.getNovaAt(1);
            processQuerySection(queryNova, toolDef);
        } catch (NoSuchItemException nsie) {
            throw new ToolEditorException(nsie);
        }
    }

    private boolean isValidCgiComp(Nova cgiComp) {
        if (cgiComp == null) return false;
        return "cgiurl".equals(cgiComp.getType())
                && cgiComp.getNovaCount() == 2
                && "url".equals(cgiComp.getNovaAt(0).getType())
                && "query".equals(cgiComp.getNovaAt(1).getType());
    }

    /**
     * Sets the url and fields properties based on the content of the query section.
     *
     * @throws NoSuchItemException if Nova iterating is invalid.
     */
    private void processQuerySection(Nova queryNova, ToolDefinition toolDef) throws NoSuchItemException {
        assert ("query".equals(queryNova.getType())) : "Wrong node type: " + queryNova.getType();

        // The pattern needs a "{$...}" part naming the same field as the "selected_rows." part.
        String flattenedQuery = _helper.flattenStructure(queryNova, true);
        Matcher fieldMatcher = GEN_EXPR_PATTERN.matcher(flattenedQuery);
        boolean firstMatch = true;
        // Example: query "a=1&%24selected_rows.host={$selected_rows.host}" first matches at index
        // 3, so the URL gains "?a=1" and the fields are {host}.
        int matchedStartIndex = 0;
        // HashSet collapses a field that is matched twice.
        Collection selectedFields = new HashSet();
        while (fieldMatcher.find()) {
            if (firstMatch) {
                matchedStartIndex = fieldMatcher.start();
                firstMatch = false;
            }
            String selField = fieldMatcher.group(2);
            if (selField != null) {
                selectedFields.add(selField);
            }
        }

        // plain query text before the generated field expressions is moved to the URL
        String url = toolDef.getCgiUrl();
        // A first match at index 0 appends nothing. With no match at all, a non-empty query is
        // appended whole. Text after the first match is never copied to the URL.
        if (matchedStartIndex > 0) {
            toolDef.setCgiUrl(url + '?' + flattenedQuery.substring(0, matchedStartIndex));
        } else if (flattenedQuery.length() > 0 && selectedFields.size() < 1) {
            toolDef.setCgiUrl(url + '?' + flattenedQuery);
        }
        toolDef.setCgiFieldsSelected(selectedFields);
    }
}
