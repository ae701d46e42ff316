/*
 * Pushes user search results into the friend list. Each successful result with a non-null list
 * replaces the adapter's items through a diff, so only changed rows update. If the search box is
 * blank, the list is emptied instead. Failures and null lists are ignored, and the list stays as
 * it was.
 */
package sapphire.player.screens.watchtogether

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.diff.FastAdapterDiffUtil
import sapphire.player.R
import sapphire.player.model.main.User
import sapphire.player.screens.watchtogether.adapter_items.SearchFriendsAdapterItem

class OnViewCreatedObserver(
        private val view: View,
        private val itemAdapter: ItemAdapter<SearchFriendsAdapterItem>
) : Observer<Result<List<User>?>> {

    override fun onChanged(result: Result<List<User>?>) {
        if (result.isSuccess) {
            val data = result.getOrNull() ?: return

            // Checked when the result arrives, so a late result for text already erased empties
            // the list rather than showing it. A null query makes this comparison false, so the
            // results are shown.
            if (view.findViewById<SearchView>(R.id.search).query?.isBlank() == true) {
                itemAdapter.clear()
                return
            }

            FastAdapterDiffUtil.set(itemAdapter, data.map { SearchFriendsAdapterItem(it) })
        }
    }
}
