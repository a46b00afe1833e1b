/*
 * Shows each profile held by the ProfileStore singleton as a list row with a name and two buttons,
 * use and edit. The adapter reads the store on every count and bind call and keeps no copy of the
 * list, so store changes appear only after the adapter is told to rebind. Each row's holder
 * remembers the position it was last bound to and hands that integer to the matching callback when
 * one of its buttons is tapped.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.functions.Function1;

import app.cyvivex.ProfileStore;

import nl.dradato.emdr_kit.R;

/**
 * Adapter for a list of named profiles with use and edit buttons.
 */
public final class ItemListAdapter extends RecyclerView.Adapter {

    /**
     * View holder for item in list.
     */
    public static final class ItemViewHolder extends RecyclerView.ViewHolder {

        private final Function1 onUseListener;

        private final Function1 onEditListener;

        /**
         * Position from the most recent bind, set through setPosition, and 0 until the holder is
         * first bound.
         */
        private int position;

        private final TextView nameView;

        public ItemViewHolder(
            View v,
            Function1 onClickUse,
            Function1 onClickEdit
        ) {
            super(v);
            onUseListener = onClickUse;
            onEditListener = onClickEdit;
            nameView = v.findViewById(R.id.nameView);
            Button button =
                v.findViewById(R.id.start_button);
            // Both handlers read the position at tap time, so a holder that has been rebound to
            // another row reports its new row, not the one it was created for.
            button.setOnClickListener((View v_) ->
                onUseButtonClick(this, v_)
            ); // end call to button.setOnClickListener
            button =
                v.findViewById(R.id.edit_button);
            button.setOnClickListener((View v_) ->
                onEditButtonClick(this, v_)
            ); // end call to button.setOnClickListener
        } // end constructor

        public final TextView getNameView() {
            return nameView;
        }

        public final void setPosition(int position) {
            this.position = position;
        }

        private static void onUseButtonClick(
            ItemViewHolder this$0, View v
        ) {
            // The position is boxed to an Integer because the raw Function1 takes an Object, so
            // callbacks receive the row index as an Integer.
            this$0.onUseListener.invoke(this$0.position);
        }

        private static void onEditButtonClick(
            ItemViewHolder this$0, View v
        ) {
            this$0.onEditListener.invoke(this$0.position);
        }

    } // end class ItemViewHolder

    private final Function1 onUseListener;

    private final Function1 onEditListener;

    public ItemListAdapter(Function1 onClickUse, Function1 onClickEdit) {
        onUseListener = onClickUse;
        onEditListener = onClickEdit;
    } // end constructor

    @Override
    public int getItemCount() {
        // The count is taken from the store each time, so it matches whatever profiles exist when
        // the list lays itself out.
        return ProfileStore.INSTANCE.getProfiles().size();
    } // end method getItemCount

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast assumes every holder was created by onCreateViewHolder.
        onBindViewHolder((ItemViewHolder)viewHolder, position);
    } // end method onBindViewHolder

    public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
        // The position must be a valid index into the store's current list; if the store shrank
        // without the adapter being notified, this get would throw.
        viewHolder.getNameView().setText(
            ProfileStore.INSTANCE.getProfiles().get(position).getName()
        );
        viewHolder.setPosition(position);
    } // end method onBindViewHolder

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(
            viewGroup.getContext()
        ).inflate(
            R.layout.item_view_holder, viewGroup, false
        );
        // Every holder shares the adapter's two callbacks, and only the bound position tells rows
        // apart.
        return new ItemViewHolder(view, onUseListener, onEditListener);
    } // end method onCreateViewHolder

} // end class ItemListAdapter
