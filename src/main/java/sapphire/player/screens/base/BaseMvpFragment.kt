/*
 * Mosby MVP fragment base that inflates the subclass's layout and hands view setup to bind once
 * the view exists. It also holds paging, search, genre and filter fields for subclasses, with
 * pageNum starting at 1 and filterId at -1.
 */
package sapphire.player.screens.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.hannesdorfmann.mosby3.mvp.MvpPresenter
import com.hannesdorfmann.mosby3.mvp.MvpView

abstract class BaseMvpFragment<V : MvpView?, P : MvpPresenter<V>?> : MvpFragment<V, P>() {

    protected var genre: Int? = null
    protected var search: String = ""
    protected var pageNum: Int = 1
    protected var genreName: String = ""
    protected var isNothingLoad: Boolean = false
    protected var filterTitle: String = ""
    protected var filterId: Int = -1

    @LayoutRes
    abstract fun getLayoutId(): Int

    /**
     * The empty override skips the superclass call and adds nothing to the bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {}

    abstract fun bind(savedInstanceState: Bundle?)

    /**
     * attachToRoot is false because the fragment's view is attached to the container by the
     * fragment manager.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bind runs only while the fragment is attached to an activity.
        if (isAdded) {
            bind(savedInstanceState)
        }
    }
}
