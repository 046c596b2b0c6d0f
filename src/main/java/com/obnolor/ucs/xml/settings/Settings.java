/*
 * Root of the settings tree: maps to a Settings element whose Page children appear inline.
 */
package com.obnolor.ucs.xml.settings;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="Settings")
public class Settings
{
    @ElementList(entry = "Page", inline = true)
    public List<Page> Pages = new ArrayList<Page>();
}
