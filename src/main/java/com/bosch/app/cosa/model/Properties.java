/*
 * Named container that collects PropertySection objects in insertion order.
 */
package com.bosch.app.cosa.model;

import java.util.ArrayList;

public class Properties
{
	private String name;
	final ArrayList<PropertySection> sections = new ArrayList<PropertySection>();
	
	public void addSection(final PropertySection section)
	{
		// Null sections are dropped; trimToSize keeps capacity equal to the count.
		if (section != null)
		{
			sections.add(section);
			sections.trimToSize();
		}
	}
	
	public String getName()
	{
		return name;
	}
	
	public ArrayList<PropertySection> getSections()
	{
		return sections;
	}
	
	public void setName(final String name)
	{
		this.name = name;
	}
	
}
