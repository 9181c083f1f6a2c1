/*
 * Renders a report's tree of Nova nodes as indented text: each node prints its type, then one line
 * per property in sorted name order. format starts dumpNova at the root, which recurses
 * depth-first and adds one space of indent per level.
 */
package com.velvedex.ncw;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.Utility;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class NCWSimpleReportFormat implements NCWReportFormat {

	public NCWSimpleReportFormat() {
	}

	public String format(NCWReport report) {
		StringBuffer sb = new StringBuffer("");

		// A null report yields an empty string rather than an exception.
		if (report == null)
			return sb.toString();

		dumpNova(report.getContent(), sb, "");
		return sb.toString();
	}

	protected void dumpNova(Nova nova, StringBuffer sb, String indent) {
		String type = nova.getType();
		NCWSimpleReport sr = new NCWSimpleReport();

		// Nodes whose type equals NCWSimpleReport's class name print nothing themselves, but their
		// children are still dumped one level deeper.
		if (!(type.equals(sr.getClass().getName()))) {
			sb.append(indent);
			sb.append(type);
			sb.append("\n");

			Vector sortedNames = new Vector();

			for (Enumeration e = nova.getPropertyNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				sortedNames.add(name);
			}

			// Sorting makes the output independent of enumeration order; properties b, a print as
			// a then b.
			Collections.sort(sortedNames);

			for (int i = 0; i < sortedNames.size(); i++) {
				String name = (String) sortedNames.get(i);

				sb.append(indent + " ");
				sb.append(name);
				sb.append(":");

				try {
					Object value = nova.getProperty(name);
					sb.append(value);
				} catch (Exception ex) {
					Utility.printStackTrace(ex);
				}
				sb.append("\n");
			}
		}
		indent += " ";
		for (int i = 0; i < nova.getNovaCount(); i++) {
			Nova child = nova.getNovaAt(i);
			dumpNova(child, sb, indent);
		}
	}
}
