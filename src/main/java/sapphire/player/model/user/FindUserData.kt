/*
 * Holds a nullable user name that Gson maps to the JSON key user_name.
 */
package sapphire.player.model.user

import com.google.gson.annotations.SerializedName

data class FindUserData(
    @SerializedName("user_name")
    val userName: String?
)
