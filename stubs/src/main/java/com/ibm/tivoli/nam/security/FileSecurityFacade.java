/*
 * Part of the stand-in for the portal security service (com.ibm.tivoli.nam.security): the facade
 * over the users file and the console's group files. The users file is the one the servlet
 * container's realm reads (Jetty HashLoginService format "user: password[,role ...]", plain
 * passwords), named by the system property ncw.security.users.file, else
 * <user.install.root>/etc/security/users.properties. The groups are the files in the console's
 * group folder (the acl.dir setting of server.init, "%%" standing for user.install.root; else
 * <user.install.root>/etc/webtop/acls/), one a group as the groups page writes them: the group's
 * name on the first line, then a user a line; ".bak" files are skipped. All are read on every
 * call, so the container, the groups page and the console agree.
 */
package com.ibm.tivoli.nam.security;

import com.ibm.tivoli.nam.security.exceptions.DCIGroupException;
import com.ibm.tivoli.nam.security.exceptions.DCISecurityException;
import com.ibm.tivoli.nam.security.exceptions.DCIUserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class FileSecurityFacade implements IDCISecurityFacade
{
    public static final String USERS_FILE = "ncw.security.users.file";

    /** A user's password and roles. */
    private record Account(String password, List<String> roles)
    {
    }

    private static Properties load(String property, String defaultName) throws IOException
    {
        String path = System.getProperty(property);
        File file = path != null ? new File(path)
            : new File(System.getProperty("user.install.root"), "etc" + File.separator + "security" + File.separator + defaultName);
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            props.load(in);
        }
        return props;
    }

    private static List<String> split(String value)
    {
        List<String> fields = new ArrayList<String>();
        for (String field : value.split(",", -1))
        {
            fields.add(field.trim());
        }
        return fields;
    }

    private static Map<String, Account> readUsers() throws IOException
    {
        Properties props = load(USERS_FILE, "users.properties");
        Map<String, Account> users = new TreeMap<String, Account>();
        for (String name : props.stringPropertyNames())
        {
            List<String> fields = split(props.getProperty(name));
            users.put(name, new Account(fields.get(0), fields.subList(1, fields.size())));
        }
        return users;
    }

    private static Map<String, List<String>> readGroups() throws IOException
    {
        File dir = new File(System.getProperty("acl.dir", "%%/etc/webtop/acls/").replace("%%", System.getProperty("user.install.root", "")));
        File[] files = dir.listFiles();
        if (files == null)
        {
            throw new IOException("No group folder " + dir);
        }
        Map<String, List<String>> groups = new TreeMap<String, List<String>>();
        for (File file : files)
        {
            if (file.isFile() && !file.getName().endsWith(".bak"))
            {
                List<String> lines = new ArrayList<String>();
                for (String line : Files.readAllLines(file.toPath(), Charset.defaultCharset()))
                {
                    if (line.trim().length() > 0)
                    {
                        lines.add(line.trim());
                    }
                }
                if (!lines.isEmpty())
                {
                    groups.put(lines.get(0), lines.subList(1, lines.size()));
                }
            }
        }
        return groups;
    }

    private static Map<String, Account> users() throws DCIUserException
    {
        try
        {
            return readUsers();
        }
        catch (IOException e)
        {
            throw new DCIUserException("Cannot read the users file: " + e.getMessage(), e);
        }
    }

    private static Map<String, List<String>> groups() throws DCIGroupException
    {
        try
        {
            return readGroups();
        }
        catch (IOException e)
        {
            throw new DCIGroupException("Cannot read the group files: " + e.getMessage(), e);
        }
    }

    public Collection<String> getUsersAsCollection() throws DCIUserException
    {
        return new ArrayList<String>(users().keySet());
    }

    public Collection<String> getUsersAsCollection(String[] groupNames) throws DCIUserException
    {
        Map<String, Account> users = users();
        Map<String, List<String>> groups;
        try
        {
            groups = readGroups();
        }
        catch (IOException e)
        {
            throw new DCIUserException("Cannot read the group files: " + e.getMessage(), e);
        }
        Set<String> result = new TreeSet<String>();
        for (String group : groupNames)
        {
            for (String user : groups.getOrDefault(group, Collections.<String>emptyList()))
            {
                if (users.containsKey(user))
                {
                    result.add(user);
                }
            }
        }
        return result;
    }

    public Collection<String> getUsersInRoleAsCollection(String[] roles) throws DCIUserException
    {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, Account> user : users().entrySet())
        {
            if (!Collections.disjoint(user.getValue().roles(), Arrays.asList(roles)))
            {
                result.add(user.getKey());
            }
        }
        return result;
    }

    public boolean hasRole(String user, String role) throws DCIUserException
    {
        Account account = users().get(user);
        return account != null && account.roles().contains(role);
    }

    public String getPassword(String user) throws DCIUserException
    {
        Account account = users().get(user);
        if (account == null)
        {
            throw new DCIUserException("No such user: " + user);
        }
        return account.password();
    }

    public boolean userExists(String user) throws DCIUserException
    {
        return users().containsKey(user);
    }

    public boolean inGroup(String user, String group) throws DCIGroupException
    {
        return groups().getOrDefault(group, Collections.<String>emptyList()).contains(user);
    }

    public String[] getGroups() throws DCIGroupException
    {
        return groups().keySet().toArray(new String[0]);
    }

    public String[] getUserGroups(String user) throws DCIGroupException
    {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, List<String>> group : groups().entrySet())
        {
            if (group.getValue().contains(user))
            {
                result.add(group.getKey());
            }
        }
        return result.toArray(new String[0]);
    }

    public boolean groupExists(String group) throws DCIGroupException
    {
        return groups().containsKey(group);
    }

    public LoginContext loginContext(final String user, final String password) throws DCISecurityException
    {
        CallbackHandler handler = callbacks -> {
            for (Callback callback : callbacks)
            {
                if (callback instanceof NameCallback)
                {
                    ((NameCallback) callback).setName(user);
                }
                else if (callback instanceof PasswordCallback)
                {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                }
                else
                {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        };
        Configuration config = new Configuration()
        {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(PasswordLoginModule.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap()) };
            }
        };
        try
        {
            return new LoginContext("DCI", new Subject(), handler, config);
        }
        catch (LoginException e)
        {
            throw new DCISecurityException("Cannot make a log-in context for " + user + ": " + e.getMessage(), e);
        }
    }

    /**
     * The log-in module of loginContext: the user and password must match the users file.
     * Public with a public constructor, as LoginContext makes it by name.
     */
    public static class PasswordLoginModule implements LoginModule
    {
        private CallbackHandler _handler;

        private boolean _succeeded;

        public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options)
        {
            _handler = handler;
        }

        public boolean login() throws LoginException
        {
            NameCallback name = new NameCallback("user");
            PasswordCallback password = new PasswordCallback("password", false);
            Account account;
            try
            {
                _handler.handle(new Callback[] { name, password });
                account = readUsers().get(name.getName());
            }
            catch (IOException | UnsupportedCallbackException e)
            {
                throw new LoginException(e.toString());
            }
            _succeeded = account != null && Arrays.equals(account.password().toCharArray(), password.getPassword());
            password.clearPassword();
            if (!_succeeded)
            {
                throw new FailedLoginException("Wrong user name or password for " + name.getName());
            }
            return true;
        }

        public boolean commit()
        {
            return _succeeded;
        }

        public boolean abort()
        {
            _succeeded = false;
            return true;
        }

        public boolean logout()
        {
            _succeeded = false;
            return true;
        }
    }
}
