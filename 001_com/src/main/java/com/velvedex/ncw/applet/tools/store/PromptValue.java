package com.velvedex.ncw.applet.tools.store;

/**
 * Contains the prompt value used at runtime as well as the converted value for a lookup like conversion.
 */
public class PromptValue
{
    /**
     * @param value      the prompt value, cannot be null
     * @param conversion optional conversion value
     * @throws IllegalArgumentException if the value is null
     */
    public PromptValue(String value, String conversion) throws IllegalArgumentException
    {
        // Only the value is required; conversion may be null, for example for plain string
        // prompts.
        if (value == null)
        {
            throw new IllegalArgumentException("Prompt value cannot be null");
        }
        _value = value;
        _conversion = conversion;
    }

    /**
     * @return the prompt value at runtime (as opposed to display value)
     */
    public String getValue()
    {
        return _value;
    }

    /**
     * @return the conversion value
     */
    public String getConversion()
    {
        return _conversion;
    }

    private String _value;
    private String _conversion;
}
