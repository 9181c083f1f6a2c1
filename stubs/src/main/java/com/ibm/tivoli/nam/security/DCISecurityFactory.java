/*
 * Stand-in for the portal security service's factory (com.ibm.tivoli.nam.security
 * .DCISecurityFactory): hands out the one facade, which reads the container's users file.
 */
package com.ibm.tivoli.nam.security;

public class DCISecurityFactory
{
    private static final IDCISecurityFacade FACADE = new FileSecurityFacade();

    private DCISecurityFactory()
    {
    }

    public static IDCISecurityFacade getSecurityFacade()
    {
        return FACADE;
    }
}
