package com.valmetix.life.widget;

/** Only used as a field type (GuideActivity, PairingFragment). */
public class UpGradeDailog {
}
