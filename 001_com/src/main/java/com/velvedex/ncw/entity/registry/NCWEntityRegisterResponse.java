package com.velvedex.ncw.entity.registry;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.entity.NCWEntityConstants;

/**
 * The answer to a register request: one "entity" child (name, group, status) per entity
 * registered or kept.
 */
public class NCWEntityRegisterResponse extends Nova implements NCWEntityConstants
{
    /**
     * Each register call adds exactly one "entity" child.
     */
    public NCWEntityRegisterResponse()
    {
        super("entityregisterresponse");
    }
}
