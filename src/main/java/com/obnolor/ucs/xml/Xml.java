package com.obnolor.ucs.xml;

import java.io.StringWriter;

import org.simpleframework.xml.core.Persister;

/**
 * XML text of a simple-xml tree, with the XML declaration.
 */
public class Xml {

    public static String serialize(Object source) throws Exception {
        StringWriter writer = new StringWriter();
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        new Persister().write(source, writer);
        return writer.toString();
    }
}
