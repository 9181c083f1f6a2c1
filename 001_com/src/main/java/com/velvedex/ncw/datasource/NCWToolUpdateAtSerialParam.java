package com.velvedex.ncw.datasource;

/**
 * The serial of the one row a tool runs on (@Serial).
 */
public class NCWToolUpdateAtSerialParam extends NCWToolUpdateRowIDParam
{
}
