/*
 * Checks the static settings XML from Ucs1CDriverSettings: its header, exactly five parameters by
 * name, and the three connection types in order.
 */
package com.obnolor.ucs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsXmlTest {

    @Test
    public void settingsHoldTheFiveParametersAndTheTypeChoices() throws Exception {
        String xml = Ucs1CDriverSettings.getXmlDescription();
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Settings>"));
        // split gives one more piece than there are matches, so one is taken off; five parameters
        // give six pieces.
        assertEquals(5, xml.split("<Parameter ").length - 1);
        for (String name : new String[]{"terminalId", "type", "ipAddress", "initTimeout", "postOperTimeout"}) {
            assertTrue(name, xml.contains("Name=\"" + name + "\""));
        }
        // All whitespace is removed before comparing, so layout doesn't matter; this also turns
        // <Item Value into <ItemValue.
        assertTrue(xml, xml.replaceAll("\\s+", "").contains("<ChoiceList><ItemValue=\"IP\">IP</Item><ItemValue=\"RS\">RS</Item>"
                + "<ItemValue=\"PPP\">PPP</Item></ChoiceList>"));
    }
}
