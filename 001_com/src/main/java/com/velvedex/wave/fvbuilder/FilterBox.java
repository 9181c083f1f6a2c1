package com.velvedex.wave.fvbuilder;

/**
 * The filters of one box.
 */
public interface FilterBox extends DataBox
{
    /**
     * @return the filters, sorted by name
     */
    public Filter[] getFilters();

    /**
     * @return the filter of that name, or null
     */
    public Filter getFilter(String name);

    /**
     * @throws IllegalArgumentException if the box already holds a filter of that name
     */
    public Filter createFilter(String filtername);

    /**
     * Takes the Filter itself, not its name; get it with getFilter first.
     */
    public void removeFilter(Filter filter);
}
