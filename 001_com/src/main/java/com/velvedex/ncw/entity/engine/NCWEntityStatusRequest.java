package com.velvedex.ncw.entity.engine;

/**
 * A request for the status of one entity.
 */
public class NCWEntityStatusRequest extends NCWStatusRequest
{
    /**
     * Adds nothing; only its class distinguishes a single-entity request.
     */
    public NCWEntityStatusRequest()
    {
    }
}
