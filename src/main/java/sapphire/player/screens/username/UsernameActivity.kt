/*
 * Lets the user enter a name, sends it to the server through the view model, and reacts to the
 * result. The init block injects the factory before onCreate first reads the lazy view model. A
 * button click calls changeName, and the observer on profileLiveData handles the outcome. On
 * success it either returns the name to the caller or opens the dashboard. On failure it shows the
 * error in a snackbar. The "DATA" extra both fills in the field and picks which success path runs.
 */
package sapphire.player.screens.username

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import sapphire.player.R
import sapphire.player.extensions.hideKeyboard
import sapphire.player.extensions.snackbar
import sapphire.player.generals.App
import sapphire.player.screens.base.BaseActivity
import sapphire.player.screens.main.DashboardActivity

class UsernameActivity : BaseActivity() {


    companion object {
        /**
         * Builds the intent for editing an existing name, stored under the same "DATA" key that
         * onCreate reads back.
         */
        fun createIntent(ctx: Context, name: String): Intent {
            return Intent(ctx, UsernameActivity::class.java).putExtra("DATA", name)
        }
    }

    @Inject
    lateinit var factory: UsernameViewModelFactory

    /**
     * Built on first access, which must come after the factory field has been injected.
     */
    private val viewModel: UsernameViewModel by lazy {
        ViewModelProvider(viewModelStore, factory).get(UsernameViewModel::class.java)
    }

    init {
        App.networkComponent.inject(this@UsernameActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.username_activity_layout)
        val editText: AppCompatEditText = findViewById(R.id.username)
        // With no extra, the field starts empty.
        editText.setText(intent.getStringExtra("DATA") ?: "")
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        // Moving focus to the button hides the soft keyboard that the name field opened.
        findViewById<Button>(R.id.button).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus)
                hideKeyboard(findViewById(R.id.username))
        }
        viewModel.profileLiveData.observe(this) {
            if (it.isSuccess) {
                // Opened with a name to edit: hand the new name back, otherwise continue to the dashboard
                if (intent.hasExtra("DATA"))
                    setResult(RESULT_OK, Intent().putExtra("DATA", findViewById<AppCompatEditText>(R.id.username).text.toString()))
                else startActivity(Intent(this, DashboardActivity::class.java))
                finish()
            } else if (it.isFailure)
                // A snackbar appears only when the failure carries an exception, and its message
                // may be null.
                it.exceptionOrNull()?.let { v ->
                    snackbar(findViewById(R.id.username), v.message)
                }
        }

        findViewById<Button>(R.id.button).setOnClickListener { view ->
            val editText: AppCompatEditText = findViewById(R.id.username)
            // Empty input never reaches the view model: the user is prompted and focus goes back
            // to the field.
            if (editText.text.isNullOrEmpty()) {
                snackbar(view, getString(R.string.enter_name))
                findViewById<AppCompatEditText>(R.id.username).requestFocus()
            } else
                viewModel.changeName(editText.text.toString())
        }
    }

}
