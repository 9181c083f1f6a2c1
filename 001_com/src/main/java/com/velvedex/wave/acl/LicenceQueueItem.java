/*
 * Holds one queued licence: the licence object, its Feature, a type code and the time it was
 * created in milliseconds since the epoch. The type code only changes the label in the debug log
 * and in toString, where 2 prints as read-only, 3 as desktop and any other value as unknown.
 */
package com.velvedex.wave.acl;

import com.velvedex.licence.Feature;
import com.velvedex.wave.utility.Utility;

import java.util.Date;

public class LicenceQueueItem implements SessionTypes {
  private Feature _userLicence = null;
  private Object _licence = null;
  private long _timeStamp = -1;
  private int _type = 0;

  public LicenceQueueItem(Object licence, Feature userLicence, int type) {
    _licence = licence;
    _userLicence = userLicence;
    _type = type;
    // Set once at construction; no method changes it afterwards.
    _timeStamp = new Date().getTime();
    // The type label is built only when debugging is on, so the switch does no work otherwise.
    if (Utility.debug()) {
      String licenceType = null;
      switch (_type) {
        case 2:
          {
            licenceType = "read-only";
            break;
          }
        case 3:
          {
            licenceType = "desktop";
            break;
          }
        default:
          {
            licenceType = "unknown";
            break;
          }
      }
      Utility.debug(9, "Queuing ( type=" + licenceType + " ) license with timestamp :" + _timeStamp);
    }
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Queued License( type=");
    switch (_type) {
      case 2:
        {
          buffer.append("read-only");
          break;
        }
      case 3:
        {
          buffer.append("desktop");
          break;
        }
      default:
        {
          buffer.append("unknown");
          break;
        }
    }
    buffer.append(" , timestamp=");
    buffer.append(_timeStamp);
    buffer.append(" )");
    return buffer.toString();
  }

  public Object getLicence() {
    return _licence;
  }

  public int getType() {
    return _type;
  }

  public Feature getFeature() {
    return _userLicence;
  }


  public long getTimeStamp() {
    return _timeStamp;
  }
}
