/*
 * Runs phone login in two stages: a complete nine-digit number is sent through AuthPresenter, and
 * on success the number panel slides up to reveal four code fields. Filling them submits the code;
 * success stores the token, loads the profile and opens the username screen or the dashboard.
 * mainIsChanged records that the panel is raised, so editing the number later clears the codes and
 * slides it back. The number field stays disabled while a request or slide is in flight.
 */
package sapphire.player.screens.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.activity_auth.*
import sapphire.player.R
import sapphire.player.extensions.hideKeyboard
import sapphire.player.extensions.show
import sapphire.player.generals.App
import sapphire.player.generals.prefs
import sapphire.player.model.user.UserProfile
import sapphire.player.screens.base.BaseMvpActivity
import sapphire.player.screens.main.DashboardActivity
import sapphire.player.screens.offer.PublicOfferDialogFragment
import sapphire.player.screens.username.UsernameActivity
import sapphire.player.utils.dpToPx

class AuthActivity : BaseMvpActivity<AuthView, AuthPresenter>(), AuthView {

    override fun createPresenter() = App.networkComponent.authPresenter()

    private var mainIsChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        initScreen()

        if (!App.prefs.publicOfferAccepted) {
            PublicOfferDialogFragment().show(supportFragmentManager, null)
        }
    }

    private fun initScreen() {
        backImage.setOnClickListener { finish() }

        number.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only exactly nine unmasked characters count as complete; a null value or any
                // other length takes the else branch.
                if (number.unMaskedText?.length == 9) {
                    // The mask sets the text again from its own watcher, so this runs twice per
                    // keystroke; a disabled field means the number is already being sent.
                    if (number.isEnabled) sendNumber()
                    val color = ContextCompat.getColor(this@AuthActivity, R.color.colorWhite)
                    number.setTextColor(color)
                    backText.setTextColor(color)
                } else {
                    val colorPale = ContextCompat.getColor(this@AuthActivity, R.color.pale_grey_60)
                    number.setTextColor(colorPale)
                    backText.setTextColor(colorPale)
                    codeErrorText.text = ""
                    if (mainIsChanged) {
                        // Clearing the codes fires each code watcher, which moves focus along the
                        // code fields; the number stays disabled during the 200 ms slide and takes
                        // focus back when it ends.
                        clearAllCodes()
                        secondPlate.visibility = View.INVISIBLE
                        number.isEnabled = false
                        mainLinear.animate()
                                .translationY(0f)
                                .setDuration(200)
                                .withEndAction {
                                    number.isEnabled = true
                                    number.requestFocus()
                                }
                        mainIsChanged = false
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        code1.addTextChangedListener(MyCodeWatcher(1))
        code2.addTextChangedListener(MyCodeWatcher(2))
        code3.addTextChangedListener(MyCodeWatcher(3))
        code4.addTextChangedListener(MyCodeWatcher(4))
    }

    /**
     * Each setText fires that field's MyCodeWatcher; with the text empty, fields 1 to 3 pass focus
     * onward and no code is confirmed.
     */
    fun clearAllCodes() {
        code1.setText("")
        code2.setText("")
        code3.setText("")
        code4.setText("")
    }

    override fun sendNumber() {
        clearErrorText()
        // The nine digits get 998 prefixed, giving a twelve-character string.
        presenter.sendNumber("998" + number.unMaskedText)
        // A disabled field makes the second afterTextChanged call skip sending; showResult or
        // onError enables it again.
        number.isEnabled = false
    }

    override fun showResult(time: Int) {
        number.isEnabled = true
        changePlate()
    }

    private fun changePlate() {
        // Distance that brings the panel's top to 56 dp below the back image: with mainLinear.y =
        // 800, backImage.y = 40 and dpToPx returning 112, y = 648 and the panel moves up 648 px.
        val y = mainLinear.y - (backImage.y + dpToPx(56, this))
        mainIsChanged = true
        mainLinear.animate()
                .translationY(-y)
                .setDuration(400)
                .withEndAction {
                    if (secondPlate != null && code1 != null) {
                        secondPlate.show()
                        code1.requestFocus()
                        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.showSoftInput(code1, InputMethodManager.SHOW_IMPLICIT)
                    }
                }.start()
    }

    override fun confirmCode() {
        clearErrorText()
        presenter.sendCode(getCode())
    }

    /**
     * Besides number errors, the presenter routes failed code or profile requests and non-200
     * profile replies here, so they show under the number field.
     */
    override fun onError(message: String?) {
        number.isEnabled = true
        numberErrorText.text = message
    }

    override fun codeError(message: String) {
        codeErrorText.text = message
    }

    /**
     * A null profile leaves the screen open; an empty or null name, or the literal string "null",
     * leads to UsernameActivity, any other name to the dashboard, and both paths finish this
     * activity.
     */
    override fun onUserLoaded(profile: UserProfile?) {
        profile?.let {
            if (it.name.isNullOrEmpty() || it.name == "null")
                startActivity(Intent(this, UsernameActivity::class.java))
            else
                startActivity(Intent(this, DashboardActivity::class.java))

            this.finish()
        }
    }

    /**
     * The token is written to prefs before loadUser, which passes no token itself.
     */
    override fun successAuth(token: String?) {
        prefs.token = token
        presenter.loadUser()
    }

    private fun getCode(): String {
        return code1.text.toString() + code2.text.toString() +
                code3.text.toString() + code4.text.toString()
    }

    override fun showHideProgress(show: Boolean) {
        progress.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun clearErrorText() {
        codeErrorText.text = ""
        numberErrorText.text = ""
    }

    /**
     * While the combined code is not four characters, fields 1 to 3 move focus to the next field;
     * at four characters the keyboard is hidden and the code submitted, whichever field changed.
     */
    inner class MyCodeWatcher(private val position: Int) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            val code = getCode()
            if (code.length != 4) {
                when (position) {
                  1->code2.requestFocus()
                  2->code3.requestFocus()
                  3->code4.requestFocus()
                }
            } else {
                code4.hideKeyboard()
                confirmCode()
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }
}
