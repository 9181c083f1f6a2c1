package com.velvedex.ncw.tools.prompt;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Enriches a prompt by the use a specified file with a list of values.
 */
public class LookupAugmenter implements PromptAugmenter {
    /* (non-Javadoc)
     * @see com.velvedex.ncw.tools.prompt.PromptAugmenter#augment(com.velvedex.ncw.tools.prompt.NCWPrompt, com.velvedex.ncoweb.nova.Nova)
     */
    public void augment(NCWPrompt prompt, Nova promptReq) throws PromptAugmenterException {
        Nova promptDef = prompt.getDefinition();
        // Nova definition is <prompt><parameters/></prompt>
        assert (promptDef.getNovaCount() == 1) : "Child Novas != 1";

        // Assertions run only when enabled; otherwise a definition with another first child is
        // read as if it were parameters.
        Nova paramsNova = promptDef.getNovaAt(0);
        String paramsType = paramsNova.getType();
        assert (PromptConstants.PARAM_NODE.equals(paramsType)) : "Wrong node type: " + paramsType;

        // The file path should be specified in the parameter section
        String filePath = (String)paramsNova.getAttributeValueByName(PromptConstants.PARAM_FILE_PROP);
        if (filePath == null)
            throw new PromptAugmenterException("Null file path");

        List<String> fileContent = new ArrayList<String>();
        try {
            fileContent = getFileContent(filePath);
            // The file path is removed after a successful read so that it is not sent back to the
            // client.
            paramsNova.removeProperty(PromptConstants.PARAM_FILE_PROP);
        } catch (IOException ioe) {
            LogFile.println("ERROR LookupAugmenter.augment() Unable to obtain Prompt choices from file: " + filePath);
            throw new PromptAugmenterException(ioe);
        } catch (NoSuchItemException nsie) {
            // Raised only by removeProperty, after the file was read, so the lines are still used.
            Utility.printStackTrace(nsie);
        }

        // Check list is usable.
        if (fileContent.size() < 1) {
            LogFile.println("WARNING LookupAugmenter.augment() File is empty.");
            return;
        }

        Nova choice = new Nova(PromptConstants.CHOICE_NODE);
        promptDef.addNova(choice);

        // Both label and value of each item are set to the line.
        for (String line : fileContent) {
            Nova item = new Nova(PromptConstants.ITEM_NODE);
            item.setProperty(PromptConstants.ITEM_LABEL_PROP, line);
            item.setProperty(PromptConstants.ITEM_VALUE_PROP, line);
            choice.addNova(item);
        }

        Utility.debug(5, "LookupAugmenter.augment() Augmented Prompt: {0}", new Object[]{promptDef});
    }

    /**
     * Obtains the lines from the specified file. Lines that are blank after trimming are skipped; the other
     * lines are saved untrimmed to the returned list.
     *  
     * @param filePath The name of the file to read.
     * @return The list of lines, but with no cr/lf characters.
     * @throws IOException
     */
    private List<String> getFileContent(String filePath) throws IOException {
        List<String> content = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            // FileReader uses the platform default character encoding.
            reader = new BufferedReader(new FileReader(new File(filePath)));

            String line = null;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Blank lines are skipped, but other lines keep their leading and trailing spaces,
                // which then become part of both the label and the value.
                if (trimmed.length() < 1)
                    continue;

                content.add(line);
            }
        } finally {
            // Closes the reader on every path, including a read failure part way through the file.
            if (reader != null)
                reader.close();
        }

        return content;
    }
}
