/*
 * Parses a server prompt definition Nova into a value holder with a name, a type, string
 * parameters and an optional ordered value-to-label choice map. The package-private constructor
 * validates in order: non-null, type "prompt", result "ok". It then extracts name, type,
 * parameters and values, throwing IllegalArgumentException at the first problem. A constructed
 * Prompt therefore has a non-empty name and type and two non-null maps, both exposed as
 * unmodifiable views.
 */
package com.velvedex.ncw.applet.tools.store;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Prompt {

    private Map<String, String> _values;
    private Map<String, String> _parameters;
    private String _name;
    private String _type;

    Prompt(Nova promptDefNova) throws IllegalArgumentException {
        //Check for the obvious.
        if (promptDefNova == null) {
            throw new IllegalArgumentException("Null promptDefNova");
        }

        if (!"prompt".equals(promptDefNova.getType())) {
            throw new IllegalArgumentException("Invalid Prompt definition: " +
                                               promptDefNova);
        }

        //Check the response status.
        String respStatus = (String) promptDefNova.getProperty("result", "error");
        // A missing "result" property defaults to "error" and is rejected; the message then
        // carries resultcomment, or null when that is absent.
        if (!"ok".equals(respStatus)) {
            throw new IllegalArgumentException("Bad Prompt response: " +
                    promptDefNova.getProperty("resultcomment", null));
        }

        //Get the prompt name and type.
        extractName(promptDefNova);
        extractType(promptDefNova);

        //Get the parameters.
        extractParameters(promptDefNova);

        //Get the values (if any).
        extractValues(promptDefNova);
    }

    //Retrieves the prompt name.
    private void extractName(Nova promptDefNova) {
        String name = (String) promptDefNova.getProperty("name", null);
        // Null and the empty string are both rejected, so a stored name is never blank.
        if (name == null || "".equals(name)) {
            throw new IllegalArgumentException("Prompt name missing.");
        }
        _name = name;
    }

    //Retrieves the prompt type.
    private void extractType(Nova promptDefNova) {
        String type = (String) promptDefNova.getProperty("type", null);
        if (type == null || "".equals(type)) {
            throw new IllegalArgumentException("Prompt type missing.");
        }
        _type = type;
    }

    //Retrieves the prompt parameters as name-value pairs.
    private void extractParameters(Nova promptDefNova) {
        List<Nova> paramsNovas = promptDefNova.getChildrenByName("parameters");
        // Exactly one "parameters" child is required; having none or several makes the definition
        // invalid.
        if (paramsNovas.size() != 1) {
            throw new IllegalArgumentException("Invalid Prompt definition: " +
                                               promptDefNova);
        }

        Nova parameters = paramsNovas.get(0);
        String paramType = parameters.getType();
        if (!"parameters".equals(paramType)) {
            throw new IllegalArgumentException("Invalid parameters node type: " +
                                               paramType);
        }

        // Every property of the parameters node becomes one map entry, with its value cast to
        // String.
        Enumeration<String> paramNames = parameters.getPropertyNames();
        Map<String, String> paramsMap = new HashMap<String, String>(parameters.getChildrenCount());

        while (paramNames.hasMoreElements()) {
            String name = paramNames.nextElement();
            paramsMap.put(name, (String) parameters.getProperty(name, null));
        }
        _parameters = Collections.unmodifiableMap(paramsMap);
    }

    //Retrieves the prompt value options.
    private void extractValues(Nova promptDefNova) {
        //Zero or one "choice" nodes.
        List<Nova> choiceNovas = promptDefNova.getChildrenByName("choice");

        // Zero "choice" children give an empty value map; more than one is an error.
        if (choiceNovas.size() > 1) {
            throw new IllegalArgumentException("Invalid Prompt definition: " +
                                               promptDefNova);
        }

        if (choiceNovas.size() < 1) {
            _values = Collections.unmodifiableMap(new HashMap<String, String>());
            return;
        }

        Nova choiceNova = choiceNovas.get(0);
        String choiceType = choiceNova.getType();
        if (!"choice".equals(choiceType)) {
            throw new IllegalArgumentException("Invalid choice node type: " +
                                               choiceType);
        }

        //Found it; obtain name-value pairs.
        Map<String, String> values = new LinkedHashMap<String, String>();
        // LinkedHashMap keeps the items in definition order, which is the order callers see. Keys
        // are the value property and entries map to the label. A repeated value keeps its first
        // position but takes the later label.
        List<Nova> items = choiceNova.getChildrenByName("item");
        try {
            for (Nova itemNova : items) {
                values.put((String) itemNova.getProperty("value"),
                           (String) itemNova.getProperty("label")
                );
            }
        }
        catch (NoSuchItemException nsie) {
            // An item missing either its value or its label makes the whole choice set invalid.
            throw new IllegalArgumentException("Invalid choices: " + choiceNova);
        }
        _values = Collections.unmodifiableMap(values);
    }

    /**
     * Empty, never null, when the definition had no choice node.
     */
    public Map<String, String> getValues() {
        return _values;
    }

    public Map<String, String> getParameters() {
        return _parameters;
    }

    public String getName() {
        return _name;
    }

    public String getType() {
        return _type;
    }
}
