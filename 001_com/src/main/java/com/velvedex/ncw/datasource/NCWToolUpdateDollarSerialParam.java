package com.velvedex.ncw.datasource;

/**
 * The serials of all the rows a tool runs on ($selected_rows.serial). The rows the user may not
 * modify are taken out before the update runs (NCWUpdateRequestFactory).
 */
public class NCWToolUpdateDollarSerialParam extends NCWToolUpdateRowIDParam
{
}
