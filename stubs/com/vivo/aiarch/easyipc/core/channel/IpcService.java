/*
 * Stand-in for the marker type of services reached over the phone's EasyIpc channel, which only
 * the phone has.
 */
package com.vivo.aiarch.easyipc.core.channel;

public interface IpcService {
}
