package com.velvedex.wave.fvbuilder;

/**
 * A filter or view of a user's or the global box, built for one data source.
 */
public interface Data
{
    /**
     * @return the name of the data source (Object Server) the entry was built for
     */
    public String getOs();

    /**
     * Names the data source the entry is built for, as getOs returns it.
     */
    public void setOs(String os);
}
