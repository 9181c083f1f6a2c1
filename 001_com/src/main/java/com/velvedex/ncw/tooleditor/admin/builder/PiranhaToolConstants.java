package com.velvedex.ncw.tooleditor.admin.builder;

/**
 * Names of the old (Piranha) tool format: a comma separated "acl" property on the tool node,
 * "*" standing for every group.
 */
public interface PiranhaToolConstants {
}
