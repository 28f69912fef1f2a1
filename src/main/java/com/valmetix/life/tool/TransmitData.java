package com.valmetix.life.tool;

/** Values handed between the screens and the band commands. */
public class TransmitData {
    /** the goal the band reports (0x4B) */
    public static int dataGoal;
    /** the device name sent with command 0x3D */
    public static char[] deviceID;
}
