/*
 * Stand-in for the device's VPN service (Robolectric shadow, listed in robolectric.properties):
 * VpnService.protect(DatagramSocket) reaches Android's socket internals, which the JVM's
 * DatagramSocket lacks, and isAlwaysOn() asks the system. Here protect succeeds and the device has
 * no always-on VPN set; prepare() stays Robolectric's.
 */
package com.eldalin.vpndevice;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnDevice extends ShadowVpnService {

  @Implementation
  protected boolean protect(DatagramSocket socket) {
    return true;
  }

  @Implementation
  protected boolean isAlwaysOn() {
    return false;
  }
}
