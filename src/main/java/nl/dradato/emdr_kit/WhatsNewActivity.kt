/*
 * Shows a release-notes pager with a Close button in the toolbar and a Next/Finish button below
 * it. onCreate installs the adapter before labelling the action button, because the label is
 * computed from the adapter's item count. Each click either moves one page forward or finishes the
 * activity, then labels the button again.
 */
package nl.dradato.emdr_kit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.databinding.PagerBinding
import app.ui.TimerActivity

class WhatsNewActivity : TimerActivity() {

    private lateinit var binding: PagerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate and set contentView.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_whats_new)
        setupToolbar("What's new", null)
        // Needs the action bar that setupToolbar installs, because the !! throws if there is none.
        // It hides the up arrow so the toolbar offers only Close.
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)

        findViewById<Button>(R.id.ActionButton).apply {
            visibility = View.VISIBLE
            text = "Close"
            setOnClickListener(::onCloseClicked)
        }

        // Configure view pager.
        binding.viewPager.apply {
            // The cast relies on ViewPager2 holding a RecyclerView as its first child. Turning off
            // clipToPadding lets pages draw into the padding.
            offscreenPageLimit = 1
            (getChildAt(0) as RecyclerView).clipToPadding = false
            adapter = PageAdapter(this.context)
        }

        // Setup next button.
        binding.actionButton.apply {
            setOnClickListener { onNextClicked(this, it) }
            // With one item, currentItem 0 gives 0 + 1 < 1, which is false, so the button starts
            // as "Finish". A null adapter also counts as one item.
            text = if (binding.viewPager.currentItem + 1 < (binding.viewPager.adapter?.itemCount ?: 1)) "Next" else "Finish"
        }
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    /**
     * Scrolls smoothly to the next page when one exists, otherwise finishes. The label is then
     * computed from the new currentItem, so reaching the last page turns it into "Finish".
     */
    private fun onNextClicked(nextButton: Button, view: View) {
        if (binding.viewPager.currentItem + 1 < (binding.viewPager.adapter?.itemCount
                ?: 1)
        ) {
            binding.viewPager.setCurrentItem(binding.viewPager.currentItem + 1, true)
        } else {
            finish()
        }
        nextButton.text = if (binding.viewPager.currentItem + 1 < (binding.viewPager.adapter?.itemCount ?: 1)) "Next" else "Finish"
    }

    /**
     * Reports a single page. Binding tags the view with its position and fills the title and
     * description.
     */
    class PageAdapter(private val context: Context) : RecyclerView.Adapter<PageViewHolder>() {

        override fun getItemCount(): Int {
            return 1
        }

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            holder.itemView.tag = position
            // Position 0 gets an empty title; the description carries the bullet text.
            holder.itemView.findViewById<TextView>(R.id.titleText).text = if (position == 0) "" else "?"
            holder.itemView.findViewById<TextView>(R.id.descriptionText).text =
                if (position == 0) "• Light Tube software update:" +
                        "\nIt is now possible to update the software version on the Light Tube through the EMDR Kit app. This is only available for the new version of the Light Tube (2023)." +
                        "\n\n\n• Light Tube battery indication:" +
                        "\nBattery indication for the new version of the Light Tube (2023)." +
                        "\n\n\n• Small bug fixes\n"
                else "?"
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            return PageViewHolder(parent)
        }
    }

    /**
     * Inflates without attaching, because RecyclerView adds the item view to the parent itself.
     */
    class PageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.whats_new, parent, false)
    )
}
