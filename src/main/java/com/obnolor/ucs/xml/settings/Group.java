/*
 * Maps a group of parameters with a Caption attribute to a Group XML element whose Parameter
 * children appear inline, with no wrapper element.
 */
package com.obnolor.ucs.xml.settings;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="Group")
public class Group
{
    @Attribute
    public String Caption;
    @ElementList(entry = "Parameter", inline = true)
    public ArrayList<Parameter> Parameters = new ArrayList<Parameter>();
}
