/*
 * Callbacks AuthPresenter calls on the auth screen, plus sendNumber and confirmCode, through which
 * AuthActivity starts each request.
 */
package sapphire.player.screens.auth

import com.hannesdorfmann.mosby3.mvp.MvpView
import sapphire.player.model.user.UserProfile

interface AuthView : MvpView {
    fun showHideProgress(show: Boolean)
    fun sendNumber()
    fun showResult(time: Int)
    fun confirmCode()
    fun onError(message: String?)
    fun codeError(message: String)
    fun onUserLoaded(profile: UserProfile?)
    fun successAuth(token: String?)
}
