/*
 * Titled section holding key-value string pairs in insertion order; duplicate keys stay as
 * separate entries.
 */
package com.bosch.app.cosa.model;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PropertySection
{
	private final ArrayList<Map.Entry<String, String>> fields = new ArrayList<Map.Entry<String, String>>();
	private String title;
	
	public void addKeyValue(final String key, final String value)
	{
		// A pair is added only when both key and value are non-null; otherwise the call does
		// nothing.
		if ((key != null) && (value != null))
		{
			final AbstractMap.SimpleEntry<String, String> entry = new AbstractMap.SimpleEntry<String, String>(key, value);
			fields.add(entry);
			fields.trimToSize();
		}
	}
	
	public List<Map.Entry<String, String>> getFields()
	{
		return fields;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(final String title)
	{
		this.title = title;
	}
}
