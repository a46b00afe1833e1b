/*
 * Binds activity_welcome through data binding and ties the button's enabled state to the check
 * box.
 */
package nl.dradato.emdr_kit

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import app.databinding.CheckBinding
import app.ui.TimerActivity

/**
 * First-start screen. The button closes it with RESULT_OK, which MainActivity records, and only
 * works once the user has checked the box.
 */
class WelcomeActivity : TimerActivity() {

    private lateinit var binding: CheckBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_welcome)

        // This is set before the listener is added, so a box already checked when the view is
        // created enables the button too.
        binding.actionButton.isEnabled = binding.checkBox.isChecked
        binding.checkBox.setOnCheckedChangeListener { _, isChecked -> binding.actionButton.isEnabled = isChecked }
        binding.actionButton.setOnClickListener {
            // The result is set before finish, so the caller receives RESULT_OK.
            setResult(RESULT_OK)
            finish()
        }
    }
}
