/*
 * Edits one SessionSettings profile from ProfileStore's list, or creates a new one. onCreate picks
 * the mode from the profile_index extra: an index of 0 or more loads that profile and shows
 * Overwrite and Delete, while -1 or a missing extra builds a fresh profile and hides both. Save,
 * Overwrite and Delete each change the shared list in place and then persist it with
 * ProfileStore.saveProfiles.
 */
package nl.dradato.emdr_kit

import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import app.databinding.EditDialogBinding
import app.cyvivex.ProfileStore.INSTANCE as ProfileStore
import app.cyvivex.SessionSettings
import app.ui.TimerActivity

class ProfileEditActivity : TimerActivity() {
    private lateinit var binding: EditDialogBinding

    private var profile: SessionSettings? = null
    private var profileIndex: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this,  R.layout.activity_profile_edit)

        // A missing extra gives -1, which saveProfile later treats as a new profile to append.
        profileIndex = getIntent().getIntExtra("profile_index", -1)
        if (profileIndex >= 0) {
            profile = ProfileStore.getProfiles().get(profileIndex)
        }

        if (profile != null) {
            setupToolbar("Edit profile", null)

            binding.editText.setText(profile?.name)

            // Overwrite replaces the profile with the device settings and Delete removes it. Both
            // are hidden for a new profile.
            binding.overwriteButton.setOnClickListener { view: View -> onOverwriteClicked(this, view) }
            binding.deleteButton.setOnClickListener { view: View -> onDeleteClicked(this, view) }
        } else {
            setupToolbar("New profile", null)

            profile = SessionSettings()
            // The placeholder name is replaced by the text field's content when saved.
            profile!!.name = "?"

            binding.editText.setText("")

            binding.overwriteButton.visibility = View.GONE
            binding.deleteButton.visibility = View.GONE

            // focusNameField runs on the UI thread 10 ms later, not during onCreate.
            binding.editText.postDelayed({
                focusNameField(this) }, 10)
        }

        // For a new profile this describes a default SessionSettings.
        binding.titleView.text = profile?.describe()

        val button = findViewById<Button>(R.id.ActionButton)
        button.visibility = View.VISIBLE
        button.text = "Save"
        button.setOnClickListener { view: View -> onSaveClicked(this, view) }
    }

    private fun focusNameField(activity: ProfileEditActivity) {
        // Moves the cursor to the end of any existing text before focusing.
        activity.binding.editText.setSelection(activity.binding.editText.text.length)

        if (activity.binding.editText.requestFocus()) {
            // Show the soft keyboard
            val imm = activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(activity.binding.editText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun onOverwriteClicked(activity: ProfileEditActivity, view: View) {
        if (activity.profile != null) {
            // loadFromDevice replaces the settings, and saveProfile then also takes the name from
            // the text field and stores it at the same index.
            activity.profile!!.loadFromDevice()

            activity.saveProfile()

            Toast.makeText(activity, "Profile '" + activity.profile!!.name + "' has been overwritten", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onDeleteClicked(activity: ProfileEditActivity, view: View) {
        // Overwrite is disabled first, so it cannot write the profile back into the list after it
        // is removed.
        activity.binding.overwriteButton.setEnabled(false)

        if (activity.profile != null) {
            // Removes the first list element equal to this profile, the one loaded from
            // profileIndex.
            ProfileStore.getProfiles().remove(activity.profile!!)
            ProfileStore.saveProfiles()

            activity.finish()

            Toast.makeText(activity, "Profile '" + activity.profile!!.name + "' has been deleted", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onSaveClicked(activity: ProfileEditActivity, view: View) {
        // Delete is disabled before saving, so it cannot remove the profile while the activity
        // finishes.
        activity.binding.deleteButton.isEnabled = false

        activity.saveProfile()

        activity.finish()
    }

    private fun saveProfile() {
        if (profile != null) {
            // An index of -1 or below appends to the list; any other index replaces that slot.
            val newProfile = profileIndex <= -1

            profile!!.name = binding.editText.getText().toString()

            if (newProfile) {
                // Append to list
                ProfileStore.getProfiles().add(profile!!)
            } else {
                // Update list
                ProfileStore.getProfiles().set(profileIndex, profile!!)
            }

            ProfileStore.saveProfiles()
        }
    }
}
