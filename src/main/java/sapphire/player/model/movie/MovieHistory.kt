/*
 * One page of viewing history: page number, page size, total count across all pages, and this
 * page's items.
 */
package sapphire.player.model.movie

import com.google.gson.annotations.SerializedName

data class MovieHistory(
    val page: Int,
    @SerializedName("page_size")
    val pageSize: Int,
    @SerializedName("all_count")
    val allCount: Int,
    val history: List<HistoryItem>
)
