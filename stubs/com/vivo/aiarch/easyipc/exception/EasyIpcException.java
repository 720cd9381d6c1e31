/*
 * Stand-in for the failure type of the phone's EasyIpc channel, which only the phone has.
 */
package com.vivo.aiarch.easyipc.exception;

public class EasyIpcException extends Exception {
    public EasyIpcException(String message) {
        super(message);
    }
}
