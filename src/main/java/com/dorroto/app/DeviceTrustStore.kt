/*
 * Persists this device's identity, pairing secret and display and input preferences, preferring
 * encrypted shared preferences and dropping to plain private preferences if that setup throws. The
 * pairing secret drives both isPaired and signChallenge, which turns a server challenge into a
 * Base64 HMAC. clearTrust removes only the secret and host name, unpairing the device while
 * keeping its ID, URL and settings. The companion's isVpnActive does not touch stored state: it
 * checks the active network, then every network, then tunnel-like interface names.
 */
package com.dorroto.app

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.NetworkInterface
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class DeviceTrustStore(context: Context) {
    /**
     * The fallback file has a different name, so values saved while encryption worked are not
     * visible after a fallback, and values saved in the fallback are not visible once encryption
     * works.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "dorroto_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // Fall back to plain preferences when encrypted storage is unavailable
        context.getSharedPreferences(
            "dorroto_fallback_prefs",
            Context.MODE_PRIVATE
        )
    }

    fun getDeviceId(): String {
        var id = prefs.getString("device_id", null)
        // A blank stored ID is treated like a missing one and replaced. The new ID is "AND-" plus
        // the first 12 UUID characters, which include one hyphen, e.g. AND-1A2B3C4D-5E6.
        if (id.isNullOrBlank()) {
            id = "AND-${UUID.randomUUID().toString().substring(0, 12).uppercase()}"
            prefs.edit().putString("device_id", id).apply()
        }
        return id
    }

    val deviceName: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Trimmed on write, so surrounding whitespace never reaches the stored URL.
     */
    var serverUrl: String
        get() = prefs.getString("server_url", "") ?: ""
        set(value) = prefs.edit().putString("server_url", value.trim()).apply()

    var deviceSecret: String
        get() = prefs.getString("device_secret", "") ?: ""
        set(value) = prefs.edit().putString("device_secret", value).apply()

    var hostName: String
        get() = prefs.getString("host_name", "") ?: ""
        set(value) = prefs.edit().putString("host_name", value).apply()

    /**
     * This toggle and the three below all default to true until they are first set.
     */
    var defaultLandscape: Boolean
        get() = prefs.getBoolean("default_landscape", true)
        set(value) = prefs.edit().putBoolean("default_landscape", value).apply()

    var touchEnabled: Boolean
        get() = prefs.getBoolean("touch_enabled", true)
        set(value) = prefs.edit().putBoolean("touch_enabled", value).apply()

    var keyboardEnabled: Boolean
        get() = prefs.getBoolean("keyboard_enabled", true)
        set(value) = prefs.edit().putBoolean("keyboard_enabled", value).apply()

    var mouseModeDefault: Boolean
        get() = prefs.getBoolean("mouse_mode_default", true)
        set(value) = prefs.edit().putBoolean("mouse_mode_default", value).apply()

    val isPaired: Boolean get() = deviceSecret.isNotBlank()

    fun clearTrust() {
        prefs.edit().remove("device_secret").remove("host_name").apply()
    }

    /** HMAC-SHA256 of the challenge keyed with the Base64 device secret; empty when unpaired or on failure. */
    fun signChallenge(challenge: String): String {
        if (deviceSecret.isBlank()) return ""
        return try {
            // The secret must be Base64 without line wrapping; a malformed value throws and yields
            // an empty signature, the same result as being unpaired.
            val secretBytes = Base64.decode(deviceSecret, Base64.NO_WRAP)
            val mac = Mac.getInstance("HmacSHA256")
            val keySpec = SecretKeySpec(secretBytes, "HmacSHA256")
            mac.init(keySpec)
            val signatureBytes = mac.doFinal(challenge.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(signatureBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            ""
        }
    }

    companion object {
        /** Returns true if a VPN connection is currently active on this device. */
        fun isVpnActive(context: Context): Boolean {
            try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = cm.activeNetwork
                val caps = cm.getNetworkCapabilities(activeNetwork)
                // Checks the active network first and then all networks, so a VPN that is not the
                // default network still counts.
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return true

                for (network in cm.allNetworks) {
                    val netCaps = cm.getNetworkCapabilities(network) ?: continue
                    if (netCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true
                }
            } catch (e: Exception) {
                // Fall through to the network interface check
            }

            return try {
                // Reached when the connectivity queries throw or find no VPN: any interface that
                // is up and named with a tun, ppp or wg prefix counts.
                NetworkInterface.getNetworkInterfaces().asSequence().any { iface ->
                    iface.isUp && (
                        iface.name.startsWith("tun") ||
                        iface.name.startsWith("ppp") ||
                        iface.name.startsWith("wg")
                    )
                }
            } catch (e: Exception) {
                false
            }
        }
    }
}
