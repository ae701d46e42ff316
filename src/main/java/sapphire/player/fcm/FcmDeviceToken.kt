/*
 * Carries one device token, which Gson writes under the device_token key.
 */
package sapphire.player.fcm

import com.google.gson.annotations.SerializedName

data class FcmDeviceToken(
    @SerializedName("device_token")
    val deviceToken: String?
)
