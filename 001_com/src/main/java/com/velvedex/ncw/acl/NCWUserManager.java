package com.velvedex.ncw.acl;

import com.ibm.tivoli.nam.security.DCISecurityFactory;
import com.ibm.tivoli.nam.security.IDCISecurityFacade;
import com.ibm.tivoli.nam.security.exceptions.DCIUserException;

import java.util.Collection;

/**
 * Static front for user and role queries on the shared DCI security facade; it cannot be
 * instantiated.
 */
public class NCWUserManager {

	/**
	 * These role names are public and not final, so any caller can reassign them, which changes
	 * the filters used below.
	 */
	public static String NCW_ADMIN = "ncw_admin";
	public static String NCW_USER = "ncw_user";
	public static String NCW_DT = "netcool_rw";
	public static String NCW_RO = "netcool_ro";
	private static IDCISecurityFacade dciSecurityFacade = DCISecurityFactory.getSecurityFacade();

	private NCWUserManager() {
	}

	public static Collection<String> getUsers() throws DCIUserException {
		return dciSecurityFacade.getUsersAsCollection();
	}

	public static boolean hasRole(final String userName, final String role) throws DCIUserException {
		return dciSecurityFacade.hasRole(userName, role);
	}

	public static String getPassword(final String userName) throws DCIUserException {
		return dciSecurityFacade.getPassword(userName);
	}

	public static boolean userExists(final String user) {
		try {
			return dciSecurityFacade.userExists(user);
		} catch (DCIUserException e) {
			// A lookup failure is reported as false, which looks the same as a user that does not
			// exist.
			return false;
		}
	}

	/**
	 * Get all the Webtop users who have the given roles
	 * 
	 * @param rolesFilter
	 *            The roles to filter with
	 * @return List of Webtop user names
	 * @throws DCIUserException
	 */
	public static Collection<String> getUsersInRole(String[] rolesFilter) throws DCIUserException {
		return dciSecurityFacade.getUsersInRoleAsCollection(rolesFilter);
	}
	
	/**
	 * Get all the users who's role fits NCW_USER or NCW_ADMIN
	 * 
	 * @see NCWUserManager#getWebtopUsers
	 * @see NCWUserManager#getWebtopAdminUsers
	 * 
	 * @throws DCIUserException
	 */
	public static Collection<String> getAllWebtopUsers() throws DCIUserException {
		// The result contains users with either role, as far as the facade treats several roles as
		// a union.
		String[] roleFilter = new String[] { NCW_USER, NCW_ADMIN };

		return getUsersInRole(roleFilter);
	}
	
	/**
	 * Get all the WebTop users that have the standard NCW_USER role
	 * 
	 * @see NCWUserManager#getAllWebtopUsers
	 * @see NCWUserManager#getWebtopAdminUsers
	 * 
	 * @throws DCIUserException
	 */
	public static Collection<String> getWebtopUsers() throws DCIUserException {
		String[] roleFilter = new String[] { NCW_USER };

		return getUsersInRole(roleFilter);
	}

	/**
	 * Get all the WebTop users that have the standard NCW_ADMIN role
	 * 
	 * @see NCWUserManager#getAllWebtopUsers
	 * @see NCWUserManager#getWebtopUsers
	 * 
	 * @throws DCIUserException
	 */
	public static Collection<String> getWebtopAdminUsers() throws DCIUserException {
		String[] roleFilter = new String[] { NCW_ADMIN };

		return getUsersInRole(roleFilter);
	}

}
