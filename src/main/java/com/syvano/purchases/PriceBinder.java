/*
 * Fills monthly, yearly and lifetime price and detail text views from the SKU details held by
 * PurchasesManager, for as long as its host lives. onRefresh first puts placeholder text in every
 * present view and shows placeholders in the progress view and listeners. shouldHandle then binds
 * each pair, asks the billing client to load details for a SKU that has none, and refreshes the
 * progress view and listeners. Instances come from Builder, and the constructor requests a refresh
 * at once.
 */
package com.syvano.purchases;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;
import com.syvano.core.LifecycleHost;
import com.syvano.utils.AppUtils;
import com.syvano.utils.BillingTask;

import java.util.ArrayList;
import java.util.List;

import purchasesupport.ProgressView;

/**
 * Any view may be null; a pair whose two views are both null counts as bound.
 */
public class PriceBinder extends LifecycleScopedHandler<PriceBinder> {
	@Nullable
	TextView monthlyPriceView;
	@Nullable
	TextView monthlyDetailView;
	@Nullable
	TextView yearlyPriceView;
	@Nullable
	TextView yearlyDetailView;
	@Nullable
	TextView lifetimePriceView;
	@Nullable
	TextView lifetimeDetailView;
	@Nullable
	ProgressView progressView;
	/**
	 * Passed to getPriceLabel when the price view is filled.
	 */
	boolean strikeThrough;
	/**
	 * Passed to getPriceTextFormatted; it has no effect when fullPrice is set.
	 */
	boolean showDiscount;
	/**
	 * When set, the detail view shows formatSkuPrice instead of the formatted text.
	 */
	boolean fullPrice;

	/**
	 * Shown as placeholders in onRefresh and refreshed on every shouldHandle pass, next to the
	 * progress view.
	 */
	final List<Refreshable<?>> listeners;

	PriceBinder(@NonNull LifecycleHost<?> owner,
				@Nullable TextView monthlyPriceView, @Nullable TextView monthlyDetailView,
				@Nullable TextView yearlyPriceView, @Nullable TextView yearlyDetailView,
				@Nullable TextView lifetimePriceView, @Nullable TextView lifetimeDetailView,
				@Nullable ProgressView progressView, List<Refreshable<?>> listeners,
				boolean strikeThrough, boolean showDiscount, boolean fullPrice) {
		super(owner);

		this.monthlyPriceView = monthlyPriceView;
		this.monthlyDetailView = monthlyDetailView;
		this.yearlyPriceView = yearlyPriceView;
		this.yearlyDetailView = yearlyDetailView;
		this.lifetimePriceView = lifetimePriceView;
		this.lifetimeDetailView = lifetimeDetailView;
		this.progressView = progressView;
		this.listeners = listeners;
		this.strikeThrough = strikeThrough;
		this.showDiscount = showDiscount;
		this.fullPrice = fullPrice;
		// Called last so every field is set before the first refresh.
		requestRefresh();
	}

	private static boolean isViewPresent(TextView textView) {
		return textView != null;
	}

	private static void setTextValue(String text, TextView textView) {
		textView.setText(text);
	}

	private void setUnavailableText(TextView... textViews) {
		// If there are no text view provided, then for certain there are no text views to be set.
		if (textViews == null || textViews.length <= 0) return;
		String unavailableString = host.asContext().getString(R.string.price_placeholder);

		// Set a default string before retrieving the actual information.
		AppUtils.forEachMatching(textViews, PriceBinder::isViewPresent, view -> setTextValue(unavailableString, view));
	}

	/**
	 * Returns false when the host is no longer alive or the SKU has no details yet. Returns true
	 * when the pair was filled or has no views at all. For a SKU with no details, infoItem is
	 * scheduled on the client's task executor, but only when an Application is found from the
	 * context.
	 */
	private boolean bindPriceViews(final TextView priceView, final TextView detailView, final String skuId, BillingTask infoItem) {
		if (!host.isAlive()) return false;
		final Context context = host.asContext();
		final Application application = AppUtils.findContextByType(context.getApplicationContext(), Application.class);

		// Nothing to bind when both views are missing.
		if (priceView == null && detailView == null)
			return true;

		SkuDetails skuDetails = PurchasesManager.getSkuDetails(skuId);

		if (skuDetails != null) {
			if (priceView != null) {
				priceView.setText(PurchasesManager.getPriceLabel(context, skuDetails, strikeThrough));
			}

			if (detailView != null) {
				detailView.setText(fullPrice ? PurchasesManager.formatSkuPrice(skuDetails) : PurchasesManager.getPriceTextFormatted(context, skuDetails, showDiscount));
			}

			return true;
		}

		// Notify the billing client if there is no information to be displayed.
		if (application != null) {
			PurchasesManager.getClient().getTaskExecutor().scheduleTask(true, infoItem);
		}

		return false;
	}

	@Override
	protected void onRefresh() {
		setUnavailableText(monthlyPriceView, monthlyDetailView, yearlyPriceView, yearlyDetailView, lifetimePriceView, lifetimeDetailView);

		if (progressView != null)
			progressView.showPlaceholder();

		for (Refreshable<?> item : listeners) {
			item.showPlaceholder();
		}
	}

	@Override
	protected boolean shouldHandle(BillingTask infoItem) {
		// &= does not short-circuit, so the yearly and lifetime pairs are still bound, or their
		// loads scheduled, even when the monthly pair fails. The result is true only when all
		// three succeed; true, false, true gives false.
		boolean result = bindPriceViews(monthlyPriceView, monthlyDetailView, PurchasesManager.getLabelType1(), infoItem);
		result &= bindPriceViews(yearlyPriceView, yearlyDetailView, PurchasesManager.getLabelType2(), infoItem);

		result &= bindPriceViews(lifetimePriceView, lifetimeDetailView, PurchasesManager.getLabelType4(), infoItem);

		// Runs whatever the result, so the progress view and listeners refresh even when only some
		// prices are bound.
		if (progressView != null)
			progressView.refresh();
		for (Refreshable<?> item : listeners) {
			item.refresh();
		}

		return result;
	}

	/**
	 * Collects optional views and flags; a view left unset stays null, and its pair is treated as
	 * bound. The listener list is passed to the binder itself rather than copied, so listeners
	 * added after build also reach that binder.
	 */
	public static class Builder {
		@NonNull
		private final LifecycleHost<?> owner;

		Builder(@NonNull LifecycleHost<?> owner) {
			this.owner = owner;
		}

		@Nullable
		private TextView monthlyPriceView = null;
		@Nullable
		private TextView monthlyDetailView = null;
		@Nullable
		private TextView yearlyPriceView = null;
		@Nullable
		private TextView yearlyDetailView = null;
		@Nullable
		private TextView lifetimePriceView = null;
		@Nullable
		private TextView lifetimeDetailView = null;
		@Nullable
		private ProgressView progressView = null;
		private boolean strikeThrough = false;
		private boolean showDiscount = false;
		private boolean fullPrice = false;

		private final List<Refreshable<?>> listeners = new ArrayList<>();

		@CheckResult(suggest = "#build")
		public Builder setMonthlyPriceView(@Nullable TextView monthlyPriceView) {
			this.monthlyPriceView = monthlyPriceView;
			return this;
		}

		@CheckResult(suggest = "#build")
		public Builder setMonthlyDetailView(@Nullable TextView monthlyDetailView) {
			this.monthlyDetailView = monthlyDetailView;
			return this;
		}

		@CheckResult(suggest = "#build")
		public Builder setLifetimePriceView(@Nullable TextView lifetimePriceView) {
			this.lifetimePriceView = lifetimePriceView;
			return this;
		}

		@CheckResult(suggest = "#build")
		public Builder setLifetimeDetailView(@Nullable TextView detailTextView) {
			lifetimeDetailView = detailTextView;
			return this;
		}


		@CheckResult(suggest = "#build")
		public Builder setProgressView(@Nullable ProgressView progressView) {
			this.progressView = progressView;
			return this;
		}

		@CheckResult(suggest = "#build")
		public Builder addListener(Refreshable<?> refreshable) {
			listeners.add(refreshable);
			return this;
		}


		/**
		 * These flag setters can only switch a flag on; none of them clears it.
		 */
		@CheckResult(suggest = "#build")
		public Builder setStrikeThrough() {
			strikeThrough = true;
			return this;
		}

		@CheckResult(suggest = "#build")
		public Builder setShowDiscount() {
			showDiscount = true;
			return this;
		}

		@CheckResult(suggest = "#build")
		public Builder setFullPrice() {
			fullPrice = true;
			return this;
		}

		/**
		 * Each call creates a new binder, which requests its first refresh during construction.
		 */
		public PriceBinder build() {
			return new PriceBinder(owner, monthlyPriceView, monthlyDetailView, yearlyPriceView, yearlyDetailView,
					lifetimePriceView, lifetimeDetailView, progressView, listeners, strikeThrough, showDiscount, fullPrice);
		}
	}
}
