package com.velvedex.ncw.datasource;

import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWFieldDes;
import com.velvedex.ncw.datasource.db.NCWTableReference;

/**
 * Describes the fields of the tables of a data source.
 */
public interface NCWDBMetaDataProvider
{
    /**
     * @return the descriptor of the field, or null if the table has no such field
     */
    NCWFieldDes getFieldDescriptor(NCWFieldAddress address) throws NullPointerException, IllegalArgumentException;

    /**
     * The descriptors of every field of the referenced table.
     */
    NCWFieldDes[] getFieldDescriptors(NCWTableReference tableRef) throws NullPointerException, IllegalArgumentException;

    /**
     * Answers with a boolean where getFieldDescriptor would give null for a missing field.
     */
    boolean fieldExists(NCWFieldAddress address);

    /**
     * @return the field names of the table in table order and in their own case
     */
    String[] getFieldNames(NCWTableReference tableRef) throws NullPointerException, IllegalArgumentException,
            NCWDataSourceException;
}
