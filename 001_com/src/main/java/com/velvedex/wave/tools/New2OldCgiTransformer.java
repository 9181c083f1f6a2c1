package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.LogFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transformer for converting new CGI component to old one. In the new format,
 * the CGI component contains two child Novas, one of type "url" and one of
 * type "query". In the old format, there is a single "execute" Nova whose
 * "url" property holds the URL (with any plain query parameters appended) and
 * whose "text" property holds a comma-separated list of the generated
 * "$selected_rows" expressions taken from the query.
 */
public class New2OldCgiTransformer extends AbstractNew2OldTransformer
{
	/**
	 * Matches an optional "&", then "%24selected_rows.<field>={$selected_rows.<field>}", where the
	 * braced part must repeat group 1. For example "&%24selected_rows.Node={$selected_rows.Node}"
	 * gives group 2 "$selected_rows.Node".
	 */
	private static final Pattern GEN_EXPR_PATTERN = Pattern
			.compile("\\&?%24(selected_rows\\.\\w+)=\\{(\\$\\1)\\}");


	public Nova transformComponent(Nova newComponent,
	                               TransformerExtData extData)
	{
		assert newComponent != null : "Null newComponent";
		assert extData != null : "Null extData";

		setExtData(extData);

		Nova oldCgiNova = new Nova("execute");

		try
		{
			// Target and method are also passed through extData, so code after this transformer
			// can read them without the old Nova.
			String target = (String)newComponent.getProperty("target");
			extData.addProperty("target", target);
			extData.addProperty("method", (String)newComponent.getProperty("method"));

			// First pull out the child params from the new Nova and place it in
			// the old
			// Nova
			oldCgiNova.setProperty("type", "execute");
			oldCgiNova.setProperty("windowforeach", newComponent
					.getProperty("windowforeach"));
			oldCgiNova.setProperty("foreach", newComponent.getProperty("foreach"));
			oldCgiNova.setProperty("target", target);

			// Flatten the structure Nova, handling each child Nova as per its
			// type.
			assert newComponent.getNovaCount() == 2 :
					"More/less than two child Novas";
			assert newComponent.getNovaAt(0).getType().equals("url") :
					"First Nova is not url";

			// Children are flattened in order, and the url child must come first, because
			// processQuery appends to the "url" property that the url child sets.
			for (int i = 0; i < newComponent.getNovaCount(); i++)
			{
				flattenChildNova(newComponent.getNovaAt(i), oldCgiNova);
			}
		}
		catch (NoSuchItemException nsie)
		{
			// On a missing item the partly filled Nova is still returned, not null.
			LogFile.println("ERROR New2OldCgiTransformer.transformComponent() "
			                        + "Unable to convert CGI component: " + nsie);
		}
		return oldCgiNova;
	}


	/**
	 * Converts a child Nova (url/query) into part of a text entry for the
	 * old-style CGI component.
	 * @param structNova
	 *            the child Nova to flatten
	 * @param oldCgiNova
	 *            CGI component Nova
	 * @throws NoSuchItemException
	 *            if odd stuff happens
	 */
	private void flattenChildNova(Nova structNova, Nova oldCgiNova)
			throws NoSuchItemException
	{
		String novaType = structNova.getType();
		if ("url".equals(novaType))
		{
			oldCgiNova.setProperty("url", flattenStructure(structNova, true));
		}
		else if ("query".equals(novaType))
		{
			processQuery(structNova, oldCgiNova);
		}
		else
		{
			LogFile.println("WARNING New2OldCgiTransformer.flattenChildNova() "
			                        + "Unrecognized Nova type: " + novaType);
		}
	}


	/**
	 * Processes the query element. Generated expressions are moved into the
	 * "text" property; any query part before them is appended to the URL
	 * after a "?".
	 * @param queryNova
	 *            the query child Nova
	 * @param oldCgiNova
	 *            old CGI component Nova
	 * @throws NoSuchItemException
	 *            if odd stuff happens
	 */
	private void processQuery(Nova queryNova, Nova oldCgiNova)
			throws NoSuchItemException
	{
		// First flatten the particular query part of the structure. If it is
		// using
		// generated query parameters, then take those params and append them
		// into
		// the text part of the new Nova. Then for the URL, need to chop off
		// the part that is a generated query param.
		String flattenedQuery = flattenStructure(queryNova, true);
		Matcher fieldMatcher = GEN_EXPR_PATTERN.matcher(flattenedQuery);
		boolean firstMatch = true;
		// This is the start of the first generated expression. Everything before it is kept as the
		// plain query. Zero means either no match or a match at position 0.
		int matchedStartIndex = 0;
		StringBuffer generatedExprs = new StringBuffer();

		while (fieldMatcher.find())
		{
			if (firstMatch)
			{
				matchedStartIndex = fieldMatcher.start();
				firstMatch = false;
			}
			// Each expression is followed by a comma, which processGeneratedExprs removes at the
			// end.
			generatedExprs.append(fieldMatcher.group(2)).append(",");
		}

		// Assume also that there can be no generated expression interleaved
		// among
		// normal query params. Ie, all (or nothing) of these will occur at the
		// end.
		// Grab all the generated exressions and place them into the text field
		// then
		// remove the generated expressions part of the query string.
		processGeneratedExprs(generatedExprs, oldCgiNova);

		// Append the remaining query string to the original URL string and
		// store
		// the
		// results into the object that holds the partial URL.
		String url = (String)oldCgiNova.getProperty("url");
		// When the query starts with a generated expression, no "?" part is added. The url then
		// stays unchanged even if text follows the expressions, since the expressions are expected
		// only at the end.
		if (matchedStartIndex > 0)
		{
			oldCgiNova.setProperty("url", url + "?"
			                                       + flattenedQuery.substring(0, matchedStartIndex));
		}
		else if (flattenedQuery.length() > 0 && generatedExprs.length() == 0)
		{
			oldCgiNova.setProperty("url", url + "?" + flattenedQuery);
		}
	}


	/**
	 * Given a StringBuffer containing a comma-separated list of generated query
	 * parameters, store them in the "text" property of the given old-style CGI
	 * command Nova in the old style.
	 * @param generatedExprs
	 *            string buffer containing generated expressions
	 * @param oldCgiNova
	 *            the old-style CGI command Nova
	 */
	private void processGeneratedExprs(StringBuffer generatedExprs,
	                                   Nova oldCgiNova)
	{
		// Remove the trailing comma.
		String textStr = "";
		if (generatedExprs.length() > 0)
		{
			// Removes the trailing comma. For example "$a,$b," becomes "$a,$b". With no
			// expressions, "text" is set to "".
			textStr = generatedExprs.substring(0, generatedExprs.length() - 1);
		}
		oldCgiNova.setProperty("text", textStr);
	}
}
