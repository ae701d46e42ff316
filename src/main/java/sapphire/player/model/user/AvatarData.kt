/*
 * Wraps one non-null string that Gson reads and writes under the JSON key avatar_base_64.
 */
package sapphire.player.model.user

import com.google.gson.annotations.SerializedName

data class AvatarData(
    @SerializedName("avatar_base_64")
    val avatarBase64: String
)
