/*
 * STAND-IN for WireGuard's GoBackend (com.wireguard.android:tunnel). This is not the WireGuard
 * engine: the real class loads the native libwg-go and runs a VpnService, neither of which exists
 * on this machine (under Robolectric its constructor throws UnsatisfiedLinkError). The build
 * leaves the real GoBackend*.class out of the unpacked AAR and compiles this file in its place;
 * Config, Interface, Tunnel, BackendException and Statistics stay WireGuard's own.
 *
 * It keeps only what the app's VpnController calls: the constructor, setState, getState,
 * getStatistics, isAlwaysOn and isLockdownEnabled. It moves no packets. setState records the
 * tunnel as up or down (refusing to go up without a config, as the engine does) and tells the
 * Tunnel. VPN consent is the app's own step (MainActivity asks VpnService.prepare first). The
 * traffic it reports comes from the run, never from itself:
 *
 *   -Dmelnozo.wg.stats=FILE   FILE holds "rx tx handshake": received bytes, sent bytes and the
 *                             last handshake in epoch milliseconds (whitespace or commas between
 *                             them). It is read again on every getStatistics, so a run can move
 *                             the figures while the app watches. No property, no file, or a
 *                             missing figure gives 0.
 *   -Dmelnozo.wg.alwaysOn=true, -Dmelnozo.wg.lockdown=true
 *                             what Android's always-on and lockdown settings report; false
 *                             otherwise.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** A bookkeeping stand-in for WireGuard's userspace engine; see the note at the top. */
public final class GoBackend {
    private static final String STATS = "melnozo.wg.stats";

    private Tunnel currentTunnel;
    private Config currentConfig;

    /** [context] is where the engine would start its VpnService; the stand-in needs nothing from it. */
    public GoBackend(final Context context) {
    }

    /** UP while [tunnel] is the one brought up last and not yet taken down. */
    public synchronized Tunnel.State getState(final Tunnel tunnel) {
        return tunnel == currentTunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    /**
     * Brings [tunnel] up with [config] or takes it down, tells the tunnel when its state changed,
     * and returns the new state. One tunnel at a time, as in the engine: bringing another one up
     * takes the current one down first.
     */
    public synchronized Tunnel.State setState(final Tunnel tunnel, Tunnel.State state,
                                              final Config config) throws BackendException {
        final Tunnel.State original = getState(tunnel);
        if (state == Tunnel.State.TOGGLE)
            state = original == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) {
            if (config == null)
                throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (currentTunnel != null && currentTunnel != tunnel) {
                final Tunnel previous = currentTunnel;
                currentTunnel = null;
                currentConfig = null;
                previous.onStateChange(Tunnel.State.DOWN);
            }
            currentTunnel = tunnel;
            currentConfig = config;
        } else if (original == Tunnel.State.UP) {
            currentTunnel = null;
            currentConfig = null;
        }
        final Tunnel.State now = getState(tunnel);
        if (now != original) tunnel.onStateChange(now);
        return now;
    }

    /**
     * The byte counts and handshake the run gives (see the note at the top) for the first peer of
     * the running config, zero for any other peer; empty while [tunnel] is down.
     */
    public synchronized Statistics getStatistics(final Tunnel tunnel) {
        final Statistics stats = new Statistics();
        if (tunnel != currentTunnel || currentConfig == null) return stats;
        final List<Peer> peers = currentConfig.getPeers();
        if (peers.isEmpty()) return stats;
        final long[] given = readGiven();
        stats.add(peers.get(0).getPublicKey(), given[0], given[1], given[2]);
        for (int i = 1; i < peers.size(); i++)
            stats.add(peers.get(i).getPublicKey(), 0, 0, 0);
        return stats;
    }

    /** What the run says Android's always-on setting is; false unless it says so. */
    public boolean isAlwaysOn() {
        return Boolean.getBoolean("melnozo.wg.alwaysOn");
    }

    /** What the run says Android's lockdown setting is; false unless it says so. */
    public boolean isLockdownEnabled() {
        return Boolean.getBoolean("melnozo.wg.lockdown");
    }

    /** rx, tx and handshake from the file named by melnozo.wg.stats; zeros for anything absent. */
    private static long[] readGiven() {
        final long[] out = new long[3];
        final String file = System.getProperty(STATS);
        if (file == null || file.isEmpty()) return out;
        final String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
        } catch (final IOException | RuntimeException e) {
            return out;
        }
        if (text.isEmpty()) return out;
        final String[] parts = text.split("[\\s,]+");
        for (int i = 0; i < out.length && i < parts.length; i++) {
            try {
                out[i] = Math.max(0L, Long.parseLong(parts[i]));
            } catch (final NumberFormatException e) {
                out[i] = 0L;
            }
        }
        return out;
    }

    /** The service the manifest declares for the engine; the stand-in runs no tunnel in it. */
    public static class VpnService extends android.net.VpnService {
    }
}
