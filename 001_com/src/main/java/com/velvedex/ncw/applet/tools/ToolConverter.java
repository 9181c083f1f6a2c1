package com.velvedex.ncw.applet.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.NovaNavigator;
import com.velvedex.ncw.applet.utility.ClientLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Base class for tool store or menus conversion tools.
 *
 */
public abstract class ToolConverter {
   //
   // Instance data
   //
   /** A <code>Collection</code> for when errors are found in property
    * values of a found Nova of the conversion, e.g. {@link ToolStoreConverter}. */
   protected Collection _propsErr = new ArrayList();


   /**
    * Instantiate a tool.
    *
    * @param containerNova a <code>Nova</code> of the desired tool.
    * @return a {@link Tool} instance, whose Class implementation depends on
    * the type of the tool.
    * @throws ToolCorruptException if there are structural errors in the
    * ToolStore Nova data.
    */
   public abstract Tool convertTool(Nova containerNova) throws ToolCorruptException;


   /**
    * Extract the value of a string property of an <code>Nova</code>.
    *
    * @param propName the <code>String</code> name of the desired property.
    * @param nova the <code>Nova</code> whose property we are trying to extract.
    * @return a <code>String</code> of the property value.
    */
   protected String extractString(String propName, Nova nova) {
      // Assertions are off unless enabled with -ea, so these checks are not enforced at runtime.
      assert propName != null : "propName must not be null!";
      assert nova != null : "nova must not be null!";
      
      // On a missing property "" is returned and the name is recorded; the caller must call
      // checkPropertyErrors to find out.
      String propVal = "";
      try {
         // A property that is present but not a String throws ClassCastException, which is neither
         // caught nor recorded.
         propVal = (String) nova.getProperty(propName);
      }
      catch (NoSuchItemException nsie) {
         ClientLogger.logException(nsie);
         _propsErr.add(propName);
      }

      return propVal;
   }
  

   /**
    * Extract the value of a boolean property of an <code>Nova</code>.
    *
    * @param propName the <code>String</code> name of the desired property.
    * @param nova the <code>Nova</code> whose property you want to extract.
    * @return a <code>String</code> of the property value.
    */
   protected String extractBoolean(String propName, Nova nova) {
      assert propName != null : "propName must not be null!";
      assert nova != null : "nova must not be null!";
      
      String propVal = "";
      try {
         // A null property value would throw NullPointerException at toLowerCase; only a missing
         // property is recorded as an error.
         propVal = (String) nova.getProperty(propName);
         // Check that the property value is indeed a (valid) boolean
         if (!propVal.toLowerCase().equals("true") && !propVal.toLowerCase().equals("false"))
            _propsErr.add(propName);
      }
      catch (NoSuchItemException nsie) {
         ClientLogger.logException(nsie);
         _propsErr.add(propName);
      }

      // The original case is returned, so "TRUE" passes the check and comes back unchanged.
      return propVal;
   }
   
   
   /**
    * Extract a single sub-<code>Nova</code> who's name is known.
    *
    * @param novaName the <code>String</code> name of the desired sub-<code>Nova</code>.
    * @param nova the <code>Nova</code> whose sub-<code>Nova</code> we
    * want to extract.
    * @return a <code>Nova</code> whose name is novaName, contained in
    * the nova.
    */
   protected Nova extractNova(String novaName, Nova nova) {
      assert novaName != null : "novaName must not be null!";
      assert nova != null : "nova must not be null!";
      
      Nova namedNova = null;
      // Only direct children with this name are matched, not deeper descendants.
      List novaList = nova.getChildrenByName(novaName);

      // Both zero and several matches count as errors; for example two structure children are
      // rejected just like none.
      if (novaList.size() != 1) {
         _propsErr.add(novaName);
         // An empty Nova is returned instead of null so callers can go on collecting errors before
         // checkPropertyErrors throws.
         namedNova = new Nova();
      }
      else
         namedNova = (Nova) novaList.get(0);

      return namedNova;
   }


   /**
    * Check that all the properties expected to be found in the toolStore
    * nova were found.
    *
    * @throws ToolCorruptException if there were error conditions in attempting
    * to extract certain properties of the ToolStore Nova.
    */
   protected void checkPropertyErrors() throws ToolCorruptException {
      // _propsErr is never cleared, so once an error is recorded every later check on this
      // instance throws.
      if (!_propsErr.isEmpty()) {
         String errorMsg = "Errors in tool properties: ";
         for (Iterator it=_propsErr.iterator(); it.hasNext();)
            errorMsg += ((String) it.next()) + ", ";
         // Strips the trailing ", "; for example the errors foreach and url give "Errors in tool
         // properties: foreach, url".
         errorMsg = errorMsg.substring(0, errorMsg.length()-2);
         throw new ToolCorruptException(errorMsg);
      }
   }


   /**
    * Extract a Nova typically containing a <code>prompt</code>
    * or <code>variable</code>.
    *
    * @param nova the <code>Nova</code> whose children we want to extract.
    * @param paramType a <code>String</code> of the type of
    * the parameter. Can be any of:<ul>
    *    <li>prompt</li>
    *    <li>field</li>
    *    <li>variable</li>
    *    <li>appletparam</li>
    * </ul>
    * @param map the <code>Map</code> to which the found parameters are added.
    * @return the <code>Map</code> of parameter names to a <code>Set</code> of types.
    */
   protected Map extractParams(Nova nova, String paramType, Map map) {
      // The variable and prompt types are compared by reference, so only the interned constants
      // pass; the field and appletparam types use equals.
      assert paramType == ToolConstants.VAR_PARAM_TYPE 
             || ToolConstants.FIELD_PARAM_TYPE.equals(paramType)
             || paramType == ToolConstants.PROMPT_PARAM_TYPE
             || ToolConstants.APPLET_PARAM_TYPE.equals(paramType);
      
      List paramsList = extractParamsList(paramType, nova);
      
      for (Iterator it=paramsList.iterator(); it.hasNext();) {
         Nova paramNova = (Nova) it.next();
         // A parameter with no name is filed under "" rather than skipped.
         String paramName = extractParamNovaName(paramNova);
         Set propNovaSet = null;
         if (!map.containsKey(paramName))
            propNovaSet = new HashSet();
         else 
            propNovaSet = (Set) map.get(paramName);
            
         // The type of the parent nova passed in is recorded for every parameter, so all entries
         // from one call get the same single type.
         propNovaSet.add(nova.getType());

         map.put(paramName, propNovaSet);
      }

      return map;
   }


   /**
    * Extract a list of <code>Nova</code> elements of type
    * <code>Nova</code> that are children of a parent nova.
    *
    * @param paramType a <code>String</code> of the type of
    * <code>Nova</code> ('variable', 'prompt').
    * @param nova a <code>Nova</code> we want to search for
    * children of the required type.
    * @return a <code>List</code> of <code>Nova</code> that are
    * of type paramType contained in this nova.
    */
   private List extractParamsList(String paramType, Nova nova) {
      assert nova != null : "nova must not be null!";
      
      // XPath to extract all parameters referenced directly
      NovaNavigator navigator = NovaNavigator.getInstance();
      List paramsList;
      try {
         // "//" matches descendants at any depth, unlike extractNova, which sees direct children
         // only.
         XPath paramsXPath = navigator.parseXPath("//" + paramType);
         paramsList = (List) paramsXPath.evaluate(nova);
      }
      catch (JaxenException je) {
         ClientLogger.logException(je);
         // On an XPath error an empty list is used, so no parameters of that type are found and no
         // error is recorded.
         paramsList = new ArrayList();
      }

      // The null check only matters to this assertion; extractParams iterates the list and would
      // throw on null.
      assert paramsList == null || paramsList.isEmpty() || listElemIsNova(paramsList) : "Non-Nova elements in varsList!";
      return paramsList;
   }


   /**
    * Check that all the elements of a list are <code>Nova</code>s.
    *
    * @param list the <code>List</code> that we are doing type testing on.
    * @return a <code>boolean</code> value indicating <code>true</code> for all
    * elements in the List are Nova, <code>false</code> if there are any non-Nova
    * elements in the List.
    */
   private boolean listElemIsNova(List list) {
      assert list != null : "null list!";
      
      // Empty lists don't have type discrepancies
      for (Iterator it=list.iterator(); it.hasNext();)
         if (!(it.next() instanceof Nova))
            return false;
      return true;
   }


   /**
    * Extract the name property of a parameter Nova (e.g. prompt, variable).
    *
    * @param paramNova the <code>Nova</code> whose name we want to extract.
    * @return a <code>String</code> of the name property.
    */
   private String extractParamNovaName(Nova paramNova) {
      assert paramNova != null : "paramNova must not be null!";
      
      // A missing name yields "" and is only logged, not added to _propsErr.
      String paramName = "";
      try {
         // All param novas must have the name property (prompt, field, variable)
         paramName = (String) paramNova.getProperty(ToolConstants.PARAM_NAME_PROP);
      }
      catch (NoSuchItemException nsie) {
         ClientLogger.logException(nsie);
      }

      return paramName;
   }
}
