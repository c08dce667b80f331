/*
 * Stand-in for the device's VPN tunnel (Robolectric shadow of VpnService.Builder, listed in
 * robolectric.properties): establish() asks the system's VPN service, which is not here. It keeps
 * what the builder was given and gives an open ParcelFileDescriptor as the tunnel; the last
 * established tunnel's settings stay readable for a run. A test may have the device refuse the
 * next establish calls.
 */
package com.eldalin.vpndevice;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

  /** Settings of the last tunnel established: addresses, DNS servers, excluded apps. */
  public static volatile List<String> addresses = new ArrayList<>();
  public static volatile List<String> dnsServers = new ArrayList<>();
  public static volatile List<String> excludedApps = new ArrayList<>();
  /** How many of the next establish calls the device refuses (gives no tunnel). */
  public static volatile int refusals = 0;

  @RealObject private VpnService.Builder realBuilder;
  private final List<String> builderAddresses = new ArrayList<>();
  private final List<String> builderDnsServers = new ArrayList<>();
  private final List<String> builderExcluded = new ArrayList<>();

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    builderAddresses.add(numeric(address).getHostAddress() + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    numeric(address);
    builderDnsServers.add(address);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(InetAddress address) {
    builderDnsServers.add(address.getHostAddress());
    return realBuilder;
  }

  /** Like the device, refuses a package that is not installed. */
  @Implementation
  protected VpnService.Builder addDisallowedApplication(String packageName)
      throws PackageManager.NameNotFoundException {
    RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    builderExcluded.add(packageName);
    return realBuilder;
  }

  @Implementation
  protected ParcelFileDescriptor establish() {
    if (refusals > 0) {
      refusals--;
      return null;
    }
    try {
      File tunnel = File.createTempFile("tun", null);
      tunnel.deleteOnExit();
      ParcelFileDescriptor fd =
          ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE);
      addresses = new ArrayList<>(builderAddresses);
      dnsServers = new ArrayList<>(builderDnsServers);
      excludedApps = new ArrayList<>(builderExcluded);
      return fd;
    } catch (IOException e) {
      return null;
    }
  }

  /** A numeric IPv4 or IPv6 address, as the device requires; anything else is refused. */
  private static InetAddress numeric(String address) {
    if (address == null || !(address.matches("\\d{1,3}(\\.\\d{1,3}){3}")
        || address.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*"))) {
      throw new IllegalArgumentException("Bad address: " + address);
    }
    try {
      return InetAddress.getByName(address);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException("Bad address: " + address, e);
    }
  }
}
