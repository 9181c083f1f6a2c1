package com.velvedex.ncw.datasource.assignment;

import java.io.Serializable;

/**
 * The server(s) a user's connection session uses.
 */
public abstract class NCWConnectionAddress implements Serializable
{
    /**
     * @return a text naming the address
     */
    public String getKey()
    {
        // By default the key is toString, so two addresses share a key when their texts match.
        return toString();
    }
}
