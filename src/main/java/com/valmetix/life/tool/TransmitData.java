package com.valmetix.life.tool;

/** Values handed between the screens and the band commands. */
public class TransmitData {
    /** the goal the band reports (0x4B) */
    public static int setDataGoald;
    /** the device name sent with command 0x3D */
    public static char[] devideID;
}
