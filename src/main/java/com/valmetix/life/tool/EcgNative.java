/*
 * Static native entry points for ECG processing, whose bodies live in native code, with no Java
 * state kept in the class.
 */
package com.valmetix.life.tool;

public class EcgNative {

    public static native int EcgIni(int length);

    public static native int EcgInserData(short tmp);

    public static native int EcgProcessData(short[] data, short[] outData);

    public static native int EcgProcessDebug();

    public static native boolean TestCalTime();
}
