package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.LogFile;

public class New2OldJournalTransformer extends AbstractNew2OldTransformer
{
	public Nova transformComponent(Nova newComponent,
	                               TransformerExtData extData)
	{
		assert newComponent != null : "Null newComponent";
		assert extData != null : "Null extData";

		setExtData(extData);

		Nova oldJournalNova = new Nova("journal");

		try
		{
			// Journal requests always use GET.
			extData.addProperty("method", "GET");

			// The old format expects a flat Nova space. So just flatten and
			// copy
			// over immediately. Ensure that there is only one Nova containing
			// the
			// journal text.
			oldJournalNova.setProperty("foreach", newComponent
					.getProperty("foreach"));
			oldJournalNova.setProperty("type", "sql");

			assert newComponent.getNovaCount() == 1 : "More than one structure Nova";
			// Without a structure child, the "text" property is never set.
			if (newComponent.getChildrenCount() > 0)
			{
				Nova structNova = newComponent.getNovaAt(0);
				// false is passed here, while the CGI and command line transformers pass true.
				oldJournalNova.setProperty("text",
				        flattenStructure(structNova, false));
			}
		}
		catch (NoSuchItemException nsie)
		{
			LogFile
			        .println("ERROR New2OldJournalTransformer.transformComponent() "
			                         + "Unable to convert Journal component: " + nsie);
		}
		return oldJournalNova;
	}
}
