package com.velvedex.ncw.entity.engine;

import com.velvedex.ncw.entity.NCWEntityConstants;
import com.velvedex.wave.utility.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provider of the entity status requests.
 */
public class NCWEntityStatusRequestProvider extends HashMap
    implements NCWEntityConstants {

  public NCWEntityStatusRequestProvider() {
  }

  /**
   * Get list of requests needed to execute the whole request here.
   * @return a List of NCWStatusRequest objects that represents the request.
   */
  public List getRequests() {
    // Entity requests come first, then group requests. A missing key adds nothing.
    List l_requestList = new Vector();

    // prepare the entity request section
    populateEntityRequestList( (String) this.get("entities"),
                               "entities", l_requestList);
    populateEntityRequestList( (String) this.get("groups"),
                               "groups", l_requestList);

    return l_requestList;
  }

  /**
   * Populates the entity request list with the supplied list of entity names
   * the type determines which type of entity its supposed to be.
   */
  protected void populateEntityRequestList(String p_listIn, String p_type,
                                           List p_requestList) {
    // Names are not trimmed, so "a, b" yields the name " b". Empty tokens are skipped by the
    // tokenizer.
    if (p_listIn != null) {
      StringTokenizer l_st = new StringTokenizer(p_listIn, ",");
      while (l_st.hasMoreTokens()) {
        NCWStatusRequest l_request = null;
        String l_name = l_st.nextToken();
        if ("entities".equals(p_type)) {
          l_request = new NCWEntityStatusRequest();
          l_request.put("type", "entity");
          l_request.put("name", l_name);
        } else if ("groups".equals(p_type)) {
          l_request = new NCWGroupStatusRequest();
          l_request.put("type", "group");
          l_request.put("groupname", l_name);
        } else
          Utility.debug(1,
              "NCWEntityStatusRequestProvider.populateEntityRequestList() " +
              "unrecognized type" + p_type);
        // now if the request is not null then pass on the attributes
        if (l_request != null) {
          // The shared values are copied onto every request. A key absent from this map is put as
          // null.
          l_request.put("attributes", this.get("attributes"));
          l_request.put("username", this.get("username"));
          l_request.put("session", this.get("session"));
          l_request.put("container", this.get("container"));
          p_requestList.add(l_request);
        }
      }
    }
  }

}
