package com.velvedex.wave.fvbuilder;

/**
 * A filter of the filter builder: an SQL condition on alerts.status, kept either as rows
 * (basic mode: match, field, comparator, value) or as the statement alone (advanced mode).
 */
public interface Filter extends Data
{
    public String getFiltername();

    /**
     * The box that holds this filter.
     */
    public FilterBox getFilterBox();

    public String getDescription();

    public void setDescription(String description);

    /**
     * @return 0 for a filter of a user's box, 1 for a global one
     */
    public int getFiltertype();

    /**
     * Takes the same codes as getFiltertype: 0 for a user's box, 1 for a global one.
     */
    public void setFiltertype(int type);

    /**
     * @return "basic" or "advanced"
     */
    public String getMode();

    public void setMode(String mode);

    public String getMetriclabel();

    public void setMetriclabel(String metriclabel);

    public String getMetricshow();

    public void setMetricshow(String metricshow);

    public String getMetricof();

    public void setMetricof(String metricof);

    /**
     * @return "any" or "all"
     */
    public String getMatch();

    /**
     * In basic mode, field, comparator and value are parallel arrays, with one entry per row.
     */
    public String[] getField();

    public void setField(String[] field);

    public String[] getComparator();

    public void setComparator(String[] comparator);

    public String[] getValue();

    public void setValue(String[] value);

    /**
     * In advanced mode, this statement alone is the filter.
     */
    public String getSql();

    public void setSql(String sql);
}
