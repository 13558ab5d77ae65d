package com.zalvania.xgate.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Reads an ini file of [sections] holding key=value lines, keeping sections and keys in file
 * order. Blank lines and lines starting with ';' or '#' are skipped.
 */
public class IniProperties {

	private LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<String, LinkedHashMap<String, String>>();

	public void load(InputStream in) throws IOException {
		// Decoded as UTF-8 whatever the platform default is.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		LinkedHashMap<String, String> section = null;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			// Comment marks count only at the start of a trimmed line; a ';' after a value stays
			// part of the value.
			if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				String name = line.substring(1, line.length() - 1).trim();
				// A repeated [section] adds to the existing section instead of replacing it.
				section = sections.get(name);
				if (section == null) {
					section = new LinkedHashMap<String, String>();
					sections.put(name, section);
				}
				continue;
			}
			int eq = line.indexOf('=');
			// Lines before the first section, lines without '=' and lines with an empty key are
			// dropped. Only the first '=' splits, so "a=b=c" gives key a and value b=c. A repeated
			// key keeps the last value but its first position.
			if (section != null && eq > 0) {
				section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		reader.close();
	}

	/** The keys of a section in file order; empty when the section is absent. */
	public ArrayList<String> getOrderedListForSection(String section) {
		LinkedHashMap<String, String> s = sections.get(section);
		// Returns a new list on each call, so changing it does not touch the parsed data.
		return s == null ? new ArrayList<String>() : new ArrayList<String>(s.keySet());
	}

	/** An iterator over the keys of a section in file order; empty when the section is absent. */
	public Iterator<String> properties(String section) {
		return getOrderedListForSection(section).iterator();
	}

	public String getProperty(String section, String key) {
		LinkedHashMap<String, String> s = sections.get(section);
		// Null for an absent section or an absent key.
		return s == null ? null : s.get(key);
	}
}
