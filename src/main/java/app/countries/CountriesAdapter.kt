/*
 * Feeds a RecyclerView with location and server rows, section labels, a premium/free entry and a
 * native ad, picking a layout and holder from each LocationItem's viewType. Items whose signal is
 * negative are left out: the adapter counts fewer rows and maps each visible position to its index
 * in items by skipping those entries. Both getItemViewType and onBindViewHolder go through that
 * mapping. onCreateViewHolder inflates a holder for each type, and onBindViewHolder fills it and
 * routes row clicks to the single listener set through setOnItemClickListener. Ad rows take or
 * load a native ad on the main thread and hide themselves while PurchasesManager reports premium
 * as active.
 */
package app.countries

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.toColorInt
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.syvano.analytics.AnalyticsTracker
import com.syvano.hypervpn.HyperVPN
import com.syvano.hypervpn.R
import com.syvano.hypervpn.base.utils.ServerRepository
import com.syvano.purchases.PurchasesManager
import com.syvano.utils.ViewUtils
import com.bumptech.glide.Glide
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import ads.AdLoadCallback
import adconfig.AdUnitIds
import listeners.OnItemClickListener
import models.LocationItem

/**
 * items is read by raw index throughout, including from inside the holders. context is used for
 * strings, analytics events and ad loading.
 */
class CountriesAdapter(
    private val items: MutableList<LocationItem>,
    private var context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Stays null until setOnItemClickListener is called. Every click handler checks it, so clicks
     * before that do nothing.
     */
    private var clickListener: OnItemClickListener<LocationItem>? = null
    /**
     * Shared by all ad holders. Each successful take or bind overwrites it with the latest
     * NativeAdView just before that view is added to its own container.
     */
    private var adView: NativeAdView? = null
    /**
     * Bound to the main looper, so the ad work posted from NativeAdViewHolder.bind runs on the UI
     * thread after the current bind returns.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Source indices of entries with a negative index. These entries are not
    // counted as rows, and visible positions are shifted past them.
    private val hiddenPositions = ArrayList<Int>()

    /**
     * Runs once, so the hidden set reflects signal values at construction time, and later changes
     * to items or their signal are not picked up. Scanning indices in order keeps hiddenPositions
     * ascending, which toAdapterPosition relies on.
     */
    init {
        for (i in items.indices) {
            // Only a strictly negative signal hides an entry; a signal of zero stays visible.
            if (items[i].signal < 0) hiddenPositions.add(i)
        }
    }

    /**
     * Turns a visible position into an index in items by counting the hidden entries that the
     * shifted position reaches. Each hidden index reached pushes the result one further, which
     * only works because the list is ascending. Example with hidden [1, 3]: visible 0 stays 0.
     * Visible 1 reaches 1 and becomes 2. Visible 2 reaches 1 (giving 3), then reaches 3, so it
     * maps to 4.
     */
    private fun toAdapterPosition(rawPosition: Int): Int {
        var hiddenBefore = 0
        for (hidden in hiddenPositions) {
            if (rawPosition + hiddenBefore >= hidden) hiddenBefore++
        }
        return rawPosition + hiddenBefore
    }

    /**
     * Expects an index into items, not a visible position, so callers map with toAdapterPosition
     * first.
     */
    private fun getItem(adapterPosition: Int): LocationItem = items[adapterPosition]

    /**
     * Example: five items, two of them with a negative signal, give three rows.
     */
    override fun getItemCount(): Int {
        return items.size - hiddenPositions.size
    }

    /**
     * Uses the same mapping as onBindViewHolder, so the type RecyclerView creates a holder for
     * matches the item later bound to that holder.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(toAdapterPosition(position)).viewType
    }

    /**
     * The branch is chosen from the bound item, the one getItemViewType reads, so each cast
     * matches the holder created for that type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // QUICK_ACCESS binding and the PREMIUM_FREE click receive this raw index, not position.
        val adapterPosition = toAdapterPosition(position)
        val item = getItem(adapterPosition)
        when {
            item.viewType == ViewType.GROUP -> {
                val locationViewHolder = holder as LocationViewHolder
                locationViewHolder.bind(item)
                // A listener is set on every bind and replaces the previous item's listener when
                // the holder is recycled, so the lambda always captures the item now shown.
                if (locationViewHolder.getClickableView() != null) {
                    // item.index must be non-null for a click, or the !! throws.
                    locationViewHolder.getClickableView()!!.setOnClickListener { v: View? ->
                        if (clickListener != null) clickListener!!.onItemClick(
                            v,
                            item,
                            item.index!!
                        )
                    }
                }
            }

            item.viewType == ViewType.QUICK_ACCESS -> {
                val quickAccessViewHolder = holder as QuickAccessViewHolder
                quickAccessViewHolder.bind(adapterPosition)
            }

            item.viewType == ViewType.TITLE -> {
                val locationViewHolder = holder as CountryViewHolder
                locationViewHolder.bind(item)
                if (locationViewHolder.getClickableView() != null) {
                    locationViewHolder.getClickableView()!!.setOnClickListener { v: View? ->
                        if (item.name == "Germany") {
                            if (clickListener != null) clickListener!!.onItemClick(
                                v,
                                item,
                                item.index!!
                            )
                        } else {
                            if (clickListener != null) clickListener!!.onItemClick(
                                v,
                                item,
                                item.index!!
                            )
                        }
                    }
                }
            }

            item.viewType == ViewType.SERVER -> {
                val serverViewHolder = holder as ServerViewHolder
                serverViewHolder.bind(item)
                if (serverViewHolder.getClickableView() != null) {
                    serverViewHolder.getClickableView()!!.setOnClickListener { v: View? ->
                        if (clickListener != null) {
                            // The reported position is not the item's own. It is the index, in
                            // ServerRepository.servers, of the first entry of
                            // ServerRepository.usServers, so every SERVER row reports the same
                            // value.
                            clickListener!!.onItemClick(
                                v,
                                item,
                                ServerRepository.servers.indexOf(
                                    ServerRepository.usServers
                                        .get(0)
                                )
                            )
                        }
                    }
                }
            }

            item.viewType == ViewType.ALL_SERVERS -> {
                val allServersViewHolder = holder as AllServersViewHolder
                // Receives the visible position, while QUICK_ACCESS gets the raw index. The two
                // differ once a hidden entry comes before this row.
                allServersViewHolder.bind(position)
            }

            item.viewType == ViewType.SIMPLE -> {
                val simpleViewHolder = holder as CountryViewHolder
                simpleViewHolder.bind(item)
                if (simpleViewHolder.getClickableView() != null) {
                    simpleViewHolder.getClickableView()!!.setOnClickListener { v: View? ->
                        if (clickListener != null) clickListener!!.onItemClick(
                            v,
                            item,
                            item.index!!
                        )
                    }
                }
            }

            item.viewType == ViewType.PREMIUM_FREE -> {
                val premiumFreeViewHolder = holder as PremiumFreeViewHolder
                premiumFreeViewHolder.bind(item)
                if (premiumFreeViewHolder.getContainer() != null) {
                    // The analytics event is logged before the listener is consulted, so it is
                    // logged even when no listener is set.
                    premiumFreeViewHolder.getContainer()!!.setOnClickListener { v: View? ->
                        AnalyticsTracker.createPrefixedEvent(
                            context,
                            "Connected_Screen_GetPremiumFree_click"
                        ).log()
                        // Passes the raw index into items as the position, not item.index.
                        if (clickListener != null) clickListener!!.onItemClick(v, item, adapterPosition)
                    }
                }
            }

            item.viewType == ViewType.AD -> {
                val nativeAdViewHolder = holder as NativeAdViewHolder
                nativeAdViewHolder.bind(position)
            }

            item.viewType == ViewType.FLAG -> {
                val flagViewHolder = holder as FlagViewHolder
                flagViewHolder.bind(item)
                if (flagViewHolder.getClickableView() != null) {
                    flagViewHolder.getClickableView()!!.setOnClickListener { v: View? ->
                        if (clickListener != null) {
                            // Same value as in the SERVER branch: the position of the first
                            // usServers entry within servers.
                            clickListener!!.onItemClick(
                                v,
                                item,
                                ServerRepository.servers.indexOf(
                                    ServerRepository.usServers
                                        .get(0)
                                )
                            )
                        }
                    }
                }
            }
        }
    }


    /**
     * GROUP, TITLE and SIMPLE share country_list_row; SERVER and FLAG share server_list_row. An
     * unknown type falls back to a CountryViewHolder, but onBindViewHolder has no branch for it, so
     * nothing is bound.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ViewType.GROUP -> LocationViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.country_list_row, parent, false)
            )

            ViewType.QUICK_ACCESS -> QuickAccessViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.simple_text_item, parent, false)
            )

            ViewType.TITLE -> CountryViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.country_list_row, parent, false)
            )

            ViewType.SERVER -> ServerViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.server_list_row, parent, false)
            )

            ViewType.ALL_SERVERS -> AllServersViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.simple_text_item, parent, false)
            )

            ViewType.SIMPLE -> CountryViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.country_list_row, parent, false)
            )

            ViewType.PREMIUM_FREE -> PremiumFreeViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_premium_free, parent, false)
            )

            ViewType.AD -> NativeAdViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_native_ad, parent, false)
            )

            ViewType.FLAG -> FlagViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.server_list_row, parent, false)
            )

            else -> CountryViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.country_list_row, parent, false)
            )
        }
    }

    /**
     * Replaces any earlier listener. Bound rows read the field at click time, so they use the new
     * listener without being rebound.
     */
    fun setOnItemClickListener(listener: OnItemClickListener<LocationItem>) {
        this.clickListener = listener
    }

    /**
     * Holder for GROUP rows. priceView and clickableView refer to the same price_view view, so the
     * click target is the price label.
     */
    private inner class LocationViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val iconView: AppCompatImageView?
        private val nameView: TextView?
        private val badgeView: TextView?
        private val priceView: TextView?
        private val clickableView: TextView?

        init {
            iconView = itemView.findViewById(R.id.icon_view)
            nameView = itemView.findViewById(R.id.name_view)
            badgeView = itemView.findViewById(R.id.badge_view)
            priceView = itemView.findViewById(R.id.price_view)
            clickableView = itemView.findViewById(R.id.price_view)
        }

        fun getClickableView(): TextView? {
            return clickableView
        }

        fun bind(data: LocationItem) {
            // Glide's into returns a target rather than null, so the ic_server fallback is set
            // only when flagUrl is null.
            if (iconView != null) {
                if (data.flagUrl?.let {
                        Glide
                            .with(iconView.context)
                            .load(it)
                            .into(iconView)
                    } == null
                ) iconView.setImageResource(R.drawable.ic_server)
            }

            if (nameView != null) nameView.text = data.name
            // Reset to visible first, because a recycled holder may still have the badge set to
            // GONE by a Best Location row bound earlier.
            if (badgeView != null) badgeView.visibility = View.VISIBLE

            // Premium rows show the premium badge and a gray go_premium label. Free rows show the
            // free badge and a blue connect label. A row named exactly Best Location hides the
            // badge but keeps the blue connect label.
            if (data.isPremium) {
                if (badgeView != null) {
                    badgeView.setText(R.string.premium_badge)
                }
                if (priceView != null) {
                    priceView.setText(R.string.go_premium)
                    priceView.setTextColor("#797979".toColorInt())
                }
            } else {
                if (!data.name.equals("Best Location")) {
                    if (badgeView != null) badgeView.setText(R.string.free_badge)
                    if (priceView != null) {
                        priceView.setText(R.string.connect)
                        priceView.setTextColor("#75a1ff".toColorInt())
                    }
                } else {
                    if (badgeView != null) badgeView.visibility = View.GONE
                    if (priceView != null) {
                        priceView.setText(R.string.connect)
                        priceView.setTextColor("#75a1ff".toColorInt())
                    }
                }
            }
        }
    }

    /**
     * Holder for FLAG rows on server_list_row. Its badge is the detail_view text, filled with the
     * item's summary in every branch, and the name comes from key rather than name.
     */
    private inner class FlagViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val iconView: AppCompatImageView?
        private val nameView: TextView?
        private val badgeView: TextView?
        private val priceView: TextView?
        private val clickableView: TextView?

        init {
            iconView = itemView.findViewById(R.id.icon_view)
            nameView = itemView.findViewById(R.id.name_view)
            badgeView = itemView.findViewById(R.id.detail_view)
            priceView = itemView.findViewById(R.id.price_view)
            clickableView = itemView.findViewById(R.id.price_view)
        }

        fun getClickableView(): TextView? {
            return clickableView
        }

        fun bind(data: LocationItem) {
            if (iconView != null) {
                // Both paths end with ic_flag. A non-null flagUrl only decides that the same
                // drawable is loaded through Glide instead of being set directly.
                if (data.flagUrl?.let {
                        Glide
                            .with(iconView.context)
                            .load(R.drawable.ic_flag)
                            .into(iconView)
                    } == null
                ) iconView.setImageResource(R.drawable.ic_flag)
            }

            if (nameView != null) nameView.setText(data.key)

            // The price text is always connect. The only difference between branches is gray text
            // for a non-premium row named Best Location; all other rows are blue.
            if (data.isPremium) {
                if (badgeView != null) {
                    badgeView.text = data.summary
                }
                if (priceView != null) {
                    priceView.setText(R.string.connect)
                    priceView.setTextColor("#75a1ff".toColorInt())
                }
            } else {
                if (!data.name.equals("Best Location")) {
                    if (badgeView != null) badgeView.text = data.summary
                    if (priceView != null) {
                        priceView.setText(R.string.connect)
                        priceView.setTextColor("#75a1ff".toColorInt())
                    }
                } else {
                    if (badgeView != null) badgeView.text = data.summary
                    if (priceView != null) {
                        priceView.setText(R.string.connect)
                        priceView.setTextColor("#797979".toColorInt())
                    }
                }
            }
        }
    }

    /**
     * Holder for TITLE rows, SIMPLE rows and unknown types. Its binding follows the same rules as
     * LocationViewHolder, including the Best Location badge handling.
     */
    private inner class CountryViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val iconView: AppCompatImageView?
        private val nameView: TextView?
        private val badgeView: TextView?
        private val priceView: TextView?
        private val clickableView: TextView?

        init {
            iconView = itemView.findViewById(R.id.icon_view)
            nameView = itemView.findViewById(R.id.name_view)
            badgeView = itemView.findViewById(R.id.badge_view)
            priceView = itemView.findViewById(R.id.price_view)
            clickableView = itemView.findViewById(R.id.price_view)
        }

        fun getClickableView(): TextView? {
            return clickableView
        }

        fun bind(data: LocationItem) {
            if (iconView != null) {
                if (data.flagUrl?.let {
                        Glide
                            .with(iconView.context)
                            .load(it)
                            .into(iconView)
                    } == null
                ) iconView.setImageResource(R.drawable.ic_server)
            }

            if (nameView != null) nameView.setText(data.name)
            // Reset before the branches, because recycling can pass on a badge that an earlier
            // Best Location row hid.
            if (badgeView != null) badgeView.visibility = View.VISIBLE

            if (data.isPremium) {
                if (badgeView != null) {
                    badgeView.setText(R.string.premium_badge)
                }
                if (priceView != null) {
                    priceView.setText(R.string.go_premium)
                    priceView.setTextColor("#797979".toColorInt())
                }
            } else {
                if (!data.name.equals("Best Location")) {
                    if (badgeView != null) badgeView.setText(R.string.free_badge)
                    if (priceView != null) {
                        priceView.setText(R.string.connect)
                        priceView.setTextColor("#75a1ff".toColorInt())
                    }
                } else {
                    if (badgeView != null) badgeView.visibility = View.GONE
                    if (priceView != null) {
                        priceView.setText(R.string.connect)
                        priceView.setTextColor("#75a1ff".toColorInt())
                    }
                }
            }
        }
    }

    /**
     * Holder for SERVER rows, with the same layout and field ids as FlagViewHolder. It loads the
     * item's flagUrl and falls back to ic_premium when that is null.
     */
    private inner class ServerViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val iconView: AppCompatImageView?
        private val nameView: TextView?
        private val badgeView: TextView?
        private val priceView: TextView?
        private val clickableView: TextView?

        init {
            iconView = itemView.findViewById(R.id.icon_view)
            nameView = itemView.findViewById(R.id.name_view)
            badgeView = itemView.findViewById(R.id.detail_view)
            priceView = itemView.findViewById(R.id.price_view)
            clickableView = itemView.findViewById(R.id.price_view)
        }

        fun getClickableView(): TextView? {
            return clickableView
        }

        fun bind(data: LocationItem) {
            if (iconView != null) {
                if (data.flagUrl?.let {
                        Glide
                            .with(iconView.context)
                            .load(it)
                            .into(iconView)
                    } == null
                ) iconView.setImageResource(R.drawable.ic_premium)
            }

            if (nameView != null) nameView.setText(data.key)

            // As in FlagViewHolder, every branch shows the summary and connect; only a non-premium
            // Best Location row turns the label gray.
            if (data.isPremium) {
                if (badgeView != null) {
                    badgeView.text = data.summary
                }
                if (priceView != null) {
                    priceView.setText(R.string.connect)
                    priceView.setTextColor("#75a1ff".toColorInt())
                }
            } else {
                if (!data.name.equals("Best Location")) {
                    if (badgeView != null) badgeView.text = data.summary
                    if (priceView != null) {
                        priceView.setText(R.string.connect)
                        priceView.setTextColor("#75a1ff".toColorInt())
                    }
                } else {
                    if (badgeView != null) badgeView.text = data.summary
                    if (priceView != null) {
                        priceView.setText(R.string.connect)
                        priceView.setTextColor("#797979".toColorInt())
                    }
                }
            }
        }
    }

    /**
     * Holder for PREMIUM_FREE rows. onBindViewHolder attaches the click listener to container, so
     * a null container leaves the row unclickable.
     */
    private inner class PremiumFreeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val container: LinearLayout? = itemView.findViewById(R.id.ll_premium_free)
        private val tierView: TextView? = itemView.findViewById(R.id.tv_tier)
        private val priceView: TextView? = itemView.findViewById(R.id.tv_price)

        fun getContainer(): LinearLayout? {
            return container
        }

        fun bind(data: LocationItem) {
            items[getPosition()]
            // Shown again on each bind, because a Premium row hides it and the holder may be
            // reused for another key.
            container?.visibility = View.VISIBLE

            // Standard hides the tier text and shows the free string as the price. Premium hides
            // the whole row. Any other key shows the tier text. The !! calls throw if the layout
            // lacks tv_tier, tv_price or ll_premium_free.
            if (data.key == "Standard") {
                tierView!!.visibility = View.GONE
                priceView!!.text = context.getString(R.string.free)
            } else if (data.key == "Premium") {
                container!!.visibility = View.GONE
            } else {
                tierView!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Holder for AD rows. isAdLoaded belongs to the holder, so once an ad is attached, later binds
     * of the same holder keep that ad instead of loading another.
     */
    private inner class NativeAdViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val container: FrameLayout? = itemView.findViewById(R.id.ad_view_container)
        private var isAdLoaded = false

        fun bind(position: Int) {
            if (isAdLoaded) return

            if (container != null) {
                // The work runs after bind returns, on the main thread, and checks premium state
                // and ad availability at that moment.
                handler.post {
                    val adProvider = HyperVPN.nativeLoaderFor(context)
                    // With no provider for this context, nothing happens and isAdLoaded stays
                    // false, so the next bind tries again.
                    if (adProvider != null) {
                        val adUnitId = AdUnitIds.nativeAdUnitId()

                        // Premium is checked first, so no ad is taken or loaded while it is
                        // active; the container is hidden instead.
                        if (PurchasesManager.isPremiumActive()) {
                            ViewUtils.setGone(container)
                        } else if (adProvider.hasNativeAd(adUnitId)) {
                            // A ready ad is taken and converted to a NativeAdView, or to null if
                            // none comes back. Only a non-null view is added to the container and
                            // marks the holder as loaded.
                            adView = adProvider.takeNativeAdView(context, adUnitId)
                                .map { it.value as NativeAdView }
                                .orElse(null)

                            if (adView != null) {
                                container.addView(adView)
                                ViewUtils.setVisible(container)
                                isAdLoaded = true
                            }
                        } else {
                            // No ad is ready, so a load starts, and its result arrives in the
                            // callback below.
                            adProvider.loadNativeAd(
                                context,
                                adUnitId,
                                object : AdLoadCallback<NativeAd>() {
                                    override fun onAdLoadStarted() {
                                        // Do nothing
                                    }

                                    // Only logs. isAdLoaded stays false, so the holder tries again
                                    // the next time it is bound.
                                    override fun onAdError(error: String?) {
                                        Log.w("CountriesFragment", "Failed to load native ad: $error")
                                    }

                                    override fun onAdLoaded(ad: NativeAd?) {
                                        // The ad is bound only if the container is still attached
                                        // when loading ends, which skips rows scrolled away in the
                                        // meantime. In that case the loaded ad is not added
                                        // anywhere.
                                        if (ViewCompat.isAttachedToWindow(container)) {
                                            adView = adProvider.bindNativeAdView(context, ad, adUnitId)
                                                .map { it.value as NativeAdView }
                                                .orElse(null)

                                            if (adView != null) {
                                                container.addView(adView)
                                                ViewUtils.setVisible(container)
                                                isAdLoaded = true
                                            }
                                        }
                                    }
                                })
                        }
                    }
                }
            }
        }
    }

    /**
     * Holder for QUICK_ACCESS rows on simple_text_item. The !! throws when the holder is created
     * if the layout has no simple_text view.
     */
    private inner class QuickAccessViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById<TextView>(R.id.simple_text)!!

        fun bind(position: Int) {
            val data = items[position]
            // The label is fixed, whatever the item at position holds.
            textView.text = "Quick Access"
        }
    }

    /**
     * Holder for ALL_SERVERS rows, using the same layout and fixed-label pattern as
     * QuickAccessViewHolder.
     */
    private inner class AllServersViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById<TextView>(R.id.simple_text)!!

        fun bind(position: Int) {
            val data = items[position]
            textView.text = "All Servers"
        }
    }

    companion object {
        /**
         * These values must match what LocationItem.viewType holds and must stay distinct,
         * since both onCreateViewHolder and onBindViewHolder dispatch on them.
         */
        private object ViewType {
            /**
             * GROUP through FLAG run from 1 to 9. Any other value falls to the else branch of
             * onCreateViewHolder.
             */
            const val GROUP: Int = 1
            const val QUICK_ACCESS: Int = 2
            const val TITLE: Int = 3
            const val SERVER: Int = 4
            const val ALL_SERVERS: Int = 5
            const val SIMPLE: Int = 6
            const val PREMIUM_FREE: Int = 7
            const val AD: Int = 8
            const val FLAG: Int = 9
        }
    }
}
