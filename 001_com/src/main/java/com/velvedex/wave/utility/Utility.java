package com.velvedex.wave.utility;

import com.velvedex.ncw.acl.NCWGroupManager;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.parser.sqlfilter.ParseException;
import com.velvedex.ncw.parser.sqlfilter.SqlFilterParser;
import com.velvedex.wave.fvbuilder.DAO;
import com.velvedex.wave.fvbuilder.DataBox;
import com.velvedex.wave.fvbuilder.Filter;
import com.velvedex.wave.fvbuilder.FilterBox;
import com.velvedex.wave.fvbuilder.View;
import com.velvedex.wave.fvbuilder.ViewBox;

import java.awt.ComponentOrientation;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.struts.util.LabelValueBean;

/**
 * Static helpers shared by the server and the applet: logging levels, system properties,
 * files, name checks, sorting and string handling.
 */
public class Utility
{
    /**
     * A properties file giving INVALID_NAME_CHARS, the characters generated entity names may
     * not hold.
     */
    public static String illegalCharFile = LogFile.expandPath("illegalchar.file", "%%/etc/webtop/illegalchars.properties");

    /**
     * "a" and "A" compare equal, so a stable sort keeps such strings in their input order.
     */
    public static final Comparator STR_IGNORE_CASE_COMP = String.CASE_INSENSITIVE_ORDER;

    private static final String STARS = "****************************************";

    // Messages at or below these levels are logged; 0 turns the kind off
    private static int _debugLevel = 0;
    /**
     * Both stay 0, and nothing is logged, until initLoggingLevels runs.
     */
    private static int _monitorLevel = 0;

    /**
     * Reads the levels from the system properties utility.debug and utility.monitor.
     */
    public static void initLoggingLevels()
    {
        _debugLevel = intProperty("utility.debug");
        _monitorLevel = intProperty("utility.monitor");
    }

    private static int intProperty(String key)
    {
        try
        {
            // A missing or non-numeric property gives 0; " 3 " gives 3 because of the trim.
            return Integer.parseInt(System.getProperty(key, "0").trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public static boolean debug()
    {
        return _debugLevel > 0;
    }

    public static void debug(int level, Object message)
    {
        // With utility.debug=3, levels 1 to 3 are logged and level 4 is not; 0 or a negative level
        // logs nothing.
        if (_debugLevel > 0 && level <= _debugLevel)
        {
            LogFile.println("DEBUG(" + level + ") " + message);
        }
    }

    public static void debug(int level, String pattern, Object[] args)
    {
        // The message is only formatted when it would be logged, so disabled debug output costs no
        // formatting.
        if (_debugLevel > 0 && level <= _debugLevel)
        {
            debug(level, MessageFormat.format(pattern, args));
        }
    }

    public static boolean monitor()
    {
        return _monitorLevel > 0;
    }

    public static void monitor(int level, String message)
    {
        if (_monitorLevel > 0 && level <= _monitorLevel)
        {
            LogFile.println("MONITOR(" + level + ") " + message);
        }
    }

    /**
     * Debug output of the applet side, which has no server log: it goes to the Java console.
     */
    public static void appletDebug(int level, String prefix, String message)
    {
        if (_debugLevel > 0 && level <= _debugLevel)
        {
            System.err.println(prefix + message);
        }
    }

    public static void printStackTrace(Throwable t)
    {
        StringWriter trace = new StringWriter();
        // The whole trace, causes included, goes to the log as one entry.
        t.printStackTrace(new PrintWriter(trace));
        LogFile.println(trace.toString());
    }

    /**
     * Logs the message at the given debug level and gives up by throwing it.
     */
    public static void bail(int level, String message) throws Exception
    {
        debug(level, message);
        // Always throws; the level only decides whether the message is logged first.
        throw new Exception(message);
    }

    public static void nCWAssert(Object object)
    {
        if (object == null)
        {
            // Checked on every call, whether or not Java assertions are enabled.
            throw new NullPointerException("Assertion failed: null object");
        }
    }

    public static void exit()
    {
        // Ends the whole JVM with status 0.
        System.exit(0);
    }

    /**
     * Loads a properties file into the System properties.
     */
    public static void loadSystemProperties(String fileName) throws Exception
    {
        Properties props = new Properties();
        InputStream in = new FileInputStream(fileName);
        try
        {
            props.load(in);
        }
        finally
        {
            in.close();
        }
        // Nothing is merged until the whole file has loaded, so a failed read leaves the System
        // properties unchanged.
        mergeWithSystemProperties(props);
    }

    public static void mergeWithSystemProperties(Properties props)
    {
        // Keys already present are overwritten, so the last file loaded wins.
        System.getProperties().putAll(props);
    }

    /**
     * The system property sysKey, or defaultPath, with "%%" replaced by the profile root.
     */
    public static String expandPath(String sysKey, String defaultPath)
    {
        return LogFile.expandPath(sysKey, defaultPath);
    }

    /**
     * Reads command line switches. Each row of paramMap is {switch, type, property key}: a
     * switch of type "f" is a flag that sets its key to "true"; any other type takes the
     * following argument as the key's value. An unknown switch or a missing value throws.
     */
    public static void processArgs(String[][] paramMap, Properties props, String[] args) throws Exception
    {
        for (int i = 0; i < args.length; i++)
        {
            // An argument without "-" is never matched and throws below. With the row {"d", "s",
            // "utility.debug"}, "-d 3" sets utility.debug to "3".
            String name = args[i].startsWith("-") ? args[i].substring(1) : null;
            String[] row = null;
            for (int p = 0; name != null && p < paramMap.length; p++)
            {
                if (paramMap[p][0].equals(name))
                {
                    row = paramMap[p];
                }
            }
            if (row == null)
            {
                throw new Exception("Unknown option: " + args[i]);
            }
            if ("f".equals(row[1]))
            {
                props.setProperty(row[2], "true");
            }
            else if (i + 1 < args.length)
            {
                // Takes the next argument as the value even when it starts with "-".
                props.setProperty(row[2], args[++i]);
            }
            else
            {
                throw new Exception("Option " + args[i] + " needs a value");
            }
        }
    }

    public static String readFile(String fileName) throws IOException
    {
        // Decodes with the platform default charset; use the other overload for a file in a known
        // encoding.
        return new String(Files.readAllBytes(new File(fileName).toPath()), Charset.defaultCharset());
    }

    public static String readFile(String fileName, String charset) throws IOException
    {
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        return new String(Files.readAllBytes(new File(fileName).toPath()), charset);
    }

    /**
     * Writes content to root + dir + separator + name, creating the directory if needed.
     */
    public static void addFile(String name, String root, String dir, byte[] content) throws IOException
    {
        // The parts are joined as given, so root must end with a separator: "/data/", "users",
        // "a.xml" gives "/data/users/a.xml".
        File file = new File(root + dir + File.separator + name);
        File parent = file.getParentFile();
        // Only a missing directory is created; an existing one is reused.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
        {
            throw new IOException("Cannot create directory " + parent.getPath());
        }
        // An existing file is overwritten.
        OutputStream out = new FileOutputStream(file);
        try
        {
            out.write(content);
        }
        finally
        {
            out.close();
        }
    }

    public static void addDir(String root, String dir) throws IOException
    {
        File directory = new File(root + dir);
        if (!directory.isDirectory() && !directory.mkdirs())
        {
            throw new IOException("Cannot create directory " + directory.getPath());
        }
    }

    /**
     * Moves from to to, replacing to.
     */
    public static void renameFile(File from, File to) throws IOException
    {
        // Throws if to is a non-empty directory.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * A valid name holds only letters, digits, '_' and '.'.
     */
    public static boolean validateNameString(String name)
    {
        if (name == null || name.length() == 0)
        {
            return false;
        }
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // isLetterOrDigit accepts any Unicode letter or digit, so "é1" passes, while a space,
            // '-' or '/' fails.
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.')
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A valid ACL is "*" (everyone) or a comma-separated list of existing groups.
     */
    public static boolean validateACL(String acl)
    {
        if (acl == null || acl.trim().length() == 0)
        {
            return false;
        }
        // The tokenizer drops empty entries, so "a,,b" checks only a and b.
        String[] groups = listToStrings(acl, ",");
        for (int i = 0; i < groups.length; i++)
        {
            String group = groups[i].trim();
            // "*" may be mixed with group names; "*,x" still needs x to exist.
            if (!group.equals("*") && !NCWGroupManager.groupExists(group))
            {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmpty(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Sorts the array in place, ignoring case, and returns it.
     */
    public static String[] sortStringArray(String[] strings)
    {
        if (strings != null)
        {
            Arrays.sort(strings, STR_IGNORE_CASE_COMP);
        }
        return strings;
    }

    public static String[] sortStringArray(String[] strings, Locale locale)
    {
        return sortI18NStringArray(strings, locale);
    }

    /**
     * Sorts the array in place in the collation order of the locale and returns it.
     */
    public static String[] sortI18NStringArray(String[] strings, Locale locale)
    {
        if (strings != null)
        {
            Arrays.sort(strings, collator(locale));
        }
        return strings;
    }

    public static void sortI18NStringList(List strings, Locale locale)
    {
        // Unlike the array versions, a null list throws.
        Collections.sort(strings, collator(locale));
    }

    public static List sortLabelValueBeansByLabel(List beans, Locale locale)
    {
        final Collator collator = collator(locale);
        Collections.sort(beans, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return collator.compare(((LabelValueBean) a).getLabel(), ((LabelValueBean) b).getLabel());
            }
        });
        return beans;
    }

    /**
     * Maps the translation of each value (key prefix + value, the value itself by default) to
     * the value, sorted by translation.
     */
    public static Map getSortedMap(String[] values, NCWTranslator translator, String prefix)
    {
        // The collator orders the keys. Translations it finds equal share one entry, so the value
        // put last wins.
        Map sorted = new TreeMap(collator(translator.getLocale()));
        for (int i = 0; i < values.length; i++)
        {
            // With prefix "sev." and value "Critical", this looks up "sev.Critical" and falls back
            // to "Critical".
            sorted.put(translator.str(prefix + values[i], values[i]), values[i]);
        }
        return sorted;
    }

    private static Collator collator(Locale locale)
    {
        // A null locale means the JVM default.
        return Collator.getInstance(locale == null ? Locale.getDefault() : locale);
    }

    /**
     * Splits the list at each delimiter character; entries are not trimmed.
     */
    public static String[] listToStrings(String list, String delim)
    {
        // Every character of delim separates entries. For example, " a ,,b" with "," gives {" a ",
        // "b"}.
        StringTokenizer st = new StringTokenizer(list, delim);
        String[] strings = new String[st.countTokens()];
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = st.nextToken();
        }
        return strings;
    }

    /**
     * A key for a pair of names, such as an entity and its data source.
     */
    public static String generateKey(String first, String second)
    {
        // Keys are unique only when neither name holds "|": "a|b" + "c" and "a" + "b|c" both give
        // "a|b|c".
        return first + "|" + second;
    }

    public static String replaceString(String s, String from, String to)
    {
        // Replaces every literal occurrence, not a regular expression; a null s throws.
        return s.replace(from, to);
    }

    /**
     * Makes text safe inside HTML: &amp;, &lt;, &gt;, &quot; and &#39;.
     */
    public static String convertToEntities(String s)
    {
        // escape runs first so that the '&' of the added entities is not escaped again: "a&b" in
        // quotes becomes &quot;a&amp;b&quot;.
        return s == null ? null : escape(s).replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Writes every character outside printable ASCII, and the XML markup characters, as a
     * numeric character reference.
     */
    public static String encode2NumericCharacter(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); )
        {
            // Works on code points, so a surrogate pair becomes one reference: U+1F600 gives
            // "&#128512;". Tab and newline are below 32 and are encoded too.
            int cp = s.codePointAt(i);
            if (cp < 32 || cp > 126 || cp == '&' || cp == '<' || cp == '>' || cp == '"' || cp == '\'')
            {
                sb.append("&#").append(cp).append(';');
            }
            else
            {
                sb.append((char) cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * Replaces the XML markup characters &amp;, &lt; and &gt; by their entities.
     */
    public static String escape(String s)
    {
        // '&' is replaced first, or the '&' of "&lt;" would become "&amp;lt;". A null s throws.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String appendStars()
    {
        return STARS;
    }

    /**
     * The HTML lang value of the locale, e.g. "en-US".
     */
    public static String getLang(Locale locale)
    {
        String country = locale.getCountry();
        // Locale "fr" gives "fr" and Locale("pt", "BR") gives "pt-BR"; a variant is left out.
        return country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    /**
     * The HTML dir value of the locale: "rtl" for right-to-left scripts, else "ltr".
     */
    public static String getPageOrientation(Locale locale)
    {
        return ComponentOrientation.getOrientation(locale).isLeftToRight() ? "ltr" : "rtl";
    }

    /**
     * The user's own filter or view box ("filter" or "view"), loaded if not yet in memory. A
     * user without a folder under data.file's users/ gets a new, empty box.
     */
    public static DataBox getUserDataBox(DAO dao, String username, String type) throws IOException
    {
        // A box already in memory is returned without looking at the folder.
        DataBox box = dao.getDataBox(username, type);
        if (box != null)
        {
            return box;
        }
        // data.file is joined as given, so it must end with a separator.
        File userDir = new File(WebtopProps.getInstance().getFileProperty("data.file") + "users" + File.separator + username);
        if (!userDir.isDirectory())
        {
            // The new box is not loaded from disk.
            return "filter".equals(type) ? (DataBox) dao.createNewFilterBox(username, "", false)
                                         : (DataBox) dao.createNewViewBox(username, "", false);
        }
        dao.load(type, "users", username);
        return dao.getDataBox(username, type);
    }

    /**
     * The filter or view box a builder type names: "My Filters"/"My Views" is the user's own,
     * "Global Filters"/"Global Views" the global one, any other value the box of that user.
     */
    public static DataBox loadDatabox(String owner, String username, String type) throws IOException
    {
        DAO dao = DAO.getDAO(DAO.XML);
        // The global box is loaded only if it is not yet in memory.
        if ("Global Filters".equals(owner) || "Global Views".equals(owner))
        {
            DataBox box = dao.getDataBox("global", type);
            if (box == null)
            {
                dao.load(type, "global", "global");
                box = dao.getDataBox("global", type);
            }
            return box;
        }
        if ("My Filters".equals(owner) || "My Views".equals(owner))
        {
            // Only the "My" names mean the user; any other name is taken as a user name.
            owner = username;
        }
        return getUserDataBox(dao, owner, type);
    }

    /**
     * The user's filters followed by the global ones; a box that cannot be loaded is left out.
     */
    public static Filter[] getAllFilters(String username)
    {
        List all = new ArrayList();
        DataBox[] boxes = userAndGlobalBoxes(username, "filter");
        for (int i = 0; i < boxes.length; i++)
        {
            // The "filter" type gives FilterBox instances, which this cast needs.
            all.addAll(Arrays.asList(((FilterBox) boxes[i]).getFilters()));
        }
        return (Filter[]) all.toArray(new Filter[all.size()]);
    }

    public static String[] getAllFilterNames(String username)
    {
        Filter[] filters = getAllFilters(username);
        String[] names = new String[filters.length];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = filters[i].getFiltername();
        }
        return names;
    }

    /**
     * The user's views followed by the global ones; a box that cannot be loaded is left out.
     */
    public static View[] getAllViews(String username)
    {
        List all = new ArrayList();
        DataBox[] boxes = userAndGlobalBoxes(username, "view");
        for (int i = 0; i < boxes.length; i++)
        {
            all.addAll(Arrays.asList(((ViewBox) boxes[i]).getViews()));
        }
        return (View[]) all.toArray(new View[all.size()]);
    }

    public static String[] getAllViewNames(String username)
    {
        View[] views = getAllViews(username);
        String[] names = new String[views.length];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = views[i].getViewName();
        }
        return names;
    }

    private static DataBox[] userAndGlobalBoxes(String username, String type)
    {
        List boxes = new ArrayList();
        // User first, then global, which sets the order of the returned arrays.
        String[] owners = { username, "filter".equals(type) ? "Global Filters" : "Global Views" };
        for (int i = 0; i < owners.length; i++)
        {
            try
            {
                DataBox box = loadDatabox(owners[i], username, type);
                if (box != null)
                {
                    boxes.add(box);
                }
            }
            catch (IOException e)
            {
                // A box that fails is logged and skipped, so the other one is still returned.
                LogFile.println("Utility: cannot load the " + type + " box of " + owners[i] + " - " + e.getMessage());
            }
        }
        return (DataBox[]) boxes.toArray(new DataBox[boxes.size()]);
    }

    /**
     * The where clause of a basic filter: each row with a field as "field comparator value"
     * (the value as given, string values already quoted), joined by "and" when match is "all",
     * else by "or".
     */
    public static String caculateSql(String match, String[] fields, String[] comparators, String[] values)
    {
        // Any match other than "all", null included, joins with "or".
        String join = "all".equals(match) ? " and " : " or ";
        StringBuffer sql = new StringBuffer();
        for (int i = 0; i < fields.length; i++)
        {
            // A row with a blank field is skipped. comparators and values must be at least as long
            // as fields.
            if (isEmpty(fields[i]))
            {
                continue;
            }
            // "and"/"or" only goes between written rows. With match "all", fields {"Node", "",
            // "Severity"}, comparators {"=", "=", ">"} and values {"'a'", "x", "3"}, the result is
            // "Node = 'a' and Severity > 3".
            if (sql.length() > 0)
            {
                sql.append(join);
            }
            // The comparator and value are neither trimmed nor quoted here.
            sql.append(fields[i].trim()).append(' ').append(comparators[i]).append(' ').append(values[i]);
        }
        return sql.toString();
    }

    /**
     * Reads what caculateSql writes back into match, fields[], comparators[] and values[].
     */
    public static Vector parseSql(String sql) throws ParseException
    {
        return SqlFilterParser.parse(sql);
    }
}
