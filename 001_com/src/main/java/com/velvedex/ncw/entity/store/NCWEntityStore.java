package com.velvedex.ncw.entity.store;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.entity.NCWEntity;
import com.velvedex.ncw.entity.NCWEntityConstants;
import com.velvedex.ncw.entity.registry.NCWEntityRegisterRequest;
import com.velvedex.ncw.entity.registry.NCWEntityRegisterResponse;
import com.velvedex.ncw.utility.NCWTimeProvider;
import com.velvedex.wave.entity.EntityFiltered;
import com.velvedex.wave.utility.Utility;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
  * A concurrent map that contains a collection of EntityFiltered objects
	* arranged by name.
  */
public class NCWEntityStore extends ConcurrentHashMap implements NCWEntityConstants {

  /**
    * Time of last access to this store.
    */
  protected long _lastAccessTime = NCWTimeProvider.getInstance().getCurrentTime();

  /**
    * Get a list of entity names in a given group.
    */
  public List getEntitiesInGroup(String groupName) {
    // Any lookup, even a read-only query, counts as access and pushes the last access time
    // forward.
    updateLastAccessTime();

    Vector names = new Vector();

    Collection values = values();
    Iterator iterator = values.iterator();

    EntityFiltered entityFiltered;

    while (iterator.hasNext()) {
      entityFiltered = (EntityFiltered) iterator.next();

      // A group name of "*" matches every entity, including those whose group is null; a null
      // groupName throws NullPointerException.
      if (groupName.equals(entityFiltered.getGroup()) ||
        "*".equals(groupName)) {
        names.add(entityFiltered.getName());
      }
    }

    // The result is a fresh Vector, so removing entities from the store while walking it is safe
    // for callers such as removeGroups.
    return names;
  }

  /**
    * Check for the existence of the given group within this store.
		* @return true if the group exists in the store.
    */
  public boolean groupExists(String groupName) {
    updateLastAccessTime();

    boolean found = false;
    EntityFiltered entityFiltered;

    /*
     * If we're given the wildcard for the group name then we'll assume it does
     * exist.
     */
    if ("*".equals(groupName)) {
      // The wildcard counts as existing even when the store is empty.
      found = true;
    } else {
      Collection values = values();
      Iterator iterator = values.iterator();

      while (iterator.hasNext()) {
        entityFiltered = (EntityFiltered) iterator.next();

        // An entity with a null group never matches here, so a null group cannot be found by name.
        if (groupName.equals(entityFiltered.getGroup())) {
          found = true;
          break;
        }
      }
    }

    return found;
  }

  /**
    * Get the contents of this store in grouped Nova format.
    */
  public Nova toNova() {
    updateLastAccessTime();

    Nova containerWrapper = new Nova("transiententities"); // The entities element
    Nova groupWrapper;
    NCWEntity entityWrapper;

    Map groupMap = new HashMap();
    String groupName;

    Set keys = keySet();
    Iterator iterator = keys.iterator();
    String key;
    EntityFiltered entityFiltered;

    while (iterator.hasNext()) {
      key = (String) iterator.next();
      // get() is overridden, so each lookup also refreshes the last access time.
      entityFiltered = (EntityFiltered) get(key);

      entityWrapper = new NCWEntity();
      groupName = entityFiltered.getGroup();

      // Retrieve a wrapper for the group. If it does not yet exist, construct
      // it and stick it in our Map and the container.
      groupWrapper = (Nova) groupMap.get(groupName);

      if (groupWrapper == null) {
        groupWrapper = new Nova("group");
        groupName = (groupName == null) ? "default" : groupName;
        groupWrapper.setProperty("name", groupName);
        groupMap.put(groupName, groupWrapper);
        containerWrapper.addNova(groupWrapper); // Container contains groups
      }

      entityWrapper.setSource(entityFiltered);
      groupWrapper.addNova(entityWrapper); // Group wrapper contains entities
    }

    return containerWrapper;
  }

  /**
    * Ask all entities in this store to smudge themselves.
    */
  public void smudge() {
    if (Utility.debug())
      Utility.debug(10, "NCWEntityStore.smudge(): Smudging " + size() + " entities...");

    // Iteration runs over a live view of the concurrent map, so entries added or removed during
    // smudging may or may not be visited, and no exception is thrown.
    Set keys = keySet();
    Iterator iterator = keys.iterator();
    String key;
    EntityFiltered entityFiltered;

    while (iterator.hasNext()) {
      key = (String) iterator.next();
      // If the entry was removed between reading the key and this get, entityFiltered is null and
      // smudge throws NullPointerException.
      entityFiltered = (EntityFiltered) get(key);
      entityFiltered.smudge();
    }
  } // smudge

  /**
    * Implement an override of the get method in order to track last-access time.
    */
  public Object get(Object key) {
    updateLastAccessTime();

    return super.get(key);
  } // get(Object)

  /**
    * Override insertion method to track our last access time.
    */
  public Object put(Object key, Object value) {
    updateLastAccessTime();

    return super.put(key, value);
  } // put

  /**
    * Override truncation method to track our last access time.
    */
  public void clear() {
    updateLastAccessTime();

    super.clear();
  } // clear

  /**
    * Override removal method to track our last access time.
    */
  public Object remove(Object key) {
    updateLastAccessTime();

    return super.remove(key);
  }

  /**
    * Remove a value from this store and record it with an entity marker in
		* the given response.
    */
  public Object remove(Object key, NCWEntityRegisterResponse response) {
    // Goes through the overridden remove so the last access time is updated; a missing key yields
    // null and adds nothing to the response.
    Object val = remove(key);

    if (val != null) {
      EntityFiltered entityFiltered = (EntityFiltered) val;
      Nova result = new Nova("entity");

      result.setProperty("status", "removed");
      result.setProperty("name", entityFiltered.getName());
      result.setProperty("group", entityFiltered.getGroup());

      response.addNova(result);
    }

    return val;
  }

  /**
    * Register the current time as our last access time.
    */
  protected void updateLastAccessTime() {
    // Every read and write method calls this, so the store's age reflects its most recent use, not
    // its creation.
    _lastAccessTime = NCWTimeProvider.getInstance().getCurrentTime();
  } // updateLastAccessTime

  /**
    * Return the last access time of this store.
    */
  public long getLastAccessTime() {
    return _lastAccessTime;
  } // getLastAccessTime

  /**
    * Handle the removal of entities by name and add status records to the given
		* response nova collection.
    */
  protected void removeEntities(String entities, NCWEntityRegisterResponse response) {
    if (entities != null) {
      // Only an exact "*" clears all; a list such as "a,*" removes an entity literally named "*".
      if ("*".equals(entities)) {
        this.clear(response);
      } else {
        // Empty tokens are skipped by StringTokenizer, so "a,,b" removes only a and b; spaces are
        // kept as part of the name.
        StringTokenizer tokenizer = new StringTokenizer(entities, ",");

        while (tokenizer.hasMoreTokens()) {
          remove(tokenizer.nextToken(), response);
        }
      }
    }
  }

  /**
    * Handle the removal of entities by group name and add status records to the
		* given response nova collection.
    */
  protected void removeGroups(String groups, NCWEntityRegisterResponse response) {
    if (groups != null) {
      StringTokenizer tokenizer = new StringTokenizer(groups, ",");
      String groupName;

      // Enumerate our group tokens
      while (tokenizer.hasMoreTokens()) {
        groupName = tokenizer.nextToken();

        // A "*" token lists every entity, so "*" inside a comma list still removes everything.
        List entities = getEntitiesInGroup(groupName);
        Iterator iterator = entities.iterator();
        String entityName;

        // For each entity in the group, attempt removal
        while (iterator.hasNext()) {
          entityName = (String) iterator.next();

          remove(entityName, response);
        }
      }
    }
  }

  /**
    * Process a remove request for this store
    */
  public void processRemoveRequest(NCWEntityRegisterRequest request,
    NCWEntityRegisterResponse response) {

    String entities = (String) request.get("entities");
    String groups = (String) request.get("groups");

    // A wildcard in either parameter clears the whole store and the other parameter is ignored.
    if ("*".equals(entities) || "*".equals(groups)) {
      clear(response);
    } else {
      // Entities are removed before groups, so an entity named in both gets only one removal
      // record.
      removeEntities(entities, response);
      removeGroups(groups, response);
    }
  } // processRemoveRequest

  /**
    * Clear the object and record the removal in the given collection
    */
  public void clear(NCWEntityRegisterResponse response) {
    // Unlike clear(), this does not update the last access time.
    Collection values = values();
    Iterator iterator = values.iterator();
    EntityFiltered entityFiltered;
    Nova result;

    while (iterator.hasNext()) {
      entityFiltered = (EntityFiltered) iterator.next();
      result = new Nova("entity");
      result.setProperty("status", "removed");
      result.setProperty("name", entityFiltered.getName());
      result.setProperty("group", entityFiltered.getGroup());
      response.addNova(result);
    }

    // Entries added after iteration began are dropped without a removal record.
    super.clear();
  }

} // NCWEntityStore
