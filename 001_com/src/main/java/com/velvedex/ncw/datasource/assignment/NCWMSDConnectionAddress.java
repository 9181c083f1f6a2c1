package com.velvedex.ncw.datasource.assignment;

import com.velvedex.wave.utility.Utility;

/**
 * Address of a user's connection split across two servers, one for writes and one for reads. Both
 * keys must be set for equals() to report a match.
 */
class NCWMSDConnectionAddress extends NCWConnectionAddress {
	protected String _writeServerKey = null;
	protected String _readServerKey = null;

	/**
	 * toString method: converts the NCWMSDConnectionAddress to a string.
	 * 
	 * @return a string that has the write and read server keys of the NCWMSDConnectionAddress.
	 *  
	 */
	public String toString() {
		return ( "NCWMSDConnectionAddress(" + "write-server:" + getWriteServerKey() + ",read-server:" + getReadServerKey() + ")");
	}

	/**
	 * Compare the write and read server keys of two NCWMSDConnectionAddress objects.
	 * 
	 * @param connectionAddress
	 *            the NCWMSDConnectionAddress to compare to.
	 * @return true if both keys of the two objects are equal, false otherwise.
	 */
	public boolean equals( NCWConnectionAddress connectionAddress )
	{
		boolean isEqual = false;

		// An equal pair of keys in a different subclass never counts as equal.
		if( connectionAddress == null || !( connectionAddress instanceof NCWMSDConnectionAddress ))
			return false;

		// Only this object's keys are checked for null; a null key in the other address with
		// non-null keys here makes the comparison return false.
		if( getWriteServerKey() == null || getReadServerKey() == null )
		{
			Utility.monitor(1,"Part of Address is null!, writeServer :" + getWriteServerKey()+",readServer : " +  getReadServerKey());
			return false;
		}

		// Matching needs both keys to agree; the same read server with a different write server is
		// a different address.
		isEqual = getWriteServerKey().equals(((NCWMSDConnectionAddress) connectionAddress).getWriteServerKey()) && getReadServerKey().equals(((NCWMSDConnectionAddress) connectionAddress).getReadServerKey());
		return isEqual;
	}

	public String getReadServerKey()
	{
		return _readServerKey;
	}

	public void setReadServerKey(String key)
	{
		_readServerKey = key;
	}

	public String getWriteServerKey()
	{
		return _writeServerKey;
	}

	public void setWriteServerKey(String key)
	{
		_writeServerKey = key;
	}
}
