/*
 * Shows one product passed in the intent under "product" and lets the user pick a quantity, rate
 * it, view its image and add it to the cart. setupView binds every widget to the current product
 * and starts three server requests: add-ons, alternatives, and the local total refresh. Tapping an
 * alternative swaps the product field and reruns setupView on the same layout. Quantity and total
 * are shared state that minusOne, plusOne and onChange update through refreshTotales. Rating taps
 * are debounced through a Handler, and adding to the cart is guarded by a flag until the server
 * answers.
 */
package io.cynodex.app.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.airbnb.lottie.LottieAnimationView;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.IOnChangeListener;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.api.ProdsService;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Category;
import io.cynodex.app.models.Product;
import io.cynodex.app.ui.RVAddons;
import io.cynodex.app.ui.RVProdsAltsAdapter;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductActivity extends CustomActivity implements IOnChangeListener {

	private static final String TAG = "ProdDtls";
	private ProdsService prods;
	/**
	 * Kept between 1 and 999 by minusOne and plusOne, and reset to 1 whenever a product is shown.
	 */
	private int quantity;
	/**
	 * Price times quantity, recomputed by calcTotals before each refresh.
	 */
	private double total;
	/**
	 * Stays null when the intent has no product, and then setupView is never called.
	 */
	private Product product = null;
	private TextView txtRatingSent, txtTotal, txtQuantity, txtDescription, lblAddons;
	private ImageView imgProduct;
	private LottieAnimationView animationNegative,animationPositive;
	/**
	 * descExpanded toggles the description between 4 and 30 lines; addingToCart blocks repeated
	 * add-to-cart requests.
	 */
	private boolean descExpanded = false, addingToCart = false;
	private LinearLayout llAlternatives;
	private CollapsingToolbarLayout toolbarLayout;
	private NestedScrollView scrollView;
	private RecyclerView rvNormalAddons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);

		Toolbar toolbar = findViewById(R.id.toolbar_android);
		toolbarLayout = findViewById(R.id.tbCollapse);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		prods = new ProdsService(this);
		product = (Product) getIntent().getSerializableExtra("product");
		Log.d(TAG, "Producto que llego: " + product);
		quantity = 1;
		// Without a product no widget is bound, so the layout keeps its defaults.
		if (product != null) {
			toolbarLayout.setTitle(product.getProdName());
			setupView();
		}

	}

	/**
	 * Called for a tapped alternative; it scrolls to the top and rebuilds the whole view for the
	 * new product, which also starts new add-on and alternative requests.
	 */
	public void onTapAlternativeProd(Product alternative){
		scrollView.smoothScrollTo(0, 0);
		product = alternative;
		quantity = 1;
		if (product != null) {
			toolbarLayout.setTitle(product.getProdName());
			setupView();
		}
	}

	// Carga todos los widgets sobre el layout
	@SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
	private void setupView() {
		ImagesService imgService = new ImagesService(this);
		scrollView = findViewById(R.id.nested_scroll_view);
		llAlternatives = findViewById(R.id.llAlternatives);
		CardView cvProdDesactived = findViewById(R.id.cv_prod_desactived);

		animationNegative = findViewById(R.id.animation_negative);
		animationPositive = findViewById(R.id.animation_positive);

		TextView lblNegative = findViewById(R.id.lbl_negative);
		TextView lblPositive = findViewById(R.id.lbl_positive);
		txtRatingSent = findViewById(R.id.lbl_rating_sent);

		txtTotal = findViewById(R.id.txtTotal);
		TextView txtPromo = findViewById(R.id.txtPromo);
		txtQuantity = findViewById(R.id.txtQuantity);
		ImageView img_cat_parent = findViewById(R.id.img_cat_parent);

		TextView txtProdSize = findViewById(R.id.txtProdSize);
		txtDescription = findViewById(R.id.txtDescription);
		TextView txt_cat_name = findViewById(R.id.txt_cat_name);
		imgProduct = findViewById(R.id.imgProduct);

		lblAddons = findViewById(R.id.lblAddons);
		rvNormalAddons = findViewById(R.id.normalAddons);
		// Add-ons are hidden until the server returns a non-empty list, so a previous product's
		// add-ons don't show while the new request is pending.
		lblAddons.setVisibility(View.GONE);
		rvNormalAddons.setVisibility(View.GONE);

		Category category = null;
		// Only the first category is displayed.
		if(this.product.categories != null && this.product.categories.size() > 0)
			category = this.product.categories.get(0);

		// A first category named "all", in any letter case, is treated as having no category to
		// show.
		if(category != null && !category.name.toLowerCase().equals("all")) {
			imgService.loadSvg(category.getImage(), img_cat_parent);
			txt_cat_name.setText(category.getName());
		}

		txtRatingSent.setVisibility(View.GONE);

		lblNegative.setText(String.valueOf(this.product.negative));
		lblPositive.setText(String.valueOf(this.product.positive));

		// Tamaño producto
		txtProdSize.setText(this.product.getSize());
		// Precio promo
		if(this.product.getPromoPrice() > 0){
			// Shown only when the promo price is positive, and drawn struck through by adding the
			// strike-thru flag to the existing paint flags.
			txtPromo.setText(YamFormatUtils.getMoney(this.product.getPromoPrice()));
			txtPromo.setPaintFlags(txtPromo.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
			txtPromo.setVisibility(View.VISIBLE);
		} else {
			txtPromo.setVisibility(View.GONE);
		}

		// The two-argument Html.fromHtml exists from API 24 (N); older devices need the
		// one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Para N version
			Log.d(TAG, "setupView: >= N html");
			txtDescription.setText(Html.fromHtml(this.product.getDescription(), Html.FROM_HTML_MODE_LEGACY));
		} else {
			// Para viejas versiones
			Log.d(TAG, "setupView: prior N html");
			txtDescription.setText(Html.fromHtml(this.product.getDescription()));
		}
		// Carga imagen del producto
		imgService.loadImage(this.product.getImage(product.id_store), imgProduct, 470);

		// Comprueba si producto se encuentra desactivado en tienda
		if (this.product.storePrices != null && !this.product.storePrices.get(0).active)
			cvProdDesactived.setVisibility(View.VISIBLE);
		else
			cvProdDesactived.setVisibility(View.GONE);

		// These ids are routed to onClick below.
		setTouchNClick(R.id.imgProduct);
		setTouchNClick(R.id.cv_description);
		setTouchNClick(R.id.ll_negative);
		setTouchNClick(R.id.ll_positive);

		// Obtiene addons del producto a partir del id
		getAddons();
		// Shows the starting total right away, before the add-on request has answered.
		refreshTotales();
		getAlternatives();
	}

	@SuppressLint("SetTextI18n")
	private void refreshTotales() {
		// Calcula y muestra en pantalla totales
		calcTotals();
		txtQuantity.setText(String.valueOf(quantity));
		txtTotal.setText(YamFormatUtils.getMoney((float) total));
	}

	/**
	 * Example: price 12.5 with quantity 3 gives total 37.5, which refreshTotales formats as money
	 * after casting it to float.
	 */
	private void calcTotals() {
		total = 0;
		total = product.getPrice() * quantity;
	}

	/**
	 * Bound to the minus button; at quantity 1 it does nothing.
	 */
	public void minusOne(View view) {
		// Comprueba si cantidad es minimo uno
		if (quantity == 1)
			return;
		// no es minimo uno entonces resta 1
		quantity -= 1;
		refreshTotales();
	}

	/**
	 * Bound to the plus button; at 999 it does nothing.
	 */
	public void plusOne(View view) {
		// Si llega a un maximo de 999 regresa
		if (quantity == 999)
			return;
		// No llega a 999
		quantity += 1;
		refreshTotales();
	}

	private void getAddons() {
		prods.getAddons(product.id_product, product.id_store, new IApiResponseListener() {
			@Override
			public void onApiActionResponse(ApiResult result) {
				product.addons = result.addons;
				updateAddonsUI();
			}

			@Override
			public void onApiActionResponseError(String error) {
				// On error the list becomes empty, so updateAddonsUI returns early and the section
				// stays hidden.
				product.addons = new ArrayList<>();
				updateAddonsUI();
			}
		});
	}

	private void updateAddonsUI() {
		// Carga addons normales
			if(product.addons.isEmpty())
				return;

			lblAddons.setVisibility(View.VISIBLE);
			rvNormalAddons.setVisibility(View.VISIBLE);

			LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
			mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			rvNormalAddons.setLayoutManager(mLayoutManager);

			// The adapter reports add-on changes back to onChange through this activity.
			RVAddons adapterAddons = new RVAddons(product.addons, this);
			rvNormalAddons.setAdapter(adapterAddons);
			adapterAddons.setOnChangeListener(this);
	}

	// Obtiene alternativas a prd
	private void getAlternatives(){
		prods.getAlternatives(product.id_product,product.id_store, new IApiResponseListener() {
			@Override
			public void onApiActionResponse(ApiResult result) {
				setupAdapterAlternatives(result.alternatives);
			}
			@Override
			public void onApiActionResponseError(String error) {}
		});
	}

	private void setupAdapterAlternatives(List<Product> products){

		// A null or empty list hides the whole alternatives block.
		if(products == null || products.isEmpty()){
			llAlternatives.setVisibility(View.GONE);
		}
		else{
			llAlternatives.setVisibility(View.VISIBLE);
			// Carga alternativas
			RecyclerView recyclerView = findViewById(R.id.recListAlternatives);
			recyclerView.setHasFixedSize(true);
			// Scrolling is left to the outer NestedScrollView.
			recyclerView.setNestedScrollingEnabled(false);
			LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
			mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			recyclerView.setLayoutManager(mLayoutManager);
			RVProdsAltsAdapter adapter = new RVProdsAltsAdapter(this, products, product.id_store);
			recyclerView.setAdapter(adapter);
		}


	}



	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.btnFab:
				addToCart();
				break;
			case R.id.cv_description:
				// Each tap on the description card flips between 4 and 30 visible lines.
				if (descExpanded) {
					descExpanded = false;
					txtDescription.setMaxLines(4);
				} else {
					descExpanded = true;
					txtDescription.setMaxLines(30);
				}
				break;
			case R.id.imgProduct:
				viewFullImage();
				break;
			case R.id.ll_negative:
				Log.i(TAG,"Click negative");
				// Negative taps send -1 and positive taps +1, after the debounce delay.
				delayRating("minus",-1);
				break;
			case R.id.ll_positive:
				Log.i(TAG,"Click positive");
				delayRating("plus",1);
				break;
		}
	}

	/**
	 * Created when the activity is built, so it posts to the main thread's looper.
	 */
	private Handler handlerRating = new Handler();

	private Runnable waitRating;

	/**
	 * Debounces rating taps: each tap cancels the pending request and schedules a new one.
	 * Example: tapping positive, then negative within 500 ms, sends only the -1 rating.
	 */
	private void delayRating(String type, int value){
		// Remueve intento previo de ejecutar mandar rating
		if(waitRating != null)
			handlerRating.removeCallbacks(waitRating);
		// Intenta calificar producto despues de 500 ms
		waitRating = () -> setProductRate(type,value);
		handlerRating.postDelayed(waitRating, 500);

	}


	private void setProductRate(String type,int rate){
		prods.rate(product.id_product, product.id_store, rate, new IApiResponseListener() {
			@Override
			public void onApiActionResponse(ApiResult result) {
				// Any type other than "plus" plays the negative animation.
				if(type.equals("plus"))
					animationPositive.playAnimation();
				else
					animationNegative.playAnimation();
				txtRatingSent.setVisibility(View.VISIBLE);
				Toast.makeText(ProductActivity.this,getString(R.string.product_rated),Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onApiActionResponseError(String error) {
				Toast.makeText(ProductActivity.this,"Error: "+error,Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivityFromTransitionManager(this);
	}

	// Abre la activity para ver la imagen
	private void viewFullImage() {

		// Si no tiene imagen entonces regresa
		if (product.getImage(product.id_store) <= 0)
			return;

		Intent imageIt = new Intent(this, PhotoActivity.class);
		Log.d(TAG, "viewFullImage: Abriendo imagen...");
		// The product is passed whole as a Serializable extra.
		imageIt.putExtra("product", product);
		startActivity(imageIt);

	}

	private void addToCart() {
		// Ignores taps while an earlier request is still waiting for the server.
		if (addingToCart)
			return;

		addingToCart = true;

		prods.addToCart(product, quantity, new IApiResponseListener() {
			@Override
			public void onApiActionResponse(ApiResult result) {
				SweetAlertDialog dialog = new SweetAlertDialog(ProductActivity.this, SweetAlertDialog.SUCCESS_TYPE)
						.setTitleText(App.getAppContext().getString(R.string.success))
						.setContentText(getString(R.string.product_added));
				// The flag is cleared only when the success dialog is dismissed, and the activity
				// then closes and returns to the previous screen.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						addingToCart = false;
						finish();
					}
				});
				dialog.show();
			}

			@Override
			public void onApiActionResponseError(String error) {
				// On error the flag is cleared at once so the user can try again.
				addingToCart = false;
				new SweetAlertDialog(ProductActivity.this, SweetAlertDialog.ERROR_TYPE)
						.setTitleText("Oops...")
						.setContentText("Error: " + error)
						.show();
			}
		});

	}

	@Override
	public void onChange(Object data) {
		// Cuando algun add-on cambia actualiza precios
		Log.d(TAG, "onChange: Actualizando totales ...");
		// Recomputes from price and quantity and redraws the quantity and total.
		refreshTotales();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View v = getCurrentFocus();
		// Only ACTION_UP and ACTION_MOVE on a focused EditText that is not a WebView input are
		// checked.
		if (v != null &&
				(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
				v instanceof EditText &&
				!v.getClass().getName().startsWith("android.webkit.")) {
			int scrcoords[] = new int[2];
			v.getLocationOnScreen(scrcoords);
			// Converts the raw screen touch into the view's parent coordinates. Example: left 20,
			// screen x 20 and rawX 300 give x 300; with right at 200 the touch is outside and the
			// keyboard is hidden.
			float x = ev.getRawX() + v.getLeft() - scrcoords[0];
			float y = ev.getRawY() + v.getTop() - scrcoords[1];
			if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
				((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getWindow().getDecorView().getApplicationWindowToken(), 0);
		}
		// The event is always passed on, so hiding the keyboard never blocks the touch.
		return super.dispatchTouchEvent(ev);
	}

}
