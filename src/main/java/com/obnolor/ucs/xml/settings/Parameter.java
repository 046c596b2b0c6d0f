/*
 * Maps one form parameter to XML attributes. Caption, Name and TypeValue are required, and all
 * other attributes are optional.
 */
package com.obnolor.ucs.xml.settings;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Parameter
{
    @Attribute
    public String Caption;
    @Attribute
    public String Name;
    @Attribute
    public String TypeValue;
    @Attribute(required = false)
    public String DefaultValue;
    @Attribute(required = false)
    public String Description;
    @Attribute(required = false)
    public String GroupCaption;
    @Attribute(required = false)
    public String PageCaption;
    @Attribute(required = false)
    public String FieldFormat;
    @Attribute(required = false)
    public Boolean ReadOnly;
    /**
     * Unlike the lists in the other classes this one starts as null, so callers must create it
     * before adding items; when it is set it is written as a wrapped ChoiceList of Item entries.
     */
    @ElementList(name = "ChoiceList", entry = "Item", required = false)
    public ArrayList<Item> ChoiceList;

}
