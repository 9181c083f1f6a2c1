package com.velvedex.ncw;

import com.velvedex.ncoweb.nova.Nova;

/**
 * A report on an NCWObject; its content is a Nova tree that an NCWReportFormat turns into text.
 */
public interface NCWReport
{
    /**
     * NCWSimpleReport never returns null here.
     */
    Nova getContent();
}
