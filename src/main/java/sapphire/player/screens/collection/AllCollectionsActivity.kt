/*
 * Lists the collections it is given and opens CollectionActivity for the one tapped. Callers build
 * the launching intent with createIntent, which copies the list into an ArrayList stored under
 * "DATA" as a Serializable extra. onCreate reads it back under the same key and hands it to
 * CollectionListAdapter. The click handler passes the collection's id and name, which are the
 * extras that CollectionActivity reads to load and title its screen.
 */
package sapphire.player.screens.collection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import sapphire.player.R
import sapphire.player.model.movie.MoviesCollection
import sapphire.player.screens.main.titleFragment.mainAdapters.CollectionListAdapter

class AllCollectionsActivity : AppCompatActivity() {

    companion object {
        fun createIntent(ctx: Context?, collections: List<MoviesCollection>): Intent {
            val intent = Intent(ctx, AllCollectionsActivity::class.java)
            // Copying into an ArrayList lets any List be stored with the Serializable overload of
            // putExtra.
            val collectionsList = arrayListOf<MoviesCollection>().apply {
                addAll(collections)
            }

            return intent.putExtra("DATA", collectionsList)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.all_collections_layout)

        // The key and the ArrayList type must match what createIntent stores.
        val collections =
            intent.getSerializableExtra(
                "DATA"
            ) as ArrayList<MoviesCollection>

        val adapter = CollectionListAdapter(
            collections,
            true
        )
        adapter.setOnCollectionClick { collection ->
            startActivity(
                Intent(
                    this@AllCollectionsActivity,
                    CollectionActivity::class.java
                ).apply {
                    // CollectionActivity loads by this id and shows this name as its title.
                    putExtra("collection_id", collection.id)
                    putExtra("collection_name", collection.name)
                }
            )
        }

        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }
}
