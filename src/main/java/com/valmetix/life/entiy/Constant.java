package com.valmetix.life.entiy;

import java.util.UUID;

public class Constant {
    /** The band's service; the app writes commands to UUID_PHOTO_SEND, the band notifies on UUID_DATA_NOTIFY. */
    public static final UUID UUID_RESUME_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_PHOTO_SEND = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_DATA_NOTIFY = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
