/*
 * Tests FindTv against Robolectric's NSD shadow, with the test playing the network. It announces
 * two TVs by calling each registered discovery listener, then calls each resolve listener that
 * FindTv queued for that service. It then checks that only the address of the TV whose name and
 * cert attribute carry the wanted pin reaches the consumer, and that stop takes the listener off
 * the shadow.
 */
package cn.priveren.clock.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindTvTest {
    /** Plays the network: announces a TV with that pin and address, and answers its resolve. */
    private static void announce(NsdManager nsd, String pin, String address) throws Exception {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(Wire.service(pin));
        service.setServiceType("_tavclock._tcp.");
        // FindTv's constructor registered itself for this service type, so it is among these
        // listeners and gets the find.
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners("_tavclock._tcp."))
            listener.onServiceFound(service);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(Wire.service(pin));
        resolved.setHost(InetAddress.getByName(address));
        resolved.setAttribute("cert", pin);
        // The shadow gives null when no resolve was asked for that service, as for the other pin,
        // whose name fails FindTv's prefix test. The loop walks a copy of the list.
        List<NsdManager.ResolveListener> asked = shadowOf(nsd).getResolveListeners(service);
        if (asked != null) for (NsdManager.ResolveListener listener : new ArrayList<>(asked)) listener.onServiceResolved(resolved);
    }

    @Test public void handsOnTheAddressOfTheTvWithThatPin() throws Exception {
        NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        // Both are 64-hex pins that differ from their first digit, so their 40-hex service names
        // differ and only the wanted one passes the prefix check.
        String wanted = "12".repeat(32), other = "34".repeat(32);
        List<String> found = new ArrayList<>();
        FindTv find = new FindTv(nsd, wanted, found::add);
        announce(nsd, other, "192.168.1.30");
        announce(nsd, wanted, "192.168.1.40");
        // Exactly one address arrives, since the other TV is dropped at discovery and never
        // resolved.
        assertEquals(List.of("192.168.1.40"), found);
        find.stop();
        // Once stop has run, the shadow holds no listener for the type, so discovery was stopped.
        assertEquals(null, shadowOf(nsd).getDiscoveryListeners("_tavclock._tcp."));
    }
}
