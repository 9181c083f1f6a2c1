/*
 * Stores prompts in the server prompt store and reads them back through the tool controller, as a
 * client request would, checking the choices each prompt type answers. ask wraps a
 * parameterRequest holding one prompt element in a root request for user root with a locale. It
 * takes the first child of the answer's first child as the prompt. labels turns that prompt's
 * first choice element into label=value pairs.
 */
package com.velvedex.ncw.tools.prompt;

import static com.velvedex.ncw.tools.ToolTestSupport.event;
import static com.velvedex.ncw.tools.ToolTestSupport.nova;
import static com.velvedex.ncw.tools.ToolTestSupport.request;
import static com.velvedex.ncw.tools.ToolTestSupport.with;
import static org.junit.Assert.assertEquals;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.NCWToolController;
import com.velvedex.ncw.tools.ToolTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Server prompts as the applet asks for them (parameterRequest{prompt(name)} to the tool
 * controller): fixed, dynamic and real-time dynamic choices from SQL, lookup files, translation.
 */
public class ServerPromptManagerTest
{
    /**
     * Each test method gets a new folder, which holds the lookup file and is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception
    {
        ToolTestSupport.init();
    }

    private static void store(Nova prompt) throws Exception
    {
        ServerPromptStoreManager.getInstance().addPrompt(new NCWPrompt(prompt));
    }

    private static Nova ask(String name, Locale locale)
    {
        Nova request = request("toolController", "root", with(new Nova("parameterRequest"), nova("prompt", "name", name)));
        // The locale goes on as an object property, and the translation test's German labels
        // depend on it.
        request.setProperty("locale", locale);
        return NCWToolController.getInstance().processTransaction(request).getNovaAt(0).getNovaAt(0);
    }

    private static String labels(Nova prompt)
    {
        // Only the first choice element is read; a prompt without one throws
        // IndexOutOfBoundsException.
        Nova choice = prompt.getChildrenByName("choice").get(0);
        StringBuffer labels = new StringBuffer();
        for (int i = 0; i < choice.getNovaCount(); i++)
            labels.append(choice.getNovaAt(i).getAttributeValueByName("label")).append('=')
                    .append(choice.getNovaAt(i).getAttributeValueByName("value")).append(' ');
        return labels.toString().trim();
    }

    @Test
    public void choicesFromSqlFileAndDefinition() throws Exception
    {
        String serial = event("prompt-1", "promptnode", 65534);
        // Both dynamic types run the same SQL, which selects Node then Serial. The first column
        // becomes the label and the second the value, giving promptnode=<serial>.
        for (String type : new String[] {"DynamicChoice", "RealTimeDynamicChoice"})
        {
            store(with(nova("prompt", "name", "nodes" + type, "type", type), nova("parameters", "label", "Node",
                    "order", "1", "sqlCommand", "select Node, Serial from alerts.status where Identifier = 'prompt-1';")));
            Nova prompt = ask("nodes" + type, Locale.ENGLISH);
            assertEquals("ok", prompt.getAttributeValueByName("result"));
            assertEquals("promptnode=" + serial, labels(prompt));
            // The answer keeps the parameters child but without its sqlCommand.
            assertEquals(null, prompt.getNovaAt(0).getAttributeValueByName("sqlCommand"));
        }

        File lookup = folder.newFile("lookup.txt");
        // The whitespace-only middle line is expected to be dropped, and each remaining line
        // serves as both label and value.
        Files.write(lookup.toPath(), Arrays.asList("first", "  ", "second"));
        store(with(nova("prompt", "name", "lookup", "type", "Lookup"),
                nova("parameters", "label", "Pick", "order", "1", "file", lookup.getPath())));
        assertEquals("first=first second=second", labels(ask("lookup", Locale.ENGLISH)));

        // A fixed choice is answered with the items exactly as stored.
        store(with(nova("prompt", "name", "fixed", "type", "FixedChoice"), nova("parameters", "label", "Fixed", "order", "1"),
                with(new Nova("choice"), nova("item", "label", "One", "value", "1"))));
        assertEquals("One=1", labels(ask("fixed", Locale.ENGLISH)));
    }

    /** Localized prompts take label and item labels from the promptdata and conversions bundles. */
    @Test
    public void translation() throws Exception
    {
        // With localized set to true and a German locale, Severity is expected as Schweregrad and
        // Critical as Kritisch. Minor stays Minor.
        store(with(nova("prompt", "name", "sevprompt", "type", "FixedChoice"),
                nova("parameters", "label", "Severity", "order", "1", "localized", "true"),
                with(new Nova("choice"), nova("item", "label", "Critical", "value", "5"), nova("item", "label", "Minor", "value", "3"))));
        Nova prompt = ask("sevprompt", Locale.GERMAN);
        assertEquals("Schweregrad", prompt.getNovaAt(0).getAttributeValueByName("label"));
        assertEquals("Kritisch=5 Minor=3", labels(prompt));
    }
}
