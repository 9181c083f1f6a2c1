/*
 * Stand-in for the licence server client's feature (com.velvedex.licence.Feature): the code of
 * the feature a licence is asked for.
 */
package com.velvedex.licence;

public class Feature
{
    private final String _featureCode;

    public Feature(String featureCode)
    {
        _featureCode = featureCode;
    }

    public String getFeatureCode()
    {
        return _featureCode;
    }
}
