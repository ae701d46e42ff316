/*
 * Shows a dialog that cannot be cancelled, with a WebView for the public offer page whose URL
 * PublicOfferViewModel fetches. Tapping the button sets the offer as accepted in App.prefs and
 * closes the dialog. onViewCreated observes linkLiveData before it calls loadPublicOfferUrl, so
 * the observer receives the result. A success loads the URL into the WebView, and a failure shows
 * the exception message in a snackbar on the button.
 */
package sapphire.player.screens.offer

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import sapphire.player.R
import sapphire.player.extensions.snackbar
import sapphire.player.generals.App
import sapphire.player.screens.user_data.user_profile.ProfileData

class PublicOfferDialogFragment :  DialogFragment() {

    /**
     * Injection runs during construction, so factory is set before the lazy viewModel first reads
     * it.
     */
    init {
        App.networkComponent.inject(this)
    }

    @Inject
    lateinit var factory: PublicOfferViewModelFactory

    private val viewModel by lazy {
        ViewModelProvider(viewModelStore, factory)[PublicOfferViewModel::class.java]
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BaseDialogTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Back presses and taps outside do not close the dialog, so the button's dismiss is the
        // only way out.
        isCancelable = false
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.public_offer_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity is ProfileData) {
            requireView().findViewById<Button>(R.id.button).text = "Закрыть"
        }

        requireView().findViewById<Button>(R.id.button).setOnClickListener {
            App.prefs.publicOfferAccepted = true
            dismiss()
        }

        viewModel.linkLiveData.observe(viewLifecycleOwner) {
            if (it.isSuccess) {
                // If the link is null, loadUrl is not called and the WebView stays blank.
                it.getOrNull()?.run(requireView().findViewById<WebView>(R.id.webview)::loadUrl)
            } else {
                it.exceptionOrNull()?.run {
                    val button = requireView().findViewById<Button>(R.id.button)
                    button.snackbar(message)
                }
            }
        }

        viewModel.loadPublicOfferUrl()
    }
}
