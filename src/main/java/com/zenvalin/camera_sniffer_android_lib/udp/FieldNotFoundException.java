/*
 * IOException raised when a message was not parsed or lacks a field.
 */
package com.zenvalin.camera_sniffer_android_lib.udp;

import java.io.IOException;

public class FieldNotFoundException extends IOException
{
    public FieldNotFoundException(String message) {
        super(message);
    }
}
