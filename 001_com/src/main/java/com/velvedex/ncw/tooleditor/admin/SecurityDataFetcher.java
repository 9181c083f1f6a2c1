/*
 * Returns the groups from NCWGroupManager wrapped as a fixed-size List.
 */
package com.velvedex.ncw.tooleditor.admin;

import com.velvedex.ncw.acl.NCWGroupManager;

import java.util.Arrays;
import java.util.List;

class SecurityDataFetcher {

  List getAllGroups() {
    return Arrays.asList(NCWGroupManager.getGroups());
  }
}
