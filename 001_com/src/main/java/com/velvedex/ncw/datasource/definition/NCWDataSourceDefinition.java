package com.velvedex.ncw.datasource.definition;

/**
 * A named data source as defined in the definitions file. The type code (-101 single server,
 * -100 multi server) picks the generator that builds it.
 */
public abstract class NCWDataSourceDefinition
{
    protected String _name = null;
    /**
     * Enabled unless set otherwise; the factory disables only on enabled="false".
     */
    protected boolean _enabled = true;

    /**
     * -101 is a single server and -100 a multi server. The code picks the generator.
     */
    public abstract int getType();

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }
}
