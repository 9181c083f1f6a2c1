package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.LogFile;

/**
 * Transformer for converting new SQL to old one. Discounts the <b>driver</b>
 * attribute in the new format. However, the <b>url</b> in the new format is
 * transferred to the old format.
 */
class New2OldSqlTransformer extends AbstractNew2OldTransformer
{
	public Nova transformComponent(Nova newComponent,
	                               TransformerExtData extData)
	{
		assert newComponent != null : "Null newComponent";
		assert extData != null : "Null extData";

		setExtData(extData);

		Nova oldSqlNova = new Nova("sql");
		try
		{
			// SQL requests always use GET. The new "driver" attribute is not copied.
			extData.addProperty("method", "GET");

			// The old format expects a flat Nova space. So just flatten and
			// copy
			// over immediately. Ensure that there is only one Nova containing
			// the
			// SQL query.
			oldSqlNova.setProperty("foreach", newComponent
					.getProperty("foreach"));
			oldSqlNova.setProperty("url", newComponent.getProperty("url"));
			oldSqlNova.setProperty("type", "sql");

			assert newComponent.getNovaCount() == 1 : "More than one structure Nova";

			// Without a structure child, the "text" property is never set.
			if (newComponent.getChildrenCount() > 0)
			{
				Nova structNova = newComponent.getNovaAt(0);
				oldSqlNova.setProperty("text", flattenStructure(structNova, false));
			}
		}
		catch (NoSuchItemException nsie)
		{
			LogFile.println("ERROR New2OldSqlTransformer.transformComponent() "
			                        + "Unable to convert SQL component: " + nsie);
		}
		return oldSqlNova;
	}
}
