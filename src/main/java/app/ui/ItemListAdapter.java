package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cyvivex.ProfileStore;

import nl.dradato.emdr_kit.R;

/**
 * Adapter for a list of named profiles with use and edit buttons.
 */
public final class ItemListAdapter extends RecyclerView.g_2 {

    /**
     * View holder for item in list.
     */
    public static final class ItemViewHolder extends RecyclerView.D_2 {

        /**
         * Each listener receives the position recorded at the last bind, not a live adapter
         * position.
         */
        private final I0.l_2 onUseListener;

        private final I0.l_2 onEditListener;

        private int position;

        private final TextView nameView;

        public ItemViewHolder(
            View v,
            I0.l_2 onClickUse,
            I0.l_2 onClickEdit
        ) {
            super(v);
            onUseListener = onClickUse;
            onEditListener = onClickEdit;
            View view = v.findViewById(R.id.nameView);
            nameView = (TextView)view;
            // The item layout must provide start_button and edit_button.
            Button button =
                (Button)v.findViewById(R.id.start_button);
            button.setOnClickListener((View v_) ->
                onUseButtonClick(this, v_)
            ); // end call to button.setOnClickListener
            button =
                (Button)v.findViewById(R.id.edit_button);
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
            this$0.onUseListener.l(this$0.position);
        }

        private static void onEditButtonClick(
            ItemViewHolder this$0, View v
        ) {
            this$0.onEditListener.l(this$0.position);
        }

    } // end class ItemViewHolder

    private final I0.l_2 onUseListener;

    private final I0.l_2 onEditListener;

    public ItemListAdapter(I0.l_2 onClickUse, I0.l_2 onClickEdit) {
        onUseListener = onClickUse;
        onEditListener = onClickEdit;
    } // end constructor

    @Override
    public int c() {
        // The count is read from the store on every call, so it always reflects the store's
        // current list.
        return ProfileStore.INSTANCE.getProfiles().size();
    } // end method c

    @Override
    public void i(RecyclerView.D_2 viewHolder, int position) {
        // The cast assumes every holder was created by k.
        onBindViewHolder((ItemViewHolder)viewHolder, position);
    } // end method i

    public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
        viewHolder.getNameView().setText(
            ProfileStore.INSTANCE.getProfiles().get(position).getName()
        );
        // Recorded so both buttons report this row's index into the profile list.
        viewHolder.setPosition(position);
    } // end method onBindViewHolder

    @Override
    public ItemViewHolder k(ViewGroup viewGroup, int viewType) {
        // Not attached here, because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(
            viewGroup.getContext()
        ).inflate(
            R.layout.item_view_holder, viewGroup, false
        );
        return new ItemViewHolder(view, onUseListener, onEditListener);
    } // end method k

} // end class ItemListAdapter
