/*
 * Builds the driver's settings form description as an object tree and turns it into XML.
 * GetDescription creates one Settings with one Page, one Group and five Parameters, taking each
 * default from the class constants. getXmlDescription passes that tree to Xml.serialize and
 * returns the resulting string.
 */
package com.obnolor.ucs;

import com.obnolor.ucs.xml.Xml;
import com.obnolor.ucs.xml.settings.Group;
import com.obnolor.ucs.xml.settings.Item;
import com.obnolor.ucs.xml.settings.Page;
import com.obnolor.ucs.xml.settings.Parameter;
import com.obnolor.ucs.xml.settings.Settings;

import java.util.ArrayList;

public class Ucs1CDriverSettings {

	/**
	 * Default values shown in the form; this one equals the Value of the first choice item built
	 * below, "IP".
	 */
	public static final String TypeDefaultValue = "IP";
	public static final String AddressDefaultValue = "127.0.0.1:4001";
	public static final String InitTimeoutDefaultValue = "3";
	public static final String PostOperTimeoutDefaultValue = "10";
	public static final String TerminalIdDefaultValue = "0";

    /**
     * Builds a new tree on every call, so calls share no state; any exception from serialization
     * propagates to the caller.
     */
    public static String getXmlDescription() throws Exception {
		return (Xml.serialize(GetDescription()));
	}

    public static Settings GetDescription()
    {
        // Nesting is Settings, then Page, then Group, then Parameter; each child is added to its
        // parent's list, which those classes start as empty lists.
        Settings _param = new Settings ();
        Page _p = new Page ();
        _p.Caption = "Настройки";
        _param.Pages.add(_p);

        Group _g = new Group ();
        _g.Caption = "Терминал";
        _p.Groups.add(_g);

        Parameter _p_terminalId = new Parameter ();
        _p_terminalId.Name = "terminalId";
        _p_terminalId.Caption = "Терминал ID";
        _p_terminalId.DefaultValue = TerminalIdDefaultValue;
        _p_terminalId.TypeValue = "String";
        _g.Parameters.add(_p_terminalId);

        Parameter _p_type = new Parameter ();
        _p_type.Name = "type";
        _p_type.Caption = "Интефрейс";
        _p_type.DefaultValue = TypeDefaultValue;
        _p_type.TypeValue = "String";
        // ChoiceList starts out null in Parameter, so it must be created here before the items are
        // added; Text is the label shown and Value the stored value.
        _p_type.ChoiceList = new ArrayList<Item>();

        Item _i = new Item ();
        _i.Text = "IP";
        _i.Value = "IP";
        _p_type.ChoiceList .add(_i);

        Item _i1 = new Item ();
        _i1.Text = "RS";
        _i1.Value = "RS";
        _p_type.ChoiceList .add(_i1);

        Item _i2 = new Item ();
        _i2.Text = "PPP";
        _i2.Value = "PPP";
        _p_type.ChoiceList .add(_i2);


        _g.Parameters.add(_p_type);

        Parameter _p_ip_address = new Parameter ();
        _p_ip_address.Name = "ipAddress";
        _p_ip_address.Caption = "IP-адрес";
        _p_ip_address.DefaultValue = AddressDefaultValue ;
        _p_ip_address.TypeValue = "String";
        _g.Parameters.add(_p_ip_address);


        Parameter _p_init_timeout = new Parameter ();
        _p_init_timeout.Name = "initTimeout";
        _p_init_timeout.Caption = "Инициализационый таймаут";
        _p_init_timeout.DefaultValue = InitTimeoutDefaultValue;
        // TypeValue marks the timeouts as numbers, while DefaultValue still holds them as strings
        // such as "3".
        _p_init_timeout.TypeValue = "Number";
        _g.Parameters.add(_p_init_timeout);

        Parameter _p_postoper_timeout = new Parameter ();
        _p_postoper_timeout.Name = "postOperTimeout";
        _p_postoper_timeout.Caption = "Постоперационый таймайт";
        _p_postoper_timeout.DefaultValue = PostOperTimeoutDefaultValue;
        _p_postoper_timeout.TypeValue = "Number";
        _g.Parameters.add(_p_postoper_timeout);

        return (_param);
    }

}
