/*
 * Default view behaviour built on one progress view. showLoading reveals it, while showData,
 * showContent and showError only hide it, ignoring their data or message. Implementers supply
 * progressView and loadData.
 */
package sapphire.player.screens.base

import android.view.View
import com.hannesdorfmann.mosby3.mvp.MvpView
import sapphire.player.extensions.gone
import sapphire.player.extensions.show

interface BaseMvpView : MvpView {
    var progressView: View

    fun <T> loadData(data: T? = null, pullToRefresh: Boolean = false)

    fun <T> showData(data: T) {
        showContent()
    }

    fun showContent() {
        progressView.gone()
    }

    fun showError(message: String) {
        showContent()
    }

    fun showLoading() {
        progressView.show()
    }
}
