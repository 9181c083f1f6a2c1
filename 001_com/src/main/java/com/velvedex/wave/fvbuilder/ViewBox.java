package com.velvedex.wave.fvbuilder;

/**
 * The views of one box.
 */
public interface ViewBox extends DataBox
{
    /**
     * @return the views, sorted by name
     */
    public View[] getViews();

    /**
     * @return the view of that name, or null
     */
    public View getView(String name);

    /**
     * @throws IllegalArgumentException if the box already holds a view of that name
     */
    public View createView(String viewname);

    /**
     * Takes the View itself; get it with getView first.
     */
    public void removeView(View view);
}
