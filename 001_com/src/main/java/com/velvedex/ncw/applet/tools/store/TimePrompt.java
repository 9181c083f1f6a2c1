/*
 * Builds a date-time spinner whose text is shown and strictly parsed with the user's preferred
 * pattern and time zone, and returns the chosen instant as whole seconds with the displayed text
 * as its conversion. buildGUI must run before verify or getValue, since both read the spinner it
 * creates, and the tool data must be set first because the format uses its locale.
 */
package com.velvedex.ncw.applet.tools.store;

import com.velvedex.wave.applets.ael.common.CustomDateFormat;
import com.velvedex.wave.applets.ael.preferences.PreferenceManager;
import com.velvedex.wave.utility.TimeZoneConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

public class TimePrompt extends AbstractPrompt
{

    public void buildGUI()
    {
        // prepare input field
        SpinnerDateModel dateModel = new SpinnerDateModel(new Date(), null, null, Calendar.MILLISECOND);
        // The model starts at the current time and has no lower or upper bound.
        _promptGUI = new JSpinner(dateModel);
        _promptGUI.setAlignmentX(JSpinner.LEFT_ALIGNMENT);
        JFormattedTextField dateTextField = getSpinnerTextField((JSpinner) _promptGUI);
        dateTextField.setFormatterFactory(
                new DefaultFormatterFactory(new DateFormatter(
                setUpDateFormat())));
        // The verifier goes on the spinner's text field, where the date is typed, rather than on
        // the spinner itself.
        dateTextField.setInputVerifier(new TimeInputVerifier());
        dateTextField.setFont(TEXT_INPUT_FONT);
        // set pre-determined size
        presetSize(_promptGUI);

        // prepare label
        _label = new JLabel(_parameters.get("label"));
        _label.setLabelFor(_promptGUI);
    }

    private CustomDateFormat setUpDateFormat()
    {
        CustomDateFormat dateFormat = new CustomDateFormat("dd/MM/yy H:mm:ss", _toolData.getAelLocale());
        String prefDateFormat = PreferenceManager.getInstance().getStringValue("ael_user_properties_timeformat");
        // A missing or empty preference keeps the built-in pattern.
        if (prefDateFormat != null && !"".equals(prefDateFormat))
        {
            dateFormat.applyPattern(prefDateFormat);
        }
        String prefTimeZoneID = PreferenceManager.getInstance().getStringValue("timezone");
        String mappedTimeZoneID = (String) TimeZoneConstants.getMapping().get(prefTimeZoneID);
        // The preferred zone ID is replaced by its mapped ID when the mapping has one, and
        // otherwise used as stored.
        prefTimeZoneID = (mappedTimeZoneID == null ? prefTimeZoneID : mappedTimeZoneID);
        dateFormat.setTimeZone(TimeZone.getTimeZone(prefTimeZoneID));
        // Non-lenient parsing rejects out-of-range fields such as a day of 32 instead of rolling
        // them into the next month.
        dateFormat.setLenient(false);
        return dateFormat;
    }

    public void verify()
    {
        InputVerifier verifier = getSpinnerInputVerifier((JSpinner) _promptGUI);
        verifier.verify(getSpinnerTextField((JSpinner) _promptGUI));
    }

    public PromptValue getValue()
    {
        // Setup calendar with user's locale
        JSpinner spinnerGUI = (JSpinner) _promptGUI;
        Date selectedDate = (Date) spinnerGUI.getModel().getValue();
        Calendar calendar = Calendar.getInstance(_toolData.getAelLocale());
        calendar.setTime(selectedDate);
        // Integer division turns milliseconds into whole seconds since the epoch and drops the
        // remainder, so 1,700,000,000,999 ms gives 1700000000.
        long value = calendar.getTimeInMillis() / 1000;
        return new PromptValue(Long.toString(value), getSpinnerTextField(spinnerGUI).getText());
    }

    private class TimeInputVerifier extends InputVerifier
    {
        public boolean verify(JComponent input)
        {
			try {
				JFormattedTextField dateTextField = getSpinnerTextField((JSpinner) _promptGUI);
				// Parses with the field's own formatter, so the check uses the same pattern and
				// zone as the display; a ParseException marks the input invalid.
				DateFormatter formatter = (DateFormatter) dateTextField.getFormatter();
				((DateFormat) formatter.getFormat()).parse(((JTextField) input).getText());
				verifyPerformed(true);
				return true;
			}
			catch (ParseException pe) {
            	verifyPerformed(false);
            	return false;
			}

        }
    }
}
