/*
 * Struts form bean for a view-editing page: it holds a view name and four script strings, and
 * builds JavaScript source text that fills client-side lists with view columns, sort columns and
 * the fields still unused by each. The available-item builders first overwrite vfs and sfs from
 * the given view, then subtract those from the inherited field names. getSwapJS reads vfs and sfs
 * too, so its output depends on whether those builders ran earlier on the same instance. reset
 * restores defaults before reuse, and validate requires a view name unless the request action is
 * Delete.
 */
package com.velvedex.wave.fvbuilder;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form bean for the view page.
 */

public final class ViewForm extends Form
{
	/**
	 * Checked by validate, which requires it to be non-empty for any action other than Delete.
	 */
	private String viewName = null;
	
	{ type = "My Views"; }
	
	private String aeljs = null;
	private String eljs = null;
	private String sbjs = null;
	private String asjs = null;

	/**
	 * Default view columns. They stay in place until setViewFields receives a non-null view, and
	 * getSwapJS reads whatever is current.
	 */
	private String vfs[]= new String[]{"Serial",
			"Node",
			"Tally",
			"LastOccurrence",
			"Summary"};
	
	/**
	 * Default sort field list. setSortFields replaces it, but only when given a non-null view.
	 */
	private String sfs[] = new String[]{"Severity"};
	
	public String getViewName()
	{
		return viewName;
	}
	public void setViewName(String n)
	{
		this.viewName = n;
	}

	public void setAelJS(String js)
	{
		this.aeljs = js;
	}
	public void setElJS(String js)
	{
		this.eljs = js;
	}
	public void setSbJS(String js)
	{
		this.sbjs = js;
	}
	public void setAsJS(String js)
	{
		this.asjs = js;
	}
	
	public String getAelJS()
	{
		return aeljs;
	}
	public String getElJS()
	{
		return eljs;
	}
	public String getSbJS()
	{
		return sbjs;
	}
	public String getAsJS()
	{
		return asjs;
	}

	/**
	 * Builds the data-source scripts for the current view fields and sort fields (the latter with
	 * the "_sort" suffix), then appends the swap script tying form "viewForm", its "os" property
	 * and the four named lists together.
	 */
	public String getSwapJS()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getDataSourceScript(getViewFields(),""));
		sb.append(getDataSourceScript(getSortFields(),"_sort"));		
		sb.append(getDataSourceSwapScript("viewForm","os", "availableFields", 
				"availableSortFields", "selectField", "selectSortField"));
		return sb.toString();
	}
	

	/**
	 * put in all the fields that have not been assigned a display column
	 * width etc.
	 */
	public String getAvailableEventListItems(View view, Locale locale)
	{
	        StringBuffer buffer = new StringBuffer();
	        // Must run before getViewFields so the used fields come from this view. With a null
	        // view, vfs keeps its previous value, either the default or an earlier view's fields.
	        setViewFields(view);
	        
	    	String [] viewFields  = getViewFields();
	    	
	    	String [] tmp = getFieldnames();
	    	// Drops the first entry of getFieldnames. For example, four names yield an array of
	    	// three holding tmp[1] to tmp[3]. An empty tmp would make the length negative and
	    	// throw.
	    	String [] allFields = new String[ tmp.length - 1 ];
	    	for( int i = 0 ; i < allFields.length ; i++ )
	    		allFields[i] = tmp[i+1];
	    	
	    	String [] availableFields = unusedFields( viewFields, 
	    			allFields );
	    	
	    	String [] columnTitles = 
	    		ViewBuilderHelper.getDefaultTitlesForColumns( 
	    				availableFields, locale );
	    	
	        buffer.append( "function addAvailableViewItems()\n{\n" );
	        buffer.append( "var newItem = null;\n" );
	    	// Each unused field is written with left data and title justification, width 25, and
	    	// its position in the available list as index. columnTitles must line up with
	    	// availableFields by index.
	    	for( int i = 0 ; i < availableFields.length ; i++ )
	    		addDisplayColumnItem(  availableFields[i],"left",
	    				columnTitles[i],"left",25, 
	    				buffer, "NCOWebtopAvailableFieldsList", i, view );	        
	        buffer.append( "NCOWebtopAvailableFieldsList.renderAll();\n" );
	        buffer.append( "}\n" );
	        return buffer.toString();
	}
	
	public String getAvailableSortItems( View view )
	{
        StringBuffer buffer = new StringBuffer();
        setSortFields(view);
        
    	String [] sortFields  = getSortFields();
    	
    	String [] tmp = getFieldnames();
    	String [] allFields = new String[ tmp.length - 1 ];
    	for( int i = 0 ; i < allFields.length ; i++ )
    		allFields[i] = tmp[i+1];
    	
    	String [] availableFields = unusedFields( sortFields, 
    			allFields );
    	    	
        buffer.append( "function addAvailableSortItems()\n{\n" );
        buffer.append( "var newItem = null;\n" );
    	// Every available sort field starts as "asc", which addSortColumnItem writes as 0.
    	for( int i = 0 ; i < availableFields.length ; i++ )
    		addSortColumnItem( buffer, availableFields[i], "asc", 
    				"NCOWebtopAvailableSortFieldsList", i );
        buffer.append( "NCOWebtopAvailableSortFieldsList.renderAll();\n" );
        buffer.append( "}\n" );
        return buffer.toString();
	}
	
	/**
	 * if a view is specified then it is used otherwise a default
	 * set of listitems is created. The view can be null.
	 */
	public String getEventListItems( View view, Locale locale )
	{
    	// These five defaults are used only when view is null. The Constants arrays indexed below
    	// must then have at least five entries.
    	String [] viewFields  = new String[]
                 { "Serial", "Node",
    					"Tally", "LastOccurrence", 
    					"Summary" };
    	String [] fieldTitles = null;
    	
    	VisualEntry [] ves = null;
    	
    	// With a view, the names, titles, justification and widths all come from its visual
    	// entries in order.
    	if( view != null ){
    		ves = view.getVisualEntrys();
    		int len = ves.length;
    		viewFields = new String[len];
    		fieldTitles = new String[len];
    		for( int i = 0 ; i < len ; i++ ){
    			viewFields[i] = ves[i].getFieldName();
    			fieldTitles[i] = ves[i].getFieldTitle();
    		}	   		
    	}		
    	else{
    		fieldTitles = ViewBuilderHelper
    	.getDefaultTitlesForColumns( viewFields, locale );
    	}
    	
        StringBuffer buffer = new StringBuffer();
        String fieldNameJustify = null;
        String columnTitleJustify = null;
        int columnWidth  = 25;
        
        buffer.append( "function addEventListItems()\n{\n" );
        buffer.append( "var newItem = null;\n" );
    	for( int i = 0 ; i < viewFields.length ; i++ ){
    		if( ves == null ){
    			String [] tmp = Constants.DEFAULT_FIELD_NAME_JUSTIFY;
    			fieldNameJustify = tmp[i];
    			tmp = Constants.DEFAULT_COLUMN_TITLE_JUSTIFY;
    			columnTitleJustify = tmp[i];
    			int [] tmpInt =  Constants.DEFAULT_COLUMN_WIDTH;
    			columnWidth = tmpInt[i];    			
    		}
    		else{
    			fieldNameJustify = ves[i].getDataJustify();
    			columnTitleJustify = ves[i].getTitleJustify();
    			columnWidth = ves[i].getColumnWidth();
    		}
    		// A NullPointerException while writing one column is caught and ignored. That column
    		// is then absent from the script, and later columns keep their own index i.
    		try{
    			addDisplayColumnItem( viewFields[i], fieldNameJustify, 
    					fieldTitles[i], columnTitleJustify, columnWidth, 
    					buffer, "NCOWebtopEventListViewList", i, view );
        		}catch( NullPointerException nE ){};
    	}
        buffer.append( "NCOWebtopEventListViewList.renderAll();\n" );
        buffer.append( "}\n" );
        return buffer.toString();
	}
	
	public String getSortedByItems( View view )
	{
        StringBuffer buffer = new StringBuffer();
        // Without a view, Severity is the only sort field, and its order comes from
        // Constants.DEFAULT_ASCENSION at the same position.
        String [] sortFields = new String[] {"Severity"};
        SortColumn [] sc = null;
        
        if( view != null ){
        	sc = view.getSortColumns();
        	int len = sc.length;
        	sortFields = new String[len];
    		for( int i = 0 ; i < len ; i++ )
    			sortFields[i] = sc[i].getFieldName();
        }
        
        String ascension = null;
        
        buffer.append( "function addSortedByItems()\n{\n" );
        buffer.append( "var newItem = null;\n" );
    	for( int i = 0 ; i < sortFields.length ; i++ ){
    		if( sc == null ){
    		    String [] tmp = Constants.DEFAULT_ASCENSION;
    		    ascension = tmp[i];
    		}
    		else
    			ascension = sc[i].getOrderType();
    		 
    		addSortColumnItem( buffer, sortFields[i], ascension, 
    				"NCOWebtopSortedByList", i );
    	}
        buffer.append( "NCOWebtopSortedByList.renderAll();\n" );
        buffer.append( "}\n" );        
        return buffer.toString();	
	}
	
	private String[] getSortFields()
	{
		return sfs;
	}
	
	private String[] getViewFields()
	{
		return vfs;
	}
	
	/**
	 * Overwrites vfs only for a non-null view, so the field list persists across later calls on
	 * this bean.
	 */
	private void setViewFields( View view )
	{
		if( view != null ){
			VisualEntry [] ves = view.getVisualEntrys();
			int len = ves.length;
			String [] fields = new String[len];
			for( int i = 0 ; i < len ; i++ )
				fields[i] = ves[i].getFieldName();
			vfs = fields;
		}
	}
	
	private void setSortFields( View view )
	{
		if( view != null ){
			SortColumn [] sc = view.getSortColumns();
			int len = sc.length;
			String [] sortFields = new String[len];
			for( int i = 0 ; i < len ; i++ )
				sortFields[i] = sc[i].getFieldName();
			sfs = sortFields;
		}
	}
	
	/**
	 * Writes two JavaScript statements: one creates the sort item from the quoted name, the 0/1
	 * order and the index, and the other adds that item to the named list with two false flags.
	 */
	private void addSortColumnItem( StringBuffer buffer, 
			String fieldName, String ascDesc, 
			String listName, int index )
	{
		//asc=0 desc=1
		int asc = getAscendancy( ascDesc ); 
		buffer.append( "newItem = new NCOWebtopSortDataItem( "+
				"\""+fieldName+"\""+","+
				asc+","+
				index+" );\n" );
        buffer.append( listName+".addDataItem( newItem , "+
        		"false , false );\n" );		
	}
	
	/**
	 * Only the exact string "asc" gives 0. "desc", "ASC" and null all give 1.
	 */
	private int getAscendancy( String ascendString )
	{
	    if( "asc".equals(ascendString))
	        return 0;
	    else
	        return 1;
	}
	
	private void addDisplayColumnItem( String fieldName, 
	        String fieldNameJustify,
	        String columnTitle, 
	        String columnTitleJustify, 
	        int columnWidth,
	        StringBuffer buffer, String listName, int index, View view )
	{
	    // A null field name writes nothing, so no item exists at that index.
	    if( fieldName == null ) return;
	    VisualEntry vEntry = null;
	    if( view != null ) // otherwise a default view will be created 
	        vEntry = view.getVisualEntry( fieldName );
	    // The field type defaults to 2 when there is no view or the view has no entry for this
	    // field name.
	    int type = 2;
	    if( vEntry != null )
	        type = vEntry.getFieldType();
	    
	    int fieldNameJustifyInt = getJustify( fieldNameJustify );
	    int columnTitleJustifyInt = getJustify( columnTitleJustify );
	    
        // Unlike the field name, the column title goes through StringUtils.escape before being
        // wrapped in quotes.
        buffer.append( "newItem = new NCOWebtopViewDataItem( "+
                "\""+fieldName+"\""+","+
                fieldNameJustifyInt+","+
                "\""+StringUtils.escape(columnTitle)+"\""+","+
                columnTitleJustifyInt+","+
                columnWidth+","+
                index+","+
                type+" );\n" );
        buffer.append( listName+".addDataItem( newItem , "+
        		"false , false );\n" );        
	}
	
	// left=0 center=1 right=2
	private int getJustify( String justifyString )
	{
	    // Matching is case-sensitive. Both "center" and "centre" give 1, while "Right", null and
	    // unknown values fall through to 0.
	    if( "center".equals(justifyString)  ||
	        "centre".equals(justifyString ) ){
	        return 1;
	    }
	    else if( "right".equals(justifyString) ){
	        return 2;
	    }
	    else{
	        return 0;	        
	    }
	}
	
	
	/**
	 * Restores the page defaults, with os taking defaultOs. vfs and sfs are not touched, so fields
	 * loaded from an earlier view survive on a reused bean.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) 
	{
		this.type = "My Views";
		this.action = null;
		this.viewName = null;
		this.os = defaultOs;
		this.aeljs = null;
		this.eljs = null;
		this.sbjs = null;
		this.sbjs = null;
		this.asjs = null;
	}

	/**
	 * An error is added only when the action parameter is present and not exactly "Delete". For
	 * example, action "Save" with an empty viewName gives an error keyed "viewName", while a
	 * request with no action parameter gives none.
	 */
	public ActionErrors validate( ActionMapping mapping,
            HttpServletRequest request) {

        ActionErrors errors = new ActionErrors();
        
        String act = request.getParameter( "action" );
        
        if( act != null && !act.equals( "Delete")){
	        if (viewName == null || viewName.length() < 1)
	            errors.add( "viewName", 
	            new ActionMessage("error.viewName.required"));
        }        
        return errors;

    }
	
}
