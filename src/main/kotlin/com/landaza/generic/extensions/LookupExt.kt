package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/** Points the lookup at the DNS servers of the device's active network, over TCP; keeps its resolver when none are listed. */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val servers = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.dnsServers.orEmpty()
    if (servers.isNotEmpty()) {
        setResolver(ExtendedResolver(servers.map { SimpleResolver(it) }).apply { setTCP(true) })
    }
}
