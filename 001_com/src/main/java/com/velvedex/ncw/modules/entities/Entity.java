/*
 * Holds a name and lets JNDI bind it by reference, storing the name as an "EntityName" string
 * address with factory class "EntityFactory".
 */
package com.velvedex.ncw.modules.entities;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

public class Entity implements Referenceable {

	String name;

	public Entity(String n) {
		name = n;
	}

	public Reference getReference() throws NamingException {
		return new Reference("Entity",
				new StringRefAddr("EntityName", name), "EntityFactory", null);
	}

	public String getEntityName() {
		return name;
	}
}
