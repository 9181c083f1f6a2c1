package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;

/**
 * Turns one component of a tool in the new (structured) format into the old,
 * flat format.
 */
interface New2OldTransformer
{
    /**
     * Returns the old-format component built from newComponent.
     */
    public Nova transformComponent(Nova newComponent, TransformerExtData extData);
}
