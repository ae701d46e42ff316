/*
 * Wraps a non-null list of User objects that Gson maps to the JSON key users.
 */
package sapphire.player.model.user

import com.google.gson.annotations.SerializedName

import sapphire.player.model.main.User

data class FindUserResponse(
    @SerializedName("users")
    val users: List<User>
)
