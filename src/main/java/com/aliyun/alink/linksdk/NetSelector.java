/*
 * Keeps one static transport and one protocol object chosen by integer type codes: transport 1 and
 * 2 map to dispatcher classes, protocol 1 to LoginApi. Any other code updates the stored type but
 * keeps the earlier object, and both getters return null until a matching setter call.
 */
package com.aliyun.alink.linksdk;

public class NetSelector {

    private static BusinessDispatcher transport;
    private static ApiRequest protocol;

    public static BusinessDispatcher getTransport() {
        return transport;
    }

    public static ApiRequest getProtocol() {
        return protocol;
    }

    private static int transportType;
    private static int protocolType;

    public static void setTransportType(int type) {
        transportType = type;
        if (1 == transportType) {
            transport = new MtopDispatcher();
        } else if (2 == transportType) {
            transport = new NoopDispatcher();
        }
    }

    public static void setProtocolType(int type) {
        protocolType = type;
        if (1 == protocolType) {
            protocol = new LoginApi();
        }
    }
}
