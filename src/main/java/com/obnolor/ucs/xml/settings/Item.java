/*
 * Maps one choice option: Text becomes the element body and Value becomes an attribute.
 */
package com.obnolor.ucs.xml.settings;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root
public class Item
{
    @Text
    public String Text;
    @Attribute
    public String Value;
}
