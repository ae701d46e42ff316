/*
 * Publishes loading state as a (tag, isLoading) pair through LiveData. The public methods tag it
 * with the runtime subclass name, and subclasses can pass their own tag.
 */
package sapphire.player.screens.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {

    val loadingLiveData = MutableLiveData<Pair<String, Boolean>>()

    fun showLoading() = showLoading(javaClass.name)
    fun hideLoading() = hideLoading(javaClass.name)

    protected fun showLoading(tag: String) {
        // LiveData's value setter must be called on the main thread.
        loadingLiveData.value = Pair(tag, true)
    }

    protected fun hideLoading(tag: String) {
        loadingLiveData.value = Pair(tag, false)
    }

}
