/*
 * Runs a tab-stepper checkout for the cart held in ApiGlobalInfo. The steps are delivery method,
 * an optional time step, payment and review, all built around one NewOrder. Navigation skips the
 * time step for provider serve types. Finishing asks for confirmation, refreshes an ASAP delivery
 * slot from the store if needed, then checks the order out; on success the activity finishes and
 * posts a command to show the new order's timeline. It also forwards activity results to its
 * fragments and hides the keyboard on touches outside a focused text field.
 */
package io.cynodex.app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.fcannizzaro.materialstepper.style.TabStepper;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.StoresService;
import io.cynodex.app.fragment.OrderTimelineFragment;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.StoreCart;
import io.cynodex.app.wizard.NewOrder;
import io.cynodex.app.wizard.OrderDeliveryMethod;
import io.cynodex.app.wizard.OrderPayment;
import io.cynodex.app.wizard.OrderReview;
import io.cynodex.app.wizard.OrderTime;

public class OrderWizard extends TabStepper {

	private static final String TAG = "orderWzd";

	/**
	 * Passed to every step's newInstance and later checked out in completeOrder.
	 */
	private NewOrder order = new NewOrder();
	/**
	 * Read before the steps are built; its store decides whether the time step exists, and its
	 * id_store is used for the slot lookup.
	 */
	private StoreCart storeCart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Has to run before the step setup, which reads storeCart.store.
		setOrderInfo();

		/* Config the tab stepper */
		setErrorTimeout(1500);
		setLinear(true);
		setPreviousVisible();
		setTitle(getString(R.string.finish_your_order));
		setAlternativeTab(false);
		disabledTouch();

		/* Add fragment Steps */
		addStep(OrderDeliveryMethod.newInstance(order));
		// Stores with only a provider option get no time step, so the skips in onPrevious and
		// onNext never trigger for them.
		if(!storeCart.store.hasOnlyProvider()){
			addStep(OrderTime.newInstance(order));
		}
		addStep(OrderPayment.newInstance(order));
		addStep(OrderReview.newInstance(order));

		// The stepper's own onCreate runs only after the settings and steps are in place.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPrevious() {
		super.onPrevious();
		// If moving back lands on the time step with a provider serve, it steps back once more, so
		// provider orders never stop on it; onNext mirrors this going forward.
		if (mSteps.getCurrent() instanceof OrderTime) {
			String type = order.getServe().getRealName();
			if (type.equals("provider")) {
				super.onPrevious();
			}
		}
	}

	@Override
	public void onNext() {
		super.onNext();
		if (mSteps.getCurrent() instanceof OrderTime) {
			String type = order.getServe().getRealName();
			if (type.equals("provider")) {
				super.onNext();
			}
		}

		if (mSteps.getCurrent() instanceof OrderDeliveryMethod) {
			if (order.getServe().getMinimum() > order.getTotal()) {
				super.onNext();
			}
		}

	}

	private void setOrderInfo() {
		Log.i(TAG, "SetServeType: ");
		this.storeCart = ApiGlobalInfo.getInstance().getStoreShopCart();
	}

	@Override
	public void onComplete() {
		super.onComplete();
		SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
		pDialog.setTitleText(getString(R.string.create_order));
		pDialog.setContentText(getString(R.string.are_you_sure_to_create_order));
		pDialog.setConfirmText(getString(R.string.yes_create_it));
		pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				// Checkout runs only from the confirm button; closing the dialog any other way
				// creates nothing.
				checkAsapSlot();
				sweetAlertDialog.dismissWithAnimation();
			}
		});
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		pDialog.show();
	}

	private void checkAsapSlot() {
		// Only delivery orders with an ASAP slot ask the store for its next slot before checkout;
		// all other orders check out with the slot already chosen.
		if (order.getServe().getRealName().equals("delivery") && order.getServe().getSlot().isAsap) {
			Log.d(TAG, "Get nextSlot to update asapSlot");
			StoresService storeService = new StoresService(this);
			storeService.getNextSlot(storeCart.id_store, new IApiResponseListener() {
				@Override
				public void onApiActionResponse(ApiResult response) {
					// With no slot available, an error is shown and the method returns, so no
					// order is created.
					if (response.slot == null) {
						new SweetAlertDialog(OrderWizard.this, SweetAlertDialog.ERROR_TYPE)
								.setTitleText("Oops...")
								.setContentText("Error: " + getString(R.string.no_available_slots))
								.show();
						return;
					}
					// The fetched slot replaces the ASAP one before checkout sends the order.
					order.getServe().setSlot(response.slot);
					completeOrder();
				}

				@Override
				public void onApiActionResponseError(String error) {
					new SweetAlertDialog(OrderWizard.this, SweetAlertDialog.ERROR_TYPE)
							.setTitleText("Oops...")
							.setContentText("Error: " + error)
							.show();
				}
			});

		} else {
			Log.d(TAG, "Complete order without update asapSlot");
			completeOrder();
		}
	}

	public void completeOrder() {
		order.checkout(new IApiResponseListener() {
			@Override
			public void onApiActionResponse(final ApiResult response) {
				Log.d(TAG, "onApiActionResponse: Orden terminada....");
				// The result is set at once, while finishing waits until the success dialog is
				// dismissed.
				setResult(Activity.RESULT_OK);
				SweetAlertDialog successDialog = new SweetAlertDialog(OrderWizard.this, SweetAlertDialog.SUCCESS_TYPE)
						.setTitleText(getBaseContext().getString(R.string.success))
						.setContentText(getBaseContext().getString(R.string.order_created));

				successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The timeline command is posted after finish() is requested, carrying the
						// created order's id under "orderId".
						finish();
						Bundle bundle = new Bundle();
						bundle.putInt("orderId", response.order.id_order);
						App.getApp().postCommand(OrderTimelineFragment.SHOW_TIMELINE_ORDER, bundle);
					}
				});
				successDialog.show();

			}

			@Override
			public void onApiActionResponseError(String error) {
				new SweetAlertDialog(OrderWizard.this, SweetAlertDialog.ERROR_TYPE)
						.setTitleText("Oops...")
						.setContentText("Error: " + error)
						.show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult: " + resultCode);
		// Results go to every attached non-null fragment, so a step fragment that started an
		// activity receives its result.
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment != null)
				fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View v = getCurrentFocus();
		// Only finger-up or move events with an EditText focused are checked; webkit views are
		// excluded.
		if (v != null &&
				   (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
				   v instanceof EditText &&
				   !v.getClass().getName().startsWith("android.webkit.")) {
			int scrcoords[] = new int[2];
			v.getLocationOnScreen(scrcoords);
			// Converts the raw screen touch into the field's parent coordinates. For example, with
			// the field's left at 20, its screen x at 100 and a raw touch x of 50, x = 50+20-100 =
			// -30, which is left of 20 and so outside.
			float x = ev.getRawX() + v.getLeft() - scrcoords[0];
			float y = ev.getRawY() + v.getTop() - scrcoords[1];
			if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
				InputMethodManager keyBoard = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				keyBoard.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
			}
		}
		// The keyboard may be hidden, but the touch is still dispatched, so the view under the
		// finger receives it too.
		return super.dispatchTouchEvent(ev);
	}
}
