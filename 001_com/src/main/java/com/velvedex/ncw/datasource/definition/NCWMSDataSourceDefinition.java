/*
 * Holds the extra settings of a multi server datasource on top of the single server definition:
 * the set of read servers and the failback resync wait time. Reporting type -100 instead of -101
 * lets the connection generator tell the two apart.
 */
package com.velvedex.ncw.datasource.definition;

public class NCWMSDataSourceDefinition extends NCWSSDataSourceDefinition {
    protected NCWReadCloudDefinition _readCloudDefinition = null;
    /**
     * Stays zero until the factory sets it, and the factory only stores values of at least 5.
     */
    protected long _failBackResyncWaitTime = 0;

    public NCWMSDataSourceDefinition() {
        super();
    }

    public long getFailBackResyncWaitTime() {
        return _failBackResyncWaitTime;
    }

    public void setFailBackResyncWaitTime(long failBackResyncWaitTime) {
        _failBackResyncWaitTime = failBackResyncWaitTime;
    }

    // Type code of a multi server datasource
    public int getType() {
        return -100;
    }

    public NCWReadCloudDefinition getNCWReadCloudDefinition() {
        return _readCloudDefinition;
    }

    public void setNCWReadCloudDefinition(NCWReadCloudDefinition readCloudDefinition) {
        _readCloudDefinition = readCloudDefinition;
    }
}
