/*
 * Builds one usergrouproletask element for each user map in userProps, carrying credential
 * placeholders, the account name and nested role and group elements. Roles come first: the one
 * named by LicenseBandRolePropTranslator's "name" output, ncw_admin for the user named root, then
 * ncw_user and user. Groups follow: one for each ACL listed for that user in usersAcls, then
 * Desktop. Every element comes from passing a property map to TaskDirector with a builder; the two
 * sub-element builders live in fields and are reused across users.
 */
package com.velvedex.ncw.migrator.mohican.helper;

import com.velvedex.ncw.migrator.mohican.util.SimpleLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generates usergrouproletask elements from Webtop 1.3 ACL Map and User
 * properties Collection.
 */
public class UserGroupRoleTasksGenerator {

    private static final String CLASSNAME = "UserGroupRoleTasksGenerator";
    
    private final Map _migrationData;

    private final SimpleLogger _logger;

    private final TaskBuilder _groupSubelementBuilder;

    private final TaskBuilder _roleSubelementBuilder;

    public UserGroupRoleTasksGenerator(Map migrationData) {
        _migrationData = migrationData;
        _logger = SimpleLogger.getInstance();
        _groupSubelementBuilder = new GroupSubelementBuilder();
        _roleSubelementBuilder = new RoleSubelementBuilder();
    }

    /**
     * Example: user root with ACLs [A] gets role (translated), ncw_admin, ncw_user, user, then
     * group A and Desktop; a user missing from usersAcls gets three roles and only Desktop. An
     * empty userProps gives an empty array.
     */
    public TaskElement[] generateUserGroupRoleTasks(Map usersAcls,
            Collection userProps) {
        _logger.log(2, CLASSNAME,
                "Generating usergrouproletask tasks...");
        List groupRoleTaskList = new ArrayList();
        TaskBuilder userGroupRoleBuilder = new UserGroupRoleTaskBuilder();
        TaskDirector director = new TaskDirector();
        LicenseBandRolePropTranslator licBandRoleTranslator = new LicenseBandRolePropTranslator();
        // One attribute map serves every user; only accountusername is replaced on each pass, and
        // the same map object reaches the builder each time.
        Map groupRolePropsMap = prefillGroupRoleData();

        Iterator userPropsIt = userProps.iterator();
        while (userPropsIt.hasNext()) {
            Map userProp = (Map) userPropsIt.next();
            String username = (String) userProp
                    .get("name");
            // With assertions disabled a null name is not caught here and goes into the map as
            // null.
            assert username != null : "Null username";
            groupRolePropsMap.put(UserGroupRoleTaskBuilder.ACCOUNTUSERNAME,
                    username);

            // The translator gets a read-only view, so it cannot write to the user's map.
            Map netcoolRole = licBandRoleTranslator
                    .translateTaskProps(Collections.unmodifiableMap(userProp));
            // Exact, case-sensitive match; only this account name gets the extra ncw_admin role.
            boolean root = "root".equals(username);
            Collection roleElements = createRoleElements((String) netcoolRole
                    .get(RoleSubelementBuilder.NAME_PROP), director, root);

            Collection acls = (Collection) usersAcls.get(username);

            // handle the case where acls will be null
            Collection groupElements = createGroupElements(
                    acls == null ? new ArrayList() : acls, director);

            Collection mergedElements = new ArrayList(roleElements);
            mergedElements.addAll(groupElements);
            TaskElement[] subElements = (TaskElement[]) mergedElements
                    .toArray(new TaskElement[mergedElements.size()]);

            TaskElement task = director.createTask(userGroupRoleBuilder,
                    groupRolePropsMap, subElements);

            groupRoleTaskList.add(task);
        }

        _logger.log(2, CLASSNAME,
                "usergrouproletask tasks generation completed.");
        return (TaskElement[]) groupRoleTaskList
                .toArray(new TaskElement[groupRoleTaskList.size()]);
    }

    /**
     * The same groupProps map is passed for each ACL with only name changed; Desktop is appended
     * even when acls is empty, so an ACL named Desktop yields two Desktop elements.
     */
    private Collection createGroupElements(Collection acls,
            TaskDirector director) {
        Collection groupElems = new ArrayList();
        Map groupProps = new HashMap();
        groupProps.put("action", "add");

        Iterator aclsIt = acls.iterator();
        while (aclsIt.hasNext()) {
            String acl = (String) aclsIt.next();
            groupProps.put("name", acl);
            groupElems.add(director.createTask(_groupSubelementBuilder,
                    groupProps, null));
        }

        addDefaultGroups(director, groupElems);
        
        return groupElems;
    }

    /**
     * Adds the "Desktop" group.
     */
    private void addDefaultGroups(TaskDirector director, Collection groupElems) {
        Map groupProps = new HashMap();
        groupProps.put("action", "add");
        groupProps.put("name", "Desktop");
        groupElems.add(director.createTask(_groupSubelementBuilder, groupProps,
                null));
    }

    /**
     * roleProps is reused with only name changed between builds, so action stays add for every
     * role.
     */
    private Collection createRoleElements(String roleName,
            TaskDirector director, boolean isRoot) {
        Collection roleElems = new ArrayList();
        Map roleProps = new HashMap();
        roleProps.put(RoleSubelementBuilder.ACTION_PROP,
                RoleSubelementBuilder.ACTION_ADD_VALUE);

        roleProps.put(RoleSubelementBuilder.NAME_PROP, roleName);
        roleElems.add(director.createTask(_roleSubelementBuilder, roleProps,
                null));
        
        //For "root" user, we need to add yet another role - "ncw_admin"
        if(isRoot){
        	roleProps.put(RoleSubelementBuilder.NAME_PROP, "ncw_admin");
            roleElems.add(director.createTask(_roleSubelementBuilder, roleProps,
                    null));
        }

        // add ncw_user and user roles
        addDefaultRoles(director, roleElems);
        return roleElems;
    }

    /**
     * We need "ncw_user" and "user" roles.<br>
     * 
     */
    private void addDefaultRoles(TaskDirector director, Collection roleElems) {
        // Adds ncw_user then user, so these always follow the license-band role and any ncw_admin
        // role.
        Map roleProps = new HashMap();
        roleProps.put(RoleSubelementBuilder.ACTION_PROP,
                RoleSubelementBuilder.ACTION_ADD_VALUE);

        // ncw_user
        roleProps.put(RoleSubelementBuilder.NAME_PROP,
                RoleSubelementBuilder.NCW_USER_ROLE);
        roleElems.add(director.createTask(_roleSubelementBuilder, roleProps,
                null));

        // user
        roleProps.put(RoleSubelementBuilder.NAME_PROP,
                RoleSubelementBuilder.USER_ROLE);
        roleElems.add(director.createTask(_roleSubelementBuilder, roleProps,
                null));
    }

    /**
     * Attributes shared by every task: the credentials are literal ${...} placeholders rather than
     * values from the migration data, and verbose is the string "true".
     */
    private Map prefillGroupRoleData() {
        Map groupRolePropsMap = new HashMap();
        groupRolePropsMap.put("username", "${username}");
        groupRolePropsMap.put("password", "${password}");
        groupRolePropsMap.put("server", "${server}");
        groupRolePropsMap.put("verbose", "true");
        return groupRolePropsMap;
    }   
}
