/*
 * Stand-in for the portal security service's facade (com.ibm.tivoli.nam.security
 * .IDCISecurityFacade): users, roles, groups and log-in. FileSecurityFacade implements it.
 */
package com.ibm.tivoli.nam.security;

import com.ibm.tivoli.nam.security.exceptions.DCIGroupException;
import com.ibm.tivoli.nam.security.exceptions.DCISecurityException;
import com.ibm.tivoli.nam.security.exceptions.DCIUserException;

import java.util.Collection;

import javax.security.auth.login.LoginContext;

public interface IDCISecurityFacade
{
    /** Every user. */
    Collection<String> getUsersAsCollection() throws DCIUserException;

    /** The users in any of the given groups. */
    Collection<String> getUsersAsCollection(String[] groups) throws DCIUserException;

    /** The users that have any of the given roles. */
    Collection<String> getUsersInRoleAsCollection(String[] roles) throws DCIUserException;

    boolean hasRole(String user, String role) throws DCIUserException;

    String getPassword(String user) throws DCIUserException;

    boolean userExists(String user) throws DCIUserException;

    boolean inGroup(String user, String group) throws DCIGroupException;

    String[] getGroups() throws DCIGroupException;

    String[] getUserGroups(String user) throws DCIGroupException;

    boolean groupExists(String group) throws DCIGroupException;

    /** A log-in context whose login() checks the user's password. */
    LoginContext loginContext(String user, String password) throws DCISecurityException;
}
