/*
 * Integer constants with no methods, named either after their own hex value or after an ASCII
 * control character (TAB 9, LF 10, VT 11, CR 13, BEL 7, BS 8). Several names share one value:
 * ZERO, NONE, ZERO_ALT and ZERO_ALT2 are all 0, and each of MASK_FF_ALT, CODE_80_ALT, CODE_01_ALT
 * and CODE_03_ALT repeats its plain twin. Editing one name leaves its twins unchanged.
 */
package app.usb;

public class SerialCodes {
    public static final int ZERO = 0;
    public static final int CODE_01 = 1;
    public static final int CODE_02 = 2;
    public static final int CODE_03 = 3;
    public static final int CODE_0E = 14;
    public static final int MASK_0F = 15;
    public static final int CODE_E0 = 224;
    public static final int CODE_EF = 239;
    public static final int CODE_FE = 254;
    public static final int MASK_FF = 0xFF;
    public static final int FLAG_20 = 0x20;
    public static final int FLAG_40 = 0x40;
    public static final int FLAG_60 = 0x60;
    /**
     * Written in decimal, but 96 equals 0x60, the same as FLAG_60.
     */
    public static final int FLAG_60_ALT = 96;
    public static final int CODE_80 = 0x80;
    public static final int NONE = 0;

    public static final int TAB = 9;
    public static final int LF = 10;
    public static final int VT = 11;
    public static final int CR = 13;
    public static final int BEL = 7;
    public static final int BS = 8;
    public static final int STX_ALT = 2;
    public static final int ETX_ALT = 3;
    public static final int ENQ_ALT = 5;
    public static final int ACK_ALT = 6;
    public static final int MASK_FF_ALT = 0xFF;
    public static final int CODE_80_ALT = 0x80;
    public static final int ZERO_ALT = 0;
    public static final int CODE_01_ALT = 0x01;
    public static final int CODE_03_ALT = 0x03;
    public static final int ZERO_ALT2 = 0;

    public static final int MODE_1 = 0x01;

}
