/*
 * Builds a Nova node named entitystatusresponse whose timestamp property is set once, at
 * construction, from the shared time provider.
 */
package com.velvedex.ncw.entity.engine;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.NCWStatusConstants;
import com.velvedex.ncw.entity.NCWEntityConstants;
import com.velvedex.ncw.utility.NCWTimeProvider;

/**
 * A stock status response.
 */
public class NCWEntityStatusResponse extends Nova
  implements NCWEntityConstants, NCWStatusConstants
{
  public NCWEntityStatusResponse()
  {
    super("entitystatusresponse");
    // Concatenating with the empty string turns the current time into its string form for
    // setProperty.
    this.setProperty("timestamp",
        "" + NCWTimeProvider.getInstance().getCurrentTime());
  }
}
