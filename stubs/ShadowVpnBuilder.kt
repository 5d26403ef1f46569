// Stand-in for the phone's VPN in tests: a Robolectric shadow of VpnService.Builder that routes
// the String overloads to the InetAddress ones and hands out [tunnel] from establish().
package com.solmetia.agent

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress.getByName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    @Implementation fun addAddress(address: String, prefix: Int) = real.addAddress(getByName(address), prefix)

    @Implementation fun addRoute(address: String, prefix: Int) = real.addRoute(getByName(address), prefix)

    @Implementation fun addDnsServer(address: String) = real.addDnsServer(getByName(address))

    /**
     * Returns the preset tunnel whatever was configured, whereas the real Builder creates a new
     * VPN interface.
     */
    @Implementation fun establish() = tunnel

    companion object {
        var tunnel: ParcelFileDescriptor? = null
    }
}
