/*
 * Turns one user's raw property map, read through the keys name, passwd and licences, into
 * usertask attributes by running three inner translators and merging their results. Each
 * translator reads the same input and returns a new map with its own keys: name gives account
 * username, first name and a fixed last name; passwd gives the password and the external-auth
 * flag; licences gives the active flag. The input map is only read.
 */
package com.velvedex.ncw.migrator.mohican.helper;

import com.velvedex.ncw.migrator.mohican.util.SimpleLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UserTaskPropTranslator implements TaskPropsTranslator {

    private SimpleLogger _logger = SimpleLogger.getInstance();

    /**
     * HashSet order is unspecified, but the three translators write different keys, so the merged
     * result does not depend on it.
     */
    private Set _translators = new HashSet();

    public UserTaskPropTranslator() {
        _translators.add(new NamePropTranslator());
        _translators.add(new PasswdPropTranslator());
        _translators.add(new LicencesPropTranslator());
    }

    public Map translateTaskProps(Map passwdsProps) {
        Map translatedProps = new HashMap();
        Iterator it = _translators.iterator();

        while (it.hasNext()) {
            TaskPropsTranslator translator = (TaskPropsTranslator) it.next();
            // A later translator would overwrite a key an earlier one set; none of the three share
            // a key.
            translatedProps.putAll(translator.translateTaskProps(passwdsProps));
        }

        return translatedProps;
    }

    private class NamePropTranslator implements TaskPropsTranslator {

        private final String _classname = "NamePropTranslator";

        /**
         * Example: name "jsmith" gives accountusername and firstname "jsmith" and lastname
         * "webtop".
         */
        public Map translateTaskProps(Map propsMap) {
            Map translatedMap = new HashMap();
            String username = (String) propsMap.get("name");
            assert username != null : "Null username";

            translatedMap.put(UserTaskBuilder.ACCOUNTUSERNAME, username);
            translatedMap.put(UserTaskBuilder.FNAME, username);
            translatedMap.put(UserTaskBuilder.LNAME, "webtop");
            return translatedMap;
        }
    }

    private class PasswdPropTranslator implements TaskPropsTranslator {

        private final String _classname = "PasswdPropTranslator";

        /**
         * Mapping: "-" gives an empty password with external auth false; "*" or "%" give an empty
         * password with true; a missing value gives empty and true and logs twice; any other value
         * passes through with false, so "abc123" gives "abc123" and "false".
         */
        public Map translateTaskProps(Map propsMap) {
            Map translatedMap = new HashMap();
            String password = (String) propsMap.get("passwd");
            boolean extAuth = true;
            if ("-".equals(password)) {
                password = "";
                extAuth = false;
            } else if ("*".equals(password) || "%".equals(password)) {
                password = "";
                extAuth = true;
            } else {
                if (password == null) {
                    String username = (String) propsMap
                            .get("name");
                    _logger.log(1, _classname,
                            "Password property not found. Setting "
                                    + "\"password\" to \"\" for user: "
                                    + username);
                    _logger.log(1, _classname,
                            "Password property not found. Setting "
                                    + "\"useextauthsource\" to " + "\"true\" for user: "
                                    + username);
                    password = "";
                    extAuth = true;
                } else
                    extAuth = false;
            }
            translatedMap.put(UserTaskBuilder.ACCOUNTPASSWORD, password);
            translatedMap.put(UserTaskBuilder.USEEXTAUTHSOURCE, Boolean
                    .valueOf(extAuth).toString());
            return translatedMap;
        }
    }

    private class LicencesPropTranslator implements TaskPropsTranslator {

        private final String _classname = "LicencesPropTranslator";

        /**
         * Only a missing property or exactly "0" makes the user inactive; any other string,
         * including "" or "00", leaves active as "true".
         */
        public Map translateTaskProps(Map propsMap) {
            Map translatedMap = new HashMap();
            String licenses = (String) propsMap.get("licences");
            boolean active = true;

            if (licenses == null) {
                _logger
                        .log(1, _classname,
                                "licences property not found. Setting " +
                                        "\"active\" to \"false\" for user: "
                                        + propsMap
                                                .get("name"));
                active = false;
            } else if ("0".equals(licenses)) {
                active = false;
            }

            translatedMap.put(UserTaskBuilder.ACTIVE, Boolean.valueOf(active)
                    .toString());
            return translatedMap;
        }
    }
}
