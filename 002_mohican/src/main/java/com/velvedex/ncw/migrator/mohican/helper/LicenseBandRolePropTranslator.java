package com.velvedex.ncw.migrator.mohican.helper;

import com.velvedex.ncw.migrator.mohican.util.SimpleLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of TaskPropsTranslator to transform the password and
 * license_band values of the old allusers file into a "name" property with
 * the appropriate role name value.
 * A license_band value of "0" is translated to "netcool_ro", while "1" or
 * "2" are translated to "netcool_rw". Unrecognized values give "netcool_ro".
 * If license_band is missing, the role is derived from the password.
 */
public class LicenseBandRolePropTranslator implements TaskPropsTranslator {

   private final static String CLASSNAME = "LicenseBandRolePropTranslator";

   private final static String RW_ROLE = "netcool_rw";
   private final static String RO_ROLE = "netcool_ro";

   private SimpleLogger _logger;

   public LicenseBandRolePropTranslator() {
      _logger = SimpleLogger.getInstance();
   }

   /**
    * This method will transform the password and license_band values in the
    * propsMap into a name property which will be added to a new returned
    * map.
    */
   public Map translateTaskProps(Map propsMap) {

      // The result holds only "name"; the input properties are not carried over.
      Map translatedMap = new HashMap();
      String role = null;

      String licenseBand = (String) propsMap.get("license_band");
      // The comparisons are exact with no trimming, so " 1" is treated as unrecognized.
      if ("0".equals(licenseBand)) {
         role = RO_ROLE;
      }
      else if ("1".equals(licenseBand)
            || "2".equals(licenseBand)) {
         role = RW_ROLE;
      }
      else if (licenseBand == null) {
         // Only an absent license_band falls back to the password; every other value is decided
         // above.
         role = handleNullLicenseBand(propsMap);
      }
      else {
         _logger.log(1, CLASSNAME, 
            "license_band property contains unrecognized value: " + 
            licenseBand + ". Setting role to \"" + RO_ROLE + 
            "\" and \"ncw_user" + 
            "\" for user: " + propsMap.get("name"));

         // Any unrecognized value, such as "3", gets the read-only role.
         role = RO_ROLE;
      }

      translatedMap.put("name", role);
      return translatedMap;
   }

   /**
    * This method will handle the following scenarios where the value of the
    * license_band property is null:
    *
    * <p>Scenario 1:
    * If the password is set to "*" or "%", the role will be netcool_rw.
    * </p>
    *
    * <p>Scenario 2:
    * If the password is something else or non-existent, the role will be
    * assumed as netcool_ro. A warning is logged if the password is missing.
    * </p>
    */
   private String handleNullLicenseBand(Map propsMap) {
      // The password is read from the "passwd" key.
      String passwd = (String) propsMap.get("passwd");

      String role = null;
      // Only the exact values "*" or "%" give the read-write role.
      if ("*".equals(passwd)
            || "%".equals(passwd)) {
         //Scenario 1
         role = RW_ROLE;
      }
      else {
         //Scenario 2
         if (passwd == null) {
            // Only a missing password is logged; any other password gives the read-only role
            // without a warning.
            _logger.log(1,
               CLASSNAME,
               "Unable to determine role. Setting roles to \"" +
               RO_ROLE + "\" and \"ncw_user" +
               "\" for user: " + propsMap.get("name"));
         }

         role = RO_ROLE;
      }

      return role;
   }

}
