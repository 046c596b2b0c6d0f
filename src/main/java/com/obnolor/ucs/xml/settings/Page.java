/*
 * Maps a Page XML element with a Caption attribute, whose Group elements appear inline directly
 * under the page.
 */
package com.obnolor.ucs.xml.settings;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="Page")
public class Page
{
    @Attribute
    public String Caption;
    @ElementList(entry = "Group", inline = true)
    public ArrayList<Group> Groups = new ArrayList<Group>();
}
