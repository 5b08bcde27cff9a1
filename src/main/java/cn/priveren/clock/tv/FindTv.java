/*
 * Looks on the local network for the TV with one certificate pin, as BroadcastName advertises it:
 * it discovers _tavclock._tcp. services, resolves those named for the pin, and hands the IPv4
 * address of one whose cert attribute is that pin to the consumer. Discovery starts in the
 * constructor and runs until stop.
 */
package cn.priveren.clock.tv;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

final class FindTv implements NsdManager.DiscoveryListener {
    private final NsdManager nsd;
    private final String pin;
    private final Consumer<String> found;
    private boolean active;

    /** nsd 为空时不搜索。 */
    FindTv(NsdManager nsd, String pin, Consumer<String> found) {
        this.nsd = nsd; this.pin = pin; this.found = found;
        if (nsd == null) return;
        try { nsd.discoverServices("_tavclock._tcp.", NsdManager.PROTOCOL_DNS_SD, this); active = true; }
        catch (RuntimeException ignore) {}
    }

    synchronized void stop() {
        if (active) {
            try { nsd.stopServiceDiscovery(this); } catch (RuntimeException ignore) {}
        }
        active = false;
    }

    private synchronized boolean active() { return active; }

    @Override public void onServiceFound(NsdServiceInfo info) {
        // NSD may add a suffix such as " (2)" to a name that collides, so the prefix is compared.
        if (!active() || !info.getServiceName().startsWith(Wire.service(pin))) return;
        try {
            nsd.resolveService(info, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo service, int code) {}
                @Override public void onServiceResolved(NsdServiceInfo service) {
                    byte[] cert = service.getAttributes().get("cert");
                    if (active() && cert != null && pin.equals(new String(cert, StandardCharsets.UTF_8))
                            && service.getHost() instanceof Inet4Address)
                        found.accept(service.getHost().getHostAddress());
                }
            });
        } catch (RuntimeException ignore) {}
    }

    @Override public void onServiceLost(NsdServiceInfo info) {}
    @Override public void onDiscoveryStarted(String type) {}
    @Override public void onDiscoveryStopped(String type) {}
    @Override public void onStartDiscoveryFailed(String type, int code) {}
    @Override public void onStopDiscoveryFailed(String type, int code) {}
}
