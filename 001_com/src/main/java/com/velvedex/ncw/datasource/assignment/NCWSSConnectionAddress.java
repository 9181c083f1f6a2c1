package com.velvedex.ncw.datasource.assignment;

import com.velvedex.ncw.datasource.NCWDataSourceException;

/**
 *  A class describing a connection address for a single server.
 *
 *  <p>
 *  An NCWSSConnectionAddress is the address of an single server.
 *
 *  @see         NCWMSDConnectionAddress
 *
 */
public class NCWSSConnectionAddress extends NCWConnectionAddress {
    private String key = null;

    /**
     *  toString method: converts the NCWSSConnectionAddress to a string.
     *
     *@return a string that has some details related to the NCWSSConnectionAddress.
     */
    public String toString()
    {
        return ( "NCWSSConnectionAddress(" + "server-key:" + getKey() + ")" );
    }


    /**
     *  Compare the key of two NCWSSConnectionAddress objects.
     *
     *@param connectionAddress  the NCWSSConnectionAddress to compare to.
     *@return true if the key of the two objects are equal, false otherwise.
     */
    public boolean equals( NCWConnectionAddress connectionAddress )
    {
        // A null argument also lands here, because instanceof is false for null.
        if( !(connectionAddress instanceof NCWSSConnectionAddress) )
            return false;

        // Throws NullPointerException if this key was never set, since the field starts as null
        // and only setKey() assigns it.
        return ( getKey().equals( ( (NCWSSConnectionAddress) connectionAddress ).getKey() ) );
    }

    /**
     *  Get the server key. This is a unique identifer for a
     *  server.
     *
     *@return the key.
     */
    public String getKey()
    {
        return key;
    }

    /**
     *  Sets the server key. This is a unique identifer for a
     *  server.
     *
     *@param key server key.
     */
    public void setKey( String key ) throws NCWDataSourceException
    {
        // Rejecting null here keeps getKey() non-null once set, which equals() relies on.
        if( key == null )
            throw new NCWDataSourceException( "NCWConnectionAddress.setKey(): key is null" );

        this.key = key;
    }

}
