/*
 * Stored record of a mobile app pairing: its owner, its encoded secret, the bound device and
 * address, the bind and revoke flags, and the name of the issued token.
 */
package run.halo.app.core.extension;

import java.time.Instant;

import lombok.Data;

import run.halo.app.extension.Extension;
import run.halo.app.extension.Metadata;

@Data
public class MobileApp implements Extension {

    private Metadata metadata;

    private String secret;

    private String username;

    private String deviceName;

    private String deviceIP;

    private boolean bound;

    private Instant boundAt;

    private boolean revoked;

    private String patName;
}
