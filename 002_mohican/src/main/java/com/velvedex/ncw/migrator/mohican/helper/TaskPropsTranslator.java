package com.velvedex.ncw.migrator.mohican.helper;

import java.util.Map;

/**
 * Translates properties of a user from the Webtop 1.3 form to the NCW form.
 */
public interface TaskPropsTranslator {

    /**
     * Returns a new map of translated properties; propsMap is the source user record.
     */
    public Map translateTaskProps(Map propsMap);
}
