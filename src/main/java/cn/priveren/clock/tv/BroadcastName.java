/*
 * Advertises the RemoteServer over DNS-SD through NsdManager under the _tavclock._tcp. type,
 * publishing its port, its pin as the cert attribute, the room and an app attribute. start always
 * runs stop first, so at most one registration is held at a time, each under a listener of its own.
 * active records whether there is a registration to withdraw.
 */
package cn.priveren.clock.tv;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/** 通过 NSD 广播电视端的服务名、端口、证书指纹和房间名。 */
final class BroadcastName implements NsdManager.RegistrationListener {
    private final NsdManager nsd;
    private boolean active;
    private NsdManager.RegistrationListener listener;

    /** nsd 为空时不广播。 */
    BroadcastName(NsdManager nsd) { this.nsd = nsd; }

    /** 房间名最多保留 28 个字符。 */
    void start(RemoteServer server, String room) {
        // Any earlier registration is withdrawn first. NsdManager keeps its listener until that
        // withdrawal has been handled and refuses it until then, so each registration gets a new one.
        stop();
        if (nsd == null) return;
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(Wire.service(server.pin()));
        info.setServiceType("_tavclock._tcp.");
        info.setPort(server.port());
        info.setAttribute("cert", server.pin());
        info.setAttribute("room", room.substring(0, Math.min(28, room.length())));
        info.setAttribute("app", "2.7.0");
        // active becomes true only when registerService returns without throwing. Failures
        // reported later go to the empty callbacks below and do not change it.
        listener = new BroadcastName(nsd);
        try { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener); active = true; }
        catch (RuntimeException ignore) {}
    }

    void stop() {
        if (active) {
            try { nsd.unregisterService(listener); } catch (RuntimeException ignore) {}
        }
        active = false;
    }

    @Override public void onServiceRegistered(NsdServiceInfo info) {}
    @Override public void onRegistrationFailed(NsdServiceInfo info, int code) {}
    @Override public void onServiceUnregistered(NsdServiceInfo info) {}
    @Override public void onUnregistrationFailed(NsdServiceInfo info, int code) {}
}
