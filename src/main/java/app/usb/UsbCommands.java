/*
 * Integer constants whose names give their value in hex while the values are written in decimal.
 * For example, CMD_0403 is 1027 = 0x0403, CMD_03EB is 1003 and CMD_EA60 is 60000 = 0xEA60. CMD_44
 * and CMD_44_ALT both hold 68, so changing one does not change the other.
 */
package app.usb;

/**
 * Constant store class: USB UsbCommands
 */

public final class UsbCommands {

    public static final int CMD_01 = 1;
    public static final int CMD_04 = 4;
    public static final int CMD_10 = 16;
    public static final int CMD_3B = 59;
    public static final int CMD_3F = 63;
    public static final int CMD_42 = 66;
    public static final int CMD_43 = 67;
    public static final int CMD_44 = 68;
    public static final int CMD_44_ALT = 68;
    public static final int CMD_0403 = 1027;
    public static final int CMD_0483 = 1155;
    public static final int CMD_03EB = 1003;
    public static final int CMD_6001 = 24577;
    public static final int CMD_6015 = 24597;
    public static final int CMD_8036 = 32822;
    public static final int CMD_8037 = 32823;
    public static final int CMD_067B = 1659;
    public static final int CMD_1EAF = 7855;
    public static final int CMD_10C4 = 4292;
    public static final int CMD_EA60 = 60000;
    public static final int CMD_16C0 = 5824;
    public static final int CMD_EA70 = 60016;
    public static final int CMD_EA71 = 60017;
    public static final int CMD_EA80 = 60032;
    public static final int CMD_2341 = 9025;
    public static final int CMD_1A86 = 6790;
    public static final int CMD_7523 = 29987;
    public static final int CMD_2303 = 8963;
    public static final int CMD_2044 = 8260;

    /**
     * Any attempt to instantiate, including through reflection, fails with this error, so the
     * class only serves its static fields.
     */
    private UsbCommands() {
        throw new IllegalAccessError("Non-instantiable class.");
    }

}
