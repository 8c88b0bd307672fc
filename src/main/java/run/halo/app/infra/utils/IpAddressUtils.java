/*
 * Returns the IP text of the request's remote socket, or null when that address is unknown;
 * forwarding headers are not read.
 */
package run.halo.app.infra.utils;

import org.springframework.web.reactive.function.server.ServerRequest;

public final class IpAddressUtils {

    private IpAddressUtils() {
    }

    public static String getIpAddress(ServerRequest request) {
        return request.remoteAddress()
            .map(address -> address.getAddress().getHostAddress())
            .orElse(null);
    }
}
