package com.velvedex.ncw.entity.engine;

/**
 * A request for the status of the entities of a group.
 */
public class NCWGroupStatusRequest extends NCWStatusRequest
{
    /**
     * Adds nothing; only its class distinguishes a group request.
     */
    public NCWGroupStatusRequest()
    {
    }
}
