package com.velvedex.wave.fvbuilder;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.LabelValueBean;

/**
 * The metric choices of the filter builder, translated for the request's locale.
 */
public class FilterBuilderUtility {

    /**
     * The metric functions, in the order the page offers them.
     */
    private static final String[] METRIC_VALUES = { "Average", "Count", "Sum", "Minimum", "Maximum" };

    /**
     * Made lazily; getInstance is synchronized, so only one instance is ever made.
     */
    private static FilterBuilderUtility _instance;

    private FilterBuilderUtility() {
    }

    public static synchronized FilterBuilderUtility getInstance() {
        if (_instance == null) {
            _instance = new FilterBuilderUtility();
        }
        return _instance;
    }

    /**
     * @return the default label of the metric column, "Metric:" in English
     */
    public String getDefaultMetricLabel(HttpServletRequest request) {
        // Read from ael.uiresources, unlike the metric values, which come from filterviewbuilder.
        return getTranslator(request, "ael.uiresources").str("monitor.metric.label", "Metric:");
    }

    /**
     * @return a LabelValueBean per metric function: the translated label and the stored value
     */
    public List getMetricValues(HttpServletRequest request) {
        NCWTranslator translator = getTranslator(request, "filterviewbuilder");
        List values = new ArrayList(METRIC_VALUES.length);
        for (int i = 0; i < METRIC_VALUES.length; i++) {
            // The label is translated from metric.value.<name>, with the name itself as default.
            // The value stays the untranslated name, such as "Count", since that is what is
            // stored.
            values.add(new LabelValueBean(translator.str("metric.value." + METRIC_VALUES[i], METRIC_VALUES[i]),
                    METRIC_VALUES[i]));
        }
        return values;
    }

    private NCWTranslator getTranslator(HttpServletRequest request, String resource) {
        // With no request, the JVM default locale is used.
        Locale locale = request == null ? Locale.getDefault() : I18NLocale.getLocale(request);
        return NCWTranslatorFactory.getInstance().getTranslator(locale, resource);
    }
}
