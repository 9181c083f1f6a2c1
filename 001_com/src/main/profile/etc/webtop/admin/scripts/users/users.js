// User preferences editor (Admin/Users): keeps the dependent preference controls in step and
// checks the refresh rates before the form is saved.

function init()
{
    setFilterViewAccessOptions();
    setPreferenceOptions();
    setSelectOptions();
}

function NCOWebtopUserField(name)
{
    return document.forms[0].elements[name];
}

// Enables (or disables) a preference control; a missing control is skipped.
function NCOWebtopEnable(name, enabled)
{
    var field = NCOWebtopUserField(name);
    if (field != null)
    {
        field.disabled = !enabled;
    }
}

function NCOWebtopChecked(name)
{
    var field = NCOWebtopUserField(name);
    return field != null && field.checked && !field.disabled;
}

// The filter and view builders are only reachable when filters and views may be chosen.
function setFilterViewAccessOptions()
{
    var allowed = NCOWebtopChecked("ael_user_properties_allow_filters_and_views_use");
    NCOWebtopEnable("ael_user_properties_allow_filter_builder_access", allowed);
    NCOWebtopEnable("ael_user_properties_allow_view_builder_access", allowed);
}

// The refresh rate is one of the preferences the user may configure.
function setPreferenceOptions()
{
    NCOWebtopEnable("ael_user_properties_allow_custom_refresh", NCOWebtopChecked("ael_user_properties_show_preferences"));
    setRefreshRateControls();
}

// The minimum refresh rate only applies when the user may set the refresh rate. The field stays
// enabled (read-only) so that it is still posted.
function setRefreshRateControls()
{
    var field = NCOWebtopUserField("ael_user_properties_minimum_refresh_time");
    if (field != null)
    {
        field.readOnly = !NCOWebtopChecked("ael_user_properties_allow_custom_refresh");
    }
}

// Event information and journals need event selection; journal editing needs the journals.
function setSelectOptions()
{
    var select = NCOWebtopChecked("ael_user_properties_allow_select");
    NCOWebtopEnable("ael_user_properties_show_info", select);
    NCOWebtopEnable("ael_user_properties_show_details", select);
    NCOWebtopEnable("ael_user_properties_show_journal", select);
    NCOWebtopEnable("ael_user_properties_allow_journal_edit", select && NCOWebtopChecked("ael_user_properties_show_journal"));
}

// True when the field holds a whole number of seconds above 0; otherwise tells the user.
function NCOWebtopIsPositiveNumber(name, message)
{
    var field = NCOWebtopUserField(name);
    if (field == null)
    {
        return true;
    }
    if (/^\s*[0-9]+\s*$/.test(field.value) && parseInt(field.value, 10) > 0)
    {
        return true;
    }
    alert(message);
    field.focus();
    return false;
}

function isRefreshTimeAllowed()
{
    return NCOWebtopIsPositiveNumber("ael_user_properties_refresh_time", "The refresh rate must be a whole number of seconds greater than 0.");
}

function isMinRefreshTimeAllowed()
{
    return NCOWebtopIsPositiveNumber("ael_user_properties_minimum_refresh_time", "The minimum refresh rate must be a whole number of seconds greater than 0.");
}
