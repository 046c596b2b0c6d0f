/*
 * Carries the driver description fields and writes them as a DriverDescription XML element through
 * Simple XML. Each of the ten fields maps to an attribute of that element. The constructor sets
 * all ten at once, and toXml hands the instance to Xml.serialize.
 */
package com.obnolor.ucs.xml.driverdescription;

import com.obnolor.ucs.xml.Xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="DriverDescription")
public class DriverDescription
{
    @Attribute
    public String Name;
    @Attribute
    public String Description;
    @Attribute
    public String EquipmentType;
    /**
     * Boolean fields are written as attribute text, true or false.
     */
    @Attribute
    public boolean IntegrationComponent;
    @Attribute
    public boolean MainDriverInstalled;
    @Attribute
    public String DriverVersion;
    @Attribute
    public String IntegrationComponentVersion;
    @Attribute
    public String DownloadURL;
    @Attribute
    public boolean LogIsEnabled;
    @Attribute
    public String LogPath;

    public DriverDescription(String name, String description, String equipmentType, boolean integrationComponent,
        boolean mainDriverInstalled, String driverVersion, String integrationComponentVersion, String downloadURL,
        boolean logIsEnabled, String logPath)
    {
        Name = name;
        Description = description;
        EquipmentType = equipmentType;
        IntegrationComponent = integrationComponent;
        MainDriverInstalled = mainDriverInstalled;
        DriverVersion = driverVersion;
        IntegrationComponentVersion = integrationComponentVersion;
        DownloadURL = downloadURL;
        LogIsEnabled = logIsEnabled;
        LogPath = logPath;
    }

    /**
     * Builds the XML from the current field values, and any exception from serialization
     * propagates to the caller.
     */
    public String toXml() throws Exception
    {
        return Xml.serialize(this);
    }
}
