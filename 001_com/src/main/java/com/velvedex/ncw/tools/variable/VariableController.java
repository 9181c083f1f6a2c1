package com.velvedex.ncw.tools.variable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide singleton that asks each registered store in turn.
 */
public class VariableController {
  protected List _varSources;

  private static VariableController _INSTANCE;

  private VariableController() {
    _varSources = new ArrayList(7);

    //register all the inbuilt Variable Stores
    _varSources.add(new StaticVariableStore());
    _varSources.add(new DSVariableStore());
  }

  public NCWVariable getVariable(NCWVarRequest request) {
    assert request != null;
    //get all the var sources and fire off the request until we have an answer
    NCWVariable ncwVar = null;
    Iterator stores = _varSources.iterator();
    // Stops at the first non-null answer; null comes back only when every store returns null.
    while (stores.hasNext() && ncwVar == null) {
      VariableStore store = (VariableStore)stores.next();
      ncwVar = store.getVariable(request);
    }

    return ncwVar;
  }

  /**
   * Return the list of Strings containing all the varible names in the system.
   * This is just a way to find out what is available at runtime for a particular installation.
   * @return List a list of strings containig all variables names.
   */
  public List getVariableNames() {
    //this is just a simple implementation that collects the names from all the stores that
    //are present...
    List varNames = new ArrayList(17);
    Iterator stores = _varSources.iterator();
    while (stores.hasNext()) {
      VariableStore store = (VariableStore)stores.next();
      // Names are concatenated store by store without removing duplicates, so a name served by
      // both stores appears twice.
      varNames.addAll(store.getVariableNames());
    }

    return varNames;
  }

  /**
   * Synchronized so that concurrent first calls build only one instance.
   */
  public static final synchronized VariableController getInstance() {
    if (_INSTANCE == null) {
      _INSTANCE = new VariableController();
    }

    return _INSTANCE;
  }
}
