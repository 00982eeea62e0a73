package com.zenvalin.core;

/**
 * Flags customized use of the sniffer
 */
public enum SdkMode {
    /**
     * SnifferClient defaults to SDK, and the mode is passed to every camera handler.
     */
    CM,

    SDK;
}
