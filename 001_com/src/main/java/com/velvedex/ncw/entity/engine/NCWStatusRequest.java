package com.velvedex.ncw.entity.engine;

import com.velvedex.ncw.entity.NCWEntityConstants;

import java.util.HashMap;

/**
 * A request for the status of something (an entity or a group): "type", "name" or "groupname",
 * "attributes", "username", "session" and "container".
 */
public class NCWStatusRequest extends HashMap implements NCWEntityConstants
{
    /**
     * Keys and values are untyped. Readers cast what they take out, so a value of the wrong type
     * fails only when it is read.
     */
    public NCWStatusRequest()
    {
    }
}
