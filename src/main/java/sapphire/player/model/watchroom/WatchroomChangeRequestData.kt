/*
 * Request body that names a watch room by watchroom_id, with an episode_id that may be null and a
 * type string.
 */
package sapphire.player.model.watchroom

import com.google.gson.annotations.SerializedName

data class WatchroomChangeRequestData(@SerializedName("watchroom_id")
                                      var watchroomId: Long = -1,
                                      @SerializedName("episode_id")
                                      var episodeId: Long? = null,
                                      var type: String = "")
