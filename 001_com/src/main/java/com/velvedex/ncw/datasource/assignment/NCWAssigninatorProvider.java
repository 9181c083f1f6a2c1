package com.velvedex.ncw.datasource.assignment;

import java.util.List;

/**
 * Gives an NCWAssigninator the read servers to hand out.
 */
public interface NCWAssigninatorProvider
{
    /**
     * The list is untyped, so a wrong element type shows up only when a caller casts it.
     */
    List getReadServerList();
}
