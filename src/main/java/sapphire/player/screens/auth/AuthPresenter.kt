/*
 * Sends the login requests for AuthView on the io scheduler and delivers results on the main
 * thread. sendNumber stores the hash from a successful reply, and sendCode sends nothing until
 * that hash is set, so the code step depends on a prior successful number step. A status of 200 in
 * the reply body counts as success; other statuses pass the body's message to the view, and thrown
 * errors go through toMessage.
 */
package sapphire.player.screens.auth

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import sapphire.player.extensions.toMessage
import sapphire.player.generals.C
import sapphire.player.model.retrofit.auth.ConfirmCodeRequestData
import sapphire.player.model.retrofit.auth.SendNumberRequestData
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.network.services.NetworkService

class AuthPresenter @Inject constructor(val service: NetworkService) : MvpBasePresenter<AuthView>() {

    /**
     * Set only by a successful sendNumber reply that has data; a later successful reply replaces
     * it.
     */
    private var hash: String? = null

    fun sendNumber(number: String?) {
        service.sendNumber(BaseRequestData(SendNumberRequestData(number, C.DEVICE_TYPE)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view?.showHideProgress(true) }
                .doOnTerminate { view?.showHideProgress(false) }
                .subscribe({
                    // A 200 reply without data changes nothing on the view, while doOnTerminate
                    // still hides the progress.
                    if (it.status == 200) {
                        it.data?.let { data ->
                            view?.showResult(data.resend_time)
                            hash = data.hash
                        }
                    } else {
                        view?.onError(it.message)
                    }
                }, {
                    view?.onError(it.toMessage())
                })
    }

    fun sendCode(code: String) {
        if (hash != null) {
            val data = ConfirmCodeRequestData(code, hash!!)
            service.sendCode(BaseRequestData(data))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { view?.showHideProgress(true) }
                    .doOnTerminate { view?.showHideProgress(false) }
                    .subscribe({
                        if (it.status == 200) {
                            it.data?.let { authData ->
                                view?.successAuth(authData.auth_token)
                            }
                        } else {
                            view?.codeError(it.message)
                        }
                    }, {
                        view?.onError(it.toMessage())
                    })
        }
    }

    /**
     * Unlike the other two requests, this one shows no progress indicator; a 200 reply passes its
     * profile on even when it is null.
     */
    fun loadUser() {
        service.loadUserProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.status == 200) {
                        view?.onUserLoaded(it.data?.profile)
                    } else {
                        view?.onError(it.message)
                    }
                }, {
                    view?.onError(it.toMessage())
                })
    }
}
