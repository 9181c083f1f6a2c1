package com.velvedex.ncw.tools.prompt;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Enriches a prompt by the use of an embedded SQL statement.
 * <p>
 * This is done by running the embedded SQL statement and extracting the
 * results to construct choice Novas.
 */
class DynamicChoiceAugmenter implements PromptAugmenter {
    /* (non-Javadoc)
     * @see com.velvedex.ncw.tools.prompt.PromptAugmenter#augment(com.velvedex.ncw.tools.prompt.NCWPrompt, com.velvedex.ncoweb.nova.Nova)
     */
    public void augment(NCWPrompt prompt, Nova promptReq) throws PromptAugmenterException {
        // Changes the definition held by the prompt in place, so the added choice becomes part of
        // the object returned to the caller.
        Nova promptDef = prompt.getDefinition();
        // Nova definition is <prompt><parameters/></prompt>
        assert (promptDef.getNovaCount() == 1) : "Child Novas != 1";

        Nova paramsNova = promptDef.getNovaAt(0);
        // The sql command should be specified in the parameter section
        String sqlStatement = (String)paramsNova.getAttributeValueByName(PromptConstants.PARAM_SQLCMD_PROP);
        // The datasource should be specified in the prompt request
        String dsName = (String)promptReq.getAttributeValueByName("datasource");

        // Both are required. The SQL comes from the stored definition and the datasource from the
        // client request, so one prompt can be run against different datasources.
        if ((sqlStatement == null) || (dsName == null)) {
            throw new PromptAugmenterException("Null sql/datasource: " + sqlStatement + "/" + dsName);
        }

        // Starts as an empty list so that a NoSuchItemException below leaves an empty, not null,
        // result for the usability check.
        List<Object[]> resultList = new ArrayList<Object[]>();
        try {
            resultList = getChoices(sqlStatement, dsName);

            // The SQL statement has served its purpose.
            paramsNova.removeProperty(PromptConstants.PARAM_SQLCMD_PROP);
        } catch (NCWDataSourceException dse) {
            LogFile.println("ERROR DynamicChoiceAugmenter.augment() Unable to obtain Prompt choices from datasource.");
            throw new PromptAugmenterException(dse);
        } catch (NoSuchItemException nsie) {
            // Raised only by removeProperty, after the query has already succeeded, so the results
            // are still used.
            Utility.printStackTrace(nsie);
        }

        // The choice is added before the checks, so the client always receives a choice node. It
        // is empty when there are no rows or too few columns.
        Nova choice = new Nova(PromptConstants.CHOICE_NODE);
        promptDef.addNova(choice);

        if (! resultListIsUsable(choice, resultList))
            return;

        for (Object[] row : resultList) {
            Nova item = new Nova(PromptConstants.ITEM_NODE);
            // Column 0 gives the label and column 1 the value. A null cell is reported as a
            // PromptAugmenterException.
            if ((row[PromptConstants.ITEM_LABEL_DYNCHOICE_COLUMN] == null) || (row[PromptConstants.ITEM_VALUE_DYNCHOICE_COLUMN] == null)) {
                throw new PromptAugmenterException("Null label/value in prompt SQL result row");
            }
            item.setProperty(PromptConstants.ITEM_LABEL_PROP, row[PromptConstants.ITEM_LABEL_DYNCHOICE_COLUMN].toString());
            item.setProperty(PromptConstants.ITEM_VALUE_PROP, row[PromptConstants.ITEM_VALUE_DYNCHOICE_COLUMN].toString());
            choice.addNova(item);
        }

        Utility.debug(5, "DynamicChoiceAugmenter.augment() Augmented Prompt: {0}", new Object[]{promptDef});
    }

    /**
     * Checks the result list is usable, marking the choice nova with an error result if the columns are too few.
     * @param choice The choice Nova.
     * @param choicesList The list of Choices.
     * @return true if there is data to use, false otherwise.
     */
    private boolean resultListIsUsable(Nova choice,  List<Object[]> choicesList) {
        // No rows is not an error: the choice stays empty and no error result is set on it.
        if (choicesList.size() < 1) {
            LogFile.println("WARNING DynamicChoiceAugmenter.resultListIsUsable() SQL result is empty.");
            return false;
        }
        // Sanity check - must be at least 2 columns, otherwise the SQL being used is wrong
        int len = choicesList.get(0).length;
        if (len > 2) {
            // Not an error, the extra columns are ignored.
            LogFile.println("WARNING DynamicChoiceAugmenter.resultListIsUsable() SQL result has > 2 columns: " + len);
        } else if (len < 2) {
            // The error result is set on the choice node, not on the response, so the overall
            // build still reports "ok".
            choice.setProperty("result", "invalidPromptName");
            choice.setProperty("resultcomment", "Prompt SQL result has incorrect number of columns. Need 2 found " + len);
            LogFile.println("ERROR DynamicChoiceAugmenter.resultListIsUsable() SQL result has < 2 columns: " + len);
            return false;
        }
        return true;
    }

    /**
     * Runs the SQL query against the named datasource.
     * @param sqlStatement SQL query string.
     * @param datasrcName The datasource name.
     * @return The List<Object[]> returned by the datasource.
     * @throws NCWDataSourceException
     */
    List<Object[]> getChoices(String sqlStatement, String datasrcName) throws NCWDataSourceException {
        // A new query request is made on every augment call; no results are cached.
        NCWDataSource ds = NCWDataSourceFactory.getInstance().getDataSource(datasrcName);

        NCWSimpleSQLQueryRequest sqlReq = new NCWSimpleSQLQueryRequest(sqlStatement);
        NCWSimpleSQLQueryResult res = (NCWSimpleSQLQueryResult)ds.doQuery(sqlReq);
        return res.getResultsList();
    }
}
