package com.velvedex.ncw.entity.store;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.Utility;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
  * Holds the transient entity stores, one per parent session id, and keeps
	* track of the child sessions registered under each parent session. A
	* parent's store is removed once its last child session is gone.
  */
public class NCWEntityStoreManager extends HashMap {
  /**
   * Created lazily under the class lock in getInstance.
   */
  private static NCWEntityStoreManager INSTANCE = null;

  /**
    * Manages the multitude of entity stores.
    */
  private NCWEntityStoreManager() {
  }

  public static synchronized NCWEntityStoreManager getInstance() {
    if (INSTANCE == null)
      INSTANCE = new NCWEntityStoreManager();

    return INSTANCE;
  }

  /**
    * Maintains a list of child session ids for each parent session id.
    */
  private HashMap _matchedSessionsLists = new HashMap();

  /**
    * Return an existing entity store, if one is associated with the
    * parentSessionId. Otherwise construct a new entity store associated
    * with the given parentSessionId. Also maintain a mapping of all
		* child-app-sessions for all parentSessionIds in a lookup map.
    */
  public synchronized NCWEntityStore getStore(Object parentSessionId, Object childSessionId) {
    // The HashMap is not synchronized; calls are serialised on this manager so only one store is
    // created for one parent session.
    NCWEntityStore store = (NCWEntityStore) get(parentSessionId);

    if (store == null) {
      store = new NCWEntityStore();
      put(parentSessionId, store);
      Utility.monitor(1, "NCW Created transient entity store for parentSessionId " + parentSessionId);
    }

    // Runs on every call, even when the store already existed, so every child session that asks is
    // recorded.
    validateMatchedSessionsList(parentSessionId, childSessionId);

    return store;
  }

  /**
    * Record the child session under the given parent session id in the
		* lookup map, if it is not already there.
    */
  protected void validateMatchedSessionsList(Object parentSessionId,
    Object childSessionId) {

    // List of child sessions already associated with parentSessionId
    List matchedSessions = getMatchedSessions(parentSessionId);

    // New list of associated child sessions for parentSessionId
    Vector list;

    // Create a new matched group if we find nothing.
    if (matchedSessions == null) {
      // The first child for a parent starts a new list holding just that child.
      list = new Vector();
      list.add(childSessionId);

      Utility.debug(2, "NCW validateMatchedSessions mapped " + childSessionId + " to parent session " + parentSessionId);
      _matchedSessionsLists.put(parentSessionId, list);

      // We found a group of matched sessions. See whether ours is in it.
    } else if (!matchedSessions.contains(childSessionId)) {

      Utility.debug(2, "NCW validateMatchedSessions mapped " + childSessionId + " to parent session " + parentSessionId);
      // Add this new sessionId to the associated list.
      matchedSessions.add(childSessionId);
    }
  }

  /**
    * Only allow addition of EntityStores
    */
  public Object put(Object key, Object value) {
    // Rejects anything but an entity store, null included, before it reaches the map.
    if (!(value instanceof NCWEntityStore))
      throw new ClassCastException("May only contain NCWEntityStore objects");

    return super.put(key, value);
  } // put

  public Nova getReport() {
    // Reads the singleton rather than this object; they are the same whenever this is the instance
    // from getInstance.
    Collection entityStores = getInstance().values();
    Nova report = new Nova("NCWEntityStoreManager Report");
    Iterator iterator = entityStores.iterator();
    NCWEntityStore entityStore;

    while (iterator.hasNext()) {
      try {
        entityStore = (NCWEntityStore) iterator.next();
        report.addNova(entityStore.toNova());
      } catch (Exception exception) {
        // A failing store is logged and skipped so the rest of the report is still produced.
        Utility.printStackTrace(exception);
      }
    }

    return report;
  } // getReport

  /**
    * Return the list of appSessions that are associated with the given
		* parentSession-id or null if none are found.
    */
  protected List getMatchedSessions(Object parentSessionId) {
    return (List) _matchedSessionsLists.get(parentSessionId);
  }

  /**
    * Drop the given app session from the sessions associated with its
		* parent session. When no associated sessions remain, the entity store
		* belonging to this parent and its session list are removed.
    */
  public synchronized void sessionPairDestroyed(Object parentSessionId, Object appSessionId) {

    List matchedSessions = getMatchedSessions(parentSessionId);
    if (matchedSessions != null) {
      // Removing an unknown app session changes nothing, but if the list is already empty the
      // store is still removed.
      matchedSessions.remove(appSessionId);

      if (matchedSessions.size() == 0) {

        Utility.monitor(1,
          "Removing entity store for parent session " + parentSessionId);
        // The store is only removed once the last child session of the parent is gone.
        remove(parentSessionId);
        _matchedSessionsLists.remove(parentSessionId);
      }
    }
  }

  /**
    * Remove the entity store stored under the given parent session id.
    */
  public Object remove(Object id) {
    return super.remove(id);
  }

}
