/*
 * Checked exception that carries a reason string and a detail string for camera failures.
 */
package com.zenvalin.camera_sniffer_android_lib.exception;

public class CameraException extends Exception
{
    private final String reason;
    private final String detail;

    public CameraException(String reason, String detail)
    {
        this.reason = reason;
        this.detail = detail;
    }
}
