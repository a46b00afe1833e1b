/*
 * Lists saved profiles and lets the user load one, open one in ProfileEditActivity, or start a new
 * one with Add. onCreate binds activity_profiles, builds the empty-list hint, wires the Add button
 * and hands two position callbacks to ItemListAdapter; onResume refreshes the list. Loading
 * applies the stored SessionSettings to this activity. It then either closes with a toast or lists
 * the features that still wait for a compatible device.
 */
package nl.dradato.emdr_kit;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.ItemListAdapter;

import app.ui.TimerActivity;

import app.databinding.ListBinding;

import app.cyvivex.ProfileStore;

import app.cyvivex.SessionSettings;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ProfilesActivity extends TimerActivity {

    private ListBinding binding;
    private ItemListAdapter listAdapter;
    private DividerItemDecoration dividerDecoration;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewDataBinding localBinding = DataBindingUtil.setContentView(this, R.layout.activity_profiles);
        binding = (ListBinding) localBinding;

        // mask 2: the second argument takes its default value
        TimerActivity.setupToolbarWithDefaults(this, "Profiles", null, 2, null);

        SpannableStringBuilder hintText = new SpannableStringBuilder().append("Press ");
        // index marks where "ADD" begins (6), so only those three letters are bolded.
        int index = hintText.length();
        hintText.append("ADD");
        hintText.setSpan(new StyleSpan(Typeface.BOLD), index, hintText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        hintText = hintText.append(" to save the current\nsettings as a new profile.");
        binding.emptyView.setText(hintText);

        // Starts the editor with no profile_index extra, unlike the edit path below, which sets
        // one.
        Button addButton = findViewById(R.id.ActionButton);
        addButton.setVisibility(View.VISIBLE);
        addButton.setText("Add");
        addButton.setOnClickListener(view -> {
            Intent intent = new Intent(ProfilesActivity.this, ProfileEditActivity.class);
            startActivity(intent);
        });

        final class ProfileLoadedCallback extends Lambda implements Function1 {
            /**
             * Called from the dialog's Ok button; dialog and which are not used.
             */
            private static final void closeActivity(ProfilesActivity activity, DialogInterface dialog, int which) {
                activity.finish();
            }

            public final void showLoaded(int position) {
                // position indexes ProfileStore's list directly, so it must be in range for the
                // current profiles.
                SessionSettings sessionSettings = ProfileStore.INSTANCE.getProfiles().get(position);
                java.util.List<String> list = sessionSettings.applyParameters(ProfilesActivity.this);
                // An empty list of pending features closes the activity and shows a toast naming
                // the profile; otherwise a dialog lists the features and Ok closes the activity.
                if (list.isEmpty()) {
                    ProfilesActivity.this.finish();
                    Toast.makeText(ProfilesActivity.this, "Profile '" + sessionSettings.getName() + "' loaded", Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProfilesActivity.this);
                    alertDialogBuilder.setTitle("Profile '" + sessionSettings.getName() + "' loaded");
                    // The list is joined with "\n- " after a leading "- ": ["A", "B"] becomes "-
                    // A\n- B". Every argument except the separator is joinToString's default.
                    alertDialogBuilder.setMessage("The following features will be activated once connected to a EMDR Kit device that is compatible with those features:\n\n- " + CollectionsKt.joinToString(list, "\n- ", "", "", -1, "...", null));
                    alertDialogBuilder.setNeutralButton("Ok", (dialog, which) -> closeActivity(ProfilesActivity.this, dialog, which));
                    alertDialogBuilder.show();
                }
            }

            /**
             * Kotlin passes the argument boxed, so the position is unboxed through Number, and
             * Unit stands in for the lambda's void result.
             */
            @Override public Object invoke(Object position) {
                showLoaded(((Number) position).intValue());
                return Unit.INSTANCE;
            }

            ProfileLoadedCallback() {
                // Arity 1 for Kotlin's Lambda base, matching Function1.
                super(1);
            }
        }

        final class ProfileOpenCallback extends Lambda implements Function1 {

            public final void openEditor(int position) {
                Intent intent = new Intent(ProfilesActivity.this, ProfileEditActivity.class);
                // The editor receives the list position under "profile_index".
                intent.putExtra("profile_index", position);
                startActivity(intent);
            }

            @Override public Object invoke(Object position) {
                openEditor(((Number) position).intValue());
                return Unit.INSTANCE;
            }

            ProfileOpenCallback() {
                super(1);
            }
        }


        // ItemListAdapter receives the load callback first and the open callback second; which row
        // action fires each is decided there.
        listAdapter = new ItemListAdapter(new ProfileLoadedCallback(), new ProfileOpenCallback());

        binding.recyclerView.setAdapter(listAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // The layout manager only supplies the vertical orientation for the dividers between rows.
        dividerDecoration = new DividerItemDecoration(binding.recyclerView.getContext(), layoutManager.getOrientation());
        binding.recyclerView.addItemDecoration(dividerDecoration);
    }

    @Override protected void onResume() {
        super.onResume();
        // Rebinds every row whenever the screen returns, so changes made in the editor started
        // above show up.
        listAdapter.notifyDataSetChanged();
    }
}
