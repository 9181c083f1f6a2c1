package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A page template of the system directory (system.directory, translated by locale), read once and
 * kept as a list of parse elements: the text between the markers (type 0) and one element per
 * "<!-- INSERT:" marker, made by the rule. The file is read again when it changes. Each request
 * joins the elements as its ParseDataSource translates them. An unreadable file gives the
 * subclass's fallback page.
 */
public abstract class CachedSystemFile
{
    protected NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

    protected InserterParseRule _rule;

    /** Per translated file path: { Long lastModified, List elements }. */
    private Map _cache = new HashMap();

    public CachedSystemFile(Object mutex, InserterParseRule rule)
    {
        _rule = rule;
        // A null mutex leaves the subclass's mutex unset, and UseMutex then decides whether reads
        // are serialised.
        if (mutex != null)
            setUseMutex(mutex);
    }

    protected abstract String getFileName();

    protected abstract String getFallBackPageContent(Locale locale);

    protected abstract void setUseMutex(Object mutexObject);

    protected abstract boolean UseMutex();

    protected abstract Object getMutexObject();

    public String getParsedOutput(ParseDataSource source, Locale locale)
    {
        List elements;
        // getElements already synchronises on this object. The subclass mutex also serialises
        // reads against any other code that holds the same mutex.
        if (UseMutex())
        {
            synchronized (getMutexObject())
            {
                elements = getElements(locale);
            }
        }
        else
        {
            elements = getElements(locale);
        }
        // Null means the file could not be read or parsed; the cause has already been logged.
        if (elements == null)
            return getFallBackPageContent(locale);

        StringBuffer sb = new StringBuffer(4096);
        for (int i = 0; i < elements.size(); i++)
        {
            String text = source.translateDataElement((InserterParseElement) elements.get(i), locale);
            // A null translation is skipped; appending it would add the text "null" to the page.
            if (text != null)
                sb.append(text);
        }
        return sb.toString();
    }

    private synchronized List getElements(Locale locale)
    {
        String base = WebtopProps.getInstance().getFileProperty("system.directory");
        File file = _tranFactory.getFileTranslator(locale, base).getFile(getFileName());
        Object[] entry = (Object[]) _cache.get(file.getPath());
        // Cached elements are reused only while the file's modification time is unchanged. A
        // deleted file reports 0, so its old entry stops matching, the read fails and the fallback
        // page is used.
        if (entry != null && ((Long) entry[0]).longValue() == file.lastModified())
            return (List) entry[1];
        try
        {
            List elements = parse(Utility.readFile(file.getPath(), "UTF-8"), locale);
            // An entry is stored only after a successful parse, so a failed read is retried on the
            // next request.
            _cache.put(file.getPath(), new Object[] { Long.valueOf(file.lastModified()), elements });
            return elements;
        }
        catch (Exception e)
        {
            LogFile.println("Unable to read the system page " + file.getPath() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Splits the page at each "<!-- INSERT:" marker; the rule adds the marker's element and returns
     * the length of the marker, which the text resumes after.
     */
    protected List parse(String page, Locale locale)
    {
        List elements = new ArrayList();
        int position = 0;
        int marker;
        while ((marker = InserterParseRule.indexOfIgnoringCase(page, InserterParseRule._INSERT_START, position)) != -1)
        {
            // No empty text element is added when markers are adjacent or when the page starts
            // with a marker.
            if (marker > position)
                elements.add(new InserterParseElement(page.substring(position, marker), 0));
            // The rule reads from just after the "<!-- INSERT:" prefix but returns the whole
            // marker's length, counted from the marker's start. The length must be greater than
            // zero, or the same marker is found again and the loop never ends.
            int length = _rule.insertToken(page, marker + InserterParseRule._INSERT_START_LEN, elements, locale);
            // The position is clamped so an overlong length cannot pass the end. For example, a
            // page of 50 with a marker at 40 and a length of 23 gives 50.
            position = Math.min(page.length(), marker + length);
        }
        // Any text after the last marker becomes the final text element.
        if (position < page.length())
            elements.add(new InserterParseElement(page.substring(position), 0));
        return elements;
    }
}
