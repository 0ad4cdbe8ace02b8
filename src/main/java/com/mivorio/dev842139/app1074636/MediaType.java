package com.mivorio.dev842139.app1074636;

/**
 * How podcast episodes are played: streamed from their address.
 */
public enum MediaType {
    /**
     * The only value, so every episode is streamed.
     */
    STREAM
}
