/*
 * Loads entities from a single definition file, reading it line by line and acting on each line by
 * its element type. An "entityset" line sets the default view that parsefile returns, and the last
 * such line wins. "entity" and "entitylist" lines are registered with the EntityFactory and then
 * added as members of the group stored under "<default>" in the groups map, so that group must
 * exist before parsing. Lines whose handling throws a RuntimeException are skipped.
 */
package com.velvedex.wave.entity;

import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.ParsedElement;
import com.velvedex.wave.utility.Utility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

class EntityLoaderType1 implements EntityConstants { // Type 1 -
														// singlefile

	// Default entity view is returned.
	String parsefile(Hashtable entities, EntityFactory factory, String file,
			Map groups) throws FileNotFoundException, IOException {

		String edata;
		String tmp;
		String efile = file;
		String type;
		String defaultview = null;
		ParsedElement parsedElement;

		edata = Utility.readFile(file);

		// Both carriage return and newline act as delimiters, so files with either line ending
		// split into the same lines.
		StringTokenizer st1 = new StringTokenizer(edata, "\n\r");

		while (st1.hasMoreTokens()) {

			tmp = st1.nextToken();

			if (tmp.length() == 0 || tmp.startsWith("#"))
				continue;

			// Lines that fail to parse or process are skipped.
			try {
				// Create a ParseElement for this line.
				parsedElement = new ParsedElement(tmp);

				// Get the type of this ParsedElement
				type = parsedElement.getType();

				if (type.equals("entityset")) {
					// Stays null when the attribute is missing, so the caller then gets null as
					// the default view.
					defaultview = parsedElement.getStringAttrib("view", null);
				} else {
					if (type.equals("entity")) {
						addEntityFromParsedElement(parsedElement, factory,
								groups, entities);

					} else if (type.equals("entitylist")) {
						addEntityListFromParsedElement(parsedElement, factory,
								groups, entities);

					} else {
						// Unrecognised element types are reported only when debugging is on;
						// otherwise they are silently ignored.
						if (Utility.debug()) {
							Utility.debug(6, tmp);
						}
					}
				}
			} catch (RuntimeException re) {
				// This also swallows a missing "<default>" group, which fails at addMember after
				// the factory call has already run.
				continue;
			}

		}

		return defaultview;
	}

	private void addEntityFromParsedElement(ParsedElement parsedElement,
			EntityFactory factory, Map groups, Hashtable entities) {

		String name = parsedElement.getStringAttrib("name", null);

		// A missing or empty name drops this line, and the factory is never called for it.
		if (name == null || name.length() == 0) {
			LogFile.println("Name unavailable for entity, discarding entity.");

			return;
		}

		String view = parsedElement.getStringAttrib("view", null);
		String filter = parsedElement.getStringAttrib("filter", null);
		parsedElement.getStringAttrib("list", null);
		// Absent metric attributes fall back to "Metric", "Average" and "Severity" respectively.
		String metricLabel = parsedElement.getStringAttrib("metriclabel",
				"Metric");
		String metricShow = parsedElement.getStringAttrib("metricshow",
				"Average");
		String metricOf = parsedElement
				.getStringAttrib("metricof", "Severity");

		try {
			factory.addEntity(name, filter, view, metricLabel, metricShow,
					metricOf, false, factory.getDefaultStoreOption(), false);
			EntityGroup group = (EntityGroup) groups.get("<default>");
			// The member node is whatever entities holds under this name after the factory call.
			group.addMember(name, (EntityNode) entities.get(name));
		}

		catch (CantModifyEntityException cmee) {
			Utility.printStackTrace(cmee);
		}

		catch (EntityException EntEX) {
			Utility.printStackTrace(EntEX);
		}
	}

	private void addEntityListFromParsedElement(ParsedElement parsedElement,
			EntityFactory factory, Map groups, Hashtable entities) {

		String name = parsedElement.getStringAttrib("name", null);

		// Unlike single entities, a missing name or list is only logged and the factory is still
		// called.
		if (name == null || name.length() == 0) {
			LogFile.println("Name unavailable for entity");
		}

		String view = parsedElement.getStringAttrib("view", null);
		String list = parsedElement.getStringAttrib("list", null);

		if (list == null || list.length() == 0) {
			LogFile.println("List unavailable for entity " + name);
		}

		String metricLabel = parsedElement.getStringAttrib("metriclabel",
				"Metric");
		String metricShow = parsedElement.getStringAttrib("metricshow",
				"Average");
		String metricOf = parsedElement
				.getStringAttrib("metricof", "Severity");

		try {
			// The raw list attribute is passed with "|" as the separator, e.g. "a|b".
			factory.addEntity(name, Utility.listToStrings(list, "|"), view,
					metricLabel, metricShow, metricOf, false,
					factory.getDefaultStoreOption(), false);
			EntityGroup group = (EntityGroup) groups.get("<default>");
			group.addMember(name, (EntityNode) entities.get(name));
		}

		catch (EntityException EntEx) {
			Utility.printStackTrace(EntEx);
		}

		catch (CantModifyEntityException cmee) {
			Utility.printStackTrace(cmee);
		}

	}

	// end class EntityLoaderType1
}
