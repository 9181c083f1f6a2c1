package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;

import java.util.List;

public class PromptValidationHelper
{
	/**
	 * Extracts out the "name" property of the prompt's attribute.
	 * @param promptNova
	 *            prompt Nova
	 * @return the value of the prompt's attribute, if present; null otherwise.
	 */
	public static String extractName(Nova promptNova)
	{
		// Name and type are read from the prompt Nova itself. The other extractors read from the
		// params Nova, its first child.
		return (String)promptNova.getProperty("name", null);
	}


	/**
	 * Extracts out the "type" property of the prompt's attribute.
	 * @param promptNova
	 *            prompt Nova
	 * @return the value of the prompt's attribute, if present; null otherwise.
	 */
	public static String extractType(Nova promptNova)
	{
		return (String)promptNova.getProperty("type", null);
	}


	/**
	 * Extracts out the "label" property of the prompt's param.
	 * @param promptNova
	 *            prompt nova
	 * @return the value of the prompt's param, if present; null otherwise.
	 */
	public static String extractLabel(Nova promptNova)
	{
		Nova paramsNova = promptNova.getNovaAt(0);
		return (String)paramsNova.getProperty("label", null);
	}


	/**
	 * Extracts out the "localized" property of the prompt's param.
	 * @param promptNova
	 *            prompt nova
	 * @return the value of the prompt's param, if present; null otherwise.
	 */
	public static String extractLocalized(Nova promptNova)
	{
		Nova paramsNova = promptNova.getNovaAt(0);
		return (String)paramsNova.getProperty("localized", null);
	}


	/**
	 * Extracts out the "order" property of the prompt's param.
	 * @param promptNova
	 *            prompt nova
	 * @return the value of the prompt's param, if present; null otherwise.
	 */
	public static String extractOrder(Nova promptNova)
	{
		Nova paramsNova = promptNova.getNovaAt(0);
		return (String)paramsNova.getProperty("order", null);
	}


	/**
	 * Extracts out the "errorMessage" property of the prompt's param.
	 * @param promptNova
	 *            prompt nova
	 * @return the value of the prompt's param, if present; null otherwise.
	 */
	public static String extractErrorMsg(Nova promptNova)
	{
		Nova paramsNova = promptNova.getNovaAt(0);
		return (String)paramsNova.getProperty("errorMessage", null);
	}


	/**
	 * Extracts out the "defaultValue" property of the prompt's param.
	 * @param promptNova
	 *            prompt nova
	 * @return the value of the prompt's param, if present; null otherwise.
	 */
	public static String extractDefaultValue(Nova promptNova)
	{
		Nova paramsNova = promptNova.getNovaAt(0);
		return (String)paramsNova.getProperty("defaultValue", null);
	}


	/**
	 * Extracts out the value of the property with the given name from the
	 * "additionalParams" Nova, which resides underneath the "params" Nova.
	 * @param promptNova
	 *            prompt nova
	 * @param paramName
	 *            name of the property from the "additionalParams" Nova to
	 *            extract; cannot be null
	 * @return the value of the additional param; or null if the param is not
	 *         present.
	 */
	public static String extractAdditionalParam(Nova promptNova,
	                                            String paramName)
	{
		Nova paramsNova = promptNova.getNovaAt(0);

		// If no additional params, return null.
		if (paramsNova.getNovaCount() < 1) return null;

		// Now get the additionalParams Nova and ensure it is present.
		List childrenNovas = paramsNova.getChildrenByName("additionalParams");
		// Only the first additionalParams Nova is used.
		assert childrenNovas.size() == 1 : "More than 1 additionalParams Novas";
		Nova additionalParamsNova = (Nova)childrenNovas.get(0);

		// Now look for the parameter with the given name.
		if (additionalParamsNova.getNovaCount() < 1) return null;
		for (int i = 0; i < additionalParamsNova.getNovaCount(); i++)
		{
			Nova childParamNova = additionalParamsNova.getNovaAt(i);
			// paramName must not be null, and the first child with a matching name wins.
			if (paramName.equals(childParamNova.getProperty("name", null)))
			{
				return (String)childParamNova.getProperty("value", null);
			}
		}
		return null;
	}
}
