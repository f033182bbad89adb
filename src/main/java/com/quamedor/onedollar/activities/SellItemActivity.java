/*
 * Runs a screen for listing a product for sale or editing an existing one, with the mode chosen
 * from intent extras in onCreate. Form state lives in the EditTexts, the chosen category index and
 * id, location fields filled from a location picker result, and mListPhoto, whose last entry is an
 * empty Photo used as the add cell. Photos come from the gallery or the camera, pass through a
 * crop activity, and are inserted before that placeholder. The right toolbar tick validates the
 * form and starts a background task that sends a multipart POST (create) or PATCH (edit) with the
 * fields and only the new photos. Deleting the product or a stored photo goes through
 * WebServicesManager with the saved token.
 */
package com.quamedor.onedollar.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quamedor.onedollar.application.EnviromentConfig;
import com.quamedor.onedollar.R;
import com.quamedor.onedollar.adapters.ListImageUploadAdapter;
import com.quamedor.onedollar.cropimage.CropImageIntentBuilder;
import com.quamedor.onedollar.interfaces.IDialogDeleteImage;
import com.quamedor.onedollar.interfaces.IDollarOnItemClick;
import com.quamedor.onedollar.manager.FourSquareTokenStore;
import com.quamedor.onedollar.models.Category;
import com.quamedor.onedollar.models.Photo;
import com.quamedor.onedollar.models.Result;
import com.quamedor.onedollar.utils.ConnectionUtil;
import com.quamedor.onedollar.utils.DialogUtil;
import com.quamedor.onedollar.utils.FileUtils;
import com.quamedor.onedollar.utils.ImageUtils;
import com.quamedor.onedollar.utils.PhotoUtils;
import com.quamedor.onedollar.utils.SharedPrefUtil;
import com.quamedor.onedollar.utils.UiUtil;
import com.quamedor.onedollar.webservices.WebServicesManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SellItemActivity extends BaseAppCompatActivity implements OnClickListener, IDollarOnItemClick {

	private EditText mEdtProductTitle;

	private EditText mEdtProductDescription;

	private EditText mEdtNumberOfDays;

	private EditText mEdtLeverage;

	private EditText mEdtPriceItem;

	private Button mBtnLocation;

	private Button mBtnChooseCategory;

	/**
	 * Set only after a location picker result. Creation refuses to submit without it, and edits
	 * send location parts only when it is true.
	 */
	private boolean isSelectLocation;

	/**
	 * Filled in onActivityResult from the picker's extras. Empty string extras are replaced with
	 * fixed text, and lat/lng are cut to 8 characters of their decimal text.
	 */
	private String location_id;
	private String location_name;
	private String location_address;
	private String location_city;
	private String location_state;
	private String location_country;
	private double location_lat;
	private double location_lng;

	private RecyclerView mListImageUploadRecyclerView;
	private ListImageUploadAdapter mListImageAdapter;

	private ToggleButton mTbStatusItem;

	/**
	 * Categories loaded from the server, in the same order as the chooser dialog's rows.
	 * mLastIndexCategory indexes this list and mLastIdCategory holds that entry's server id; -1
	 * means none is chosen, which fails validation.
	 */
	private ArrayList<Category> mListCategory;
	private int mLastIdCategory = -1;
	private int mLastIndexCategory = -1;
	private Gson mGson;
	/**
	 * Photos shown in the horizontal strip. The last entry is an empty Photo that acts as the add
	 * cell, so inserts and upload loops stop at size() - 1 to keep it last.
	 */
	private ArrayList<Photo> mListPhoto;
	private RelativeLayout mRlRemoveProduct;
	/**
	 * True only when the intent asks for edit mode and carries non-empty product JSON. It decides
	 * between update and create on the tick button.
	 */
	private boolean isEditProduct;
	private Result mProductDetail;

	private static final String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";

	private static final String CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";

	/**
	 * Output path returned by the camera capture helper. It is kept until the result for request
	 * 10001 arrives and is cleared once the crop starts.
	 */
	private String urlTempPhoto;

	private String mCityCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sell_item);
		mGson = new Gson();
		// Stays empty in edit mode. In create mode it may carry an image to preload as the first
		// photo.
		String urlImageIsFirstCreateProdcut = "";
		if (getIntent() != null) {
			isEditProduct = getIntent().getBooleanExtra("INTENT_IS_EDIT_PRODUCT", false);
			if (isEditProduct) {
				String text = getIntent().getStringExtra("INTENT_PRODUCT_DETAIL");
				if (!TextUtils.isEmpty(text)) {
					mProductDetail = mGson.fromJson(text, Result.class);
				} else {
					// Edit mode without product JSON falls back to create mode, so the screen does
					// not try to fill its fields from absent product data.
					isEditProduct = false;
				}
			} else {
				urlImageIsFirstCreateProdcut = getIntent().getStringExtra("INTENT_URL_PRODUCT_IMAGE");
			}
		}
		mBtnChooseCategory = (Button) findViewById(R.id.btn_chooseCategory);
		mBtnChooseCategory.setOnClickListener(this);

		mEdtNumberOfDays = (EditText) findViewById(R.id.ed_numberOfDays);

		mEdtLeverage = (EditText) findViewById(R.id.ed_leverage);
		mEdtLeverage.setOnClickListener(this);
		// A null key listener stops typing into the leverage field, while text set from code still
		// shows.
		mEdtLeverage.setKeyListener(null);

		mEdtPriceItem = (EditText) findViewById(R.id.edt_priceItem);
		mEdtProductDescription = (EditText) findViewById(R.id.edt_productDescription);
		mTbStatusItem = (ToggleButton) findViewById(R.id.sw_statusItem);
		mEdtProductTitle = (EditText) findViewById(R.id.edt_productTitle);
		mBtnLocation = (Button) findViewById(R.id.btn_location);
		mBtnLocation.setOnClickListener(this);

		mListImageAdapter = new ListImageUploadAdapter(getApplicationContext(), this);
		mListImageUploadRecyclerView = (RecyclerView) findViewById(R.id.listImageUpload);
		mListImageUploadRecyclerView.setAdapter(mListImageAdapter);
		mListImageUploadRecyclerView
				.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
		// The list must exist before fillDataProdcut or resetData runs, since both insert around
		// this initial placeholder.
		mListPhoto = new ArrayList<Photo>();
		mListPhoto.add(new Photo());
		mListImageAdapter.updateListImageUpload(mListPhoto);
		mListCategory = new ArrayList<>();
		mRlRemoveProduct = (RelativeLayout) findViewById(R.id.layout_remove_product);
		mRlRemoveProduct.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogDeleteProduct();

			}
		});
		// An existing product gets the delete bar and locked price and leverage fields. Only
		// create mode lets those two values change.
		if (isEditProduct) {
			fillDataProdcut();
			mRlRemoveProduct.setVisibility(View.VISIBLE);
			mEdtLeverage.setEnabled(false);
			mEdtPriceItem.setEnabled(false);
		} else {
			resetData(urlImageIsFirstCreateProdcut);
			mRlRemoveProduct.setVisibility(View.GONE);
			mEdtLeverage.setEnabled(true);
			mEdtPriceItem.setEnabled(true);
		}
		// Runs after isEditProduct and mProductDetail are set, because the response handler uses
		// them to preselect the product's category.
		getListCategories();
		ensureUi();
	}

	public void ensureUi() {
		String fourSquareToken = FourSquareTokenStore.get().getToken();
		if (!TextUtils.isEmpty(fourSquareToken)) {
		}
	}

	/**
	 * Copies the product into the form. Stored photos go in at index 0, ahead of the placeholder.
	 * The toggle is checked when the product is not new, which matches the '0'/'1' mapping used on
	 * submit.
	 */
	public void fillDataProdcut() {
		if (mProductDetail.getPhotos() != null) {
			mListPhoto.addAll(0, mProductDetail.getPhotos());
			mListImageAdapter.notifyDataSetChanged();
		}

		mEdtProductTitle.setText(mProductDetail.getTitle());
		mEdtProductDescription.setText(mProductDetail.getDescription());
		mEdtLeverage.setText(Html.fromHtml("<u>" + mProductDetail.getLeverage() + "</u>"));
		mTbStatusItem.setChecked(!mProductDetail.getIsNew());
		mEdtPriceItem.setText(mProductDetail.getPrice());

	}

	@Override
	public void onClick(View v) {
		// A tap on the category button opens the chooser dialog. A tap on the location button
		// opens ChooseLocationActivity, whose result returns under request 10004. Other views fall
		// through.
		switch (v.getId()) {
		case R.id.btn_chooseCategory: {
			showChooseCategoriesList();
		}
			break;

		case R.id.btn_location: {
			Intent i = new Intent(getApplicationContext(), ChooseLocationActivity.class);
			startActivityForResult(i, 10004);
		}

			break;

		default:
			break;
		}
	}

	/**
	 * Adds a cropped image as an unsaved photo just before the placeholder, and isNew marks it for
	 * upload. Example: [A, placeholder] has size 2, so insertion at index 1 gives [A, new,
	 * placeholder].
	 */
	public void createPhoto(String url) {
		Photo photo = new Photo();
		photo.setImage(url);
		photo.setIsNew(true);
		mListPhoto.add(mListPhoto.size() - 1, photo);
		mListImageAdapter.notifyDataSetChanged();

	}

	private void getListCategories() {
		// Fetches categories with the stored token. Only the JSONArray callback fills
		// mListCategory; a JSONObject reply is just logged.
		WebServicesManager.get(true, "categories/test/", null, new JsonHttpResponseHandler() {

			public void onFinish() {
				super.onFinish();

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.e(TAG, "onSuccess getListCategories " + response.toString());

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				super.onSuccess(statusCode, headers, response);

				Log.e(TAG, "onSuccess getListCategories list " + response.toString());

				if (response != null) {

					// The anonymous TypeToken subclass keeps the generic element type, so Gson
					// builds Category objects rather than maps.
					Type listType = new TypeToken<List<Category>>() {
					}.getType();
					ArrayList<Category> listCategory = mGson.fromJson(response.toString(), listType);

					// Appends to the list that the dialog reads, so categories become selectable
					// only after this response arrives.
					mListCategory.addAll(listCategory);

					// Matches the product's category by name. The first equal name sets the index,
					// the id and the button text, and return ends the search. With no match the
					// selection stays -1, and validation fails until the user picks a category.
					if (isEditProduct) {
						for (int i = 0; i < mListCategory.size(); i++) {
							Category category = mListCategory.get(i);
							if (category.name.equals(mProductDetail.getCategory())) {
								mLastIndexCategory = i;
								mLastIdCategory = category.id;
								mBtnChooseCategory.setText(category.name);
								return;
							}
						}

					}
				}
			}

			public void onFailure(int statuCode, Header[] headers, Throwable throwable, JSONObject errorRespone) {
				super.onFailure(statuCode, headers, throwable, errorRespone);
				Log.e(TAG, "onFailure getListCategories " + errorRespone);
			}
		}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
	}

	/**
	 * Needs a chosen category, a non-empty title and description, and a price that parses to more
	 * than zero. An empty or non-numeric price makes parseDouble throw, and the catch turns that
	 * into false. For example, '' and 'abc' fail, '0' fails the > 0 test and '2.5' passes.
	 * createProduct checks the location separately.
	 */
	public boolean isCheckDataValid() {
		boolean isValid = false;
		try {
			isValid = mLastIdCategory != -1 && !TextUtils.isEmpty(mEdtProductTitle.getText().toString())
					&& !TextUtils.isEmpty(mEdtProductDescription.getText().toString())
					&& Double.parseDouble(mEdtPriceItem.getText().toString()) > 0;
		} catch (Exception e) {
		}
		return isValid;
	}

	private void updateProduct() {
		// Checks connectivity first, then the form, and only then starts the PATCH task. No
		// location is required here.
		if (ConnectionUtil.hasInternetConnection(this)) {
			if (!isCheckDataValid()) {
				UiUtil.showToast(this, "Please fill full product information");
				return;
			}
			new UpdateProductAsynTask().execute();
		} else {
			UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
		}
	}

	public void showDialogDeleteProduct() {
		// Asks for confirmation before calling deleteProduct. Cancelling does nothing.
		DialogUtil.showDialogConfirmMessage(this, "Do you really want to delete your product?", "Yes, I'm sure", "No",
				new IDialogDeleteImage() {

					@Override
					public void onOk() {
						deleteProduct();

					}

					@Override
					public void onCancel() {

					}
				});

	}

	public void deleteProduct() {
		// Sends DELETE for the current product id with the stored token. onFinish dismisses the
		// waiting dialog after success or failure. On success the caller receives RESULT_OK with
		// INTENT_IS_DELETE_PRODUCT set to true, and then the screen closes. Either failure
		// callback shows only a toast.
		if (ConnectionUtil.hasInternetConnection(this)) {
			hideKeyboard();
			showMessageWaiting(false);
			WebServicesManager.delete(true, this,
					String.format("products/%s/", mProductDetail.getId()), new JsonHttpResponseHandler() {
						@Override
						public void onFinish() {
							super.onFinish();
							dismissWaiting();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							Log.e(TAG, "onSuccess createProduct " + response.toString());
							UiUtil.showToast(SellItemActivity.this, "Delete the product successfully");
							Intent returnIntent = new Intent();
							returnIntent.putExtra("INTENT_IS_DELETE_PRODUCT", true);
							setResult(RESULT_OK, returnIntent);
							finish();

						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString, throwable);
							Log.e(TAG, "onFailure createProduct 1" + responseString.toString());
							UiUtil.showToast(SellItemActivity.this, "Delete the product unsuccessfully");

						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							Log.e(TAG, "onFailure createProduct " + errorResponse);
							UiUtil.showToast(SellItemActivity.this, "Delete the product unsuccessfully");

						}
					}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
		} else {
			UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
		}
	}

	private void createProduct() {
		if (ConnectionUtil.hasInternetConnection(this)) {
			// Creation also requires a picked location, because the POST always includes the
			// location parts.
			if (!isCheckDataValid() || !isSelectLocation) {
				UiUtil.showToast(this, "Please fill full product information");
				return;
			}
			new CreateProductAsyncTask().execute();
		} else {
			UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
		}
	}

	/**
	 * Posts a new product as multipart form data. onPreExecute runs on the UI thread and copies
	 * the form text into fields. doInBackground then runs on a worker thread and reads those
	 * copies plus activity fields: the category id, the location and the photo list.
	 */
	public class CreateProductAsyncTask extends AsyncTask<String, String, String> {
		private String mProductDescription;
		private String mProductTitle;
		private String mPriceItem;
		private String mLeverage;
		private String mStatusItem;

		@Override
		protected void onPreExecute() {
			hideKeyboard();
			showMessageWaiting(false);
			mProductDescription = mEdtProductDescription.getText().toString();
			mProductTitle = mEdtProductTitle.getText().toString();
			mPriceItem = mEdtPriceItem.getText().toString();
			mLeverage = mEdtLeverage.getText().toString();
			// A checked toggle means used and is sent as is_new '0'; an unchecked toggle sends
			// '1'.
			mStatusItem = mTbStatusItem.isChecked() ? "0" : "1";
		}

		@Override
		protected String doInBackground(String... params) {
			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 30 * 1000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30 * 1000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(EnviromentConfig.getBaseURL() + "products/");

			// Uses the same stored token as the WebServicesManager calls, in the form 'Token '
			// plus the value. With nothing stored, the header value is just 'Token '.
			httpPost.addHeader("Authorization", "Token " + SharedPrefUtil.loadString(SellItemActivity.this, "PREF_TOKEN", ""));

			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			String serverResponseBody = null;
			try {
				// The category goes as its numeric id in text form; validation has already
				// rejected -1.
				multipartEntity.addPart("category",
						new StringBody(String.valueOf(mLastIdCategory)));
				multipartEntity.addPart("description", new StringBody(mProductDescription));
				multipartEntity.addPart("title", new StringBody(mProductTitle));
				multipartEntity.addPart("price", new StringBody(mPriceItem));
				multipartEntity.addPart("is_new", new StringBody(mStatusItem));

				/**
				 * Add location
				 *
				 */

				multipartEntity.addPart("location_id", new StringBody(location_id));
				multipartEntity.addPart("location_name", new StringBody(location_name));
				multipartEntity.addPart("location_address", new StringBody(location_address));
				multipartEntity.addPart("location_city", new StringBody(location_city));
				multipartEntity.addPart("location_state", new StringBody(location_state));
				multipartEntity.addPart("location_country", new StringBody(location_country));
				// Coordinates go as the decimal text of the already shortened doubles, for example
				// 37.77492.
				multipartEntity.addPart("location_lat", new StringBody(String.valueOf(location_lat)));
				multipartEntity.addPart("location_lng", new StringBody(String.valueOf(location_lng)));

				/**
				 * Add new photos; the last list entry is the "add" placeholder
				 * 
				 */
				if ((mListPhoto.size() - 1) > 0) {
					// Loops over every entry except the placeholder. Only photos marked new are
					// read from their URI path, passed through FileUtils.getFileRezie and added,
					// each under the repeated part name 'photos'. Photos already on the server are
					// not resent.
					for (int i = 0; i < mListPhoto.size() - 1; i++) {
						Photo photo = mListPhoto.get(i);
						try {
							if (photo.isNew()) {

								File file = FileUtils.getFileRezie(new File(Uri.parse(photo.getImage()).getPath()));

								multipartEntity.addPart("photos", new FileBody(file));
							}

						} catch (Exception e) {
							// A failure on one photo is logged and skipped, so the product is
							// still posted without that photo.
							Log.d("SellItemActivit", "Error", e);
						}
					}
				}
				httpPost.setEntity(multipartEntity);
				HttpResponse response = httpClient.execute(httpPost, localContext);
				// An error status (a refusal or an error page) leaves the body null, so it is not
				// parsed as a product.
				if (response.getStatusLine().getStatusCode() < 300) {
					serverResponseBody = EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This is null when any step above threw or the server answered with an error status,
			// and onPostExecute then reports failure.
			return serverResponseBody;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissWaiting();
			if (!TextUtils.isEmpty(result)) {
				// A body that parses to a Result with a non-zero id counts as created. The screen
				// then closes without setting a result.
				Result createdProduct = mGson.fromJson(result, Result.class);
				if (createdProduct.getId() != 0) {
					UiUtil.showToast(SellItemActivity.this, "Create product successfully");
					finish();
				} else {
					UiUtil.showToast(SellItemActivity.this, "Create product unsuccessfully");
				}
			} else {
				UiUtil.showToast(SellItemActivity.this, "Create product unsuccessfully");
			}
		}

	}

	/**
	 * Clears the form for a new product. The photo list is rebuilt as an optional preloaded new
	 * photo followed by the placeholder: a non-empty url gives [photo, placeholder] and an empty
	 * one gives [placeholder]. Leverage starts as an underlined 1, and the button text shows that
	 * no category is chosen.
	 */
	public void resetData(String urlImageIsFirstCreateProdcut) {
		mListPhoto.clear();
		if (!TextUtils.isEmpty(urlImageIsFirstCreateProdcut)) {
			Photo photo = new Photo();
			photo.setIsNew(true);
			photo.setImage(urlImageIsFirstCreateProdcut);
			mListPhoto.add(photo);
		}
		mListPhoto.add(new Photo());
		mListImageAdapter.notifyDataSetChanged();
		mBtnChooseCategory.setText(getString(R.string.select_category));
		mEdtLeverage.setText(Html.fromHtml("<u>1</u>"));
		mEdtProductTitle.setText("");
		mEdtProductDescription.setText("");
		mTbStatusItem.setChecked(false);
		mEdtPriceItem.setText("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the request codes this screen starts: 10001 for camera capture, 12032 for
		// gallery pick, 10004 for the location picker and 10006 for crop. Capture and gallery both
		// lead to a crop, and only a crop result adds a photo. Any result other than RESULT_OK is
		// ignored.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 10001 && resultCode == RESULT_OK) {
			if (!TextUtils.isEmpty(urlTempPhoto)) {
				// The crop starts after a 5000 ms delay posted to the main thread, with a progress
				// dialog shown meanwhile. urlTempPhoto is cleared once the crop intent is
				// launched, so the next capture sets a fresh path.
				final ProgressDialog progressDialog = ProgressDialog.show(this, "Waiting...", "");
				new Handler().postDelayed(new Runnable() {
					public void run() {
						CropImageIntentBuilder cropImage = ImageUtils.getCropImageIntentBuilder(urlTempPhoto);
						startActivityForResult(cropImage.getIntent(SellItemActivity.this),
								10006);
						urlTempPhoto = null;
						progressDialog.hide();
					}
				}, 5000);
			} else {
				Toast.makeText(this, "urlTempPhoto empty", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 12032 && resultCode == RESULT_OK) {
			// PhotoUtils turns the gallery result into a file path, which goes straight to the
			// crop step with no delay.
			String photoPath = PhotoUtils.getPhotoPath(this, data);
			CropImageIntentBuilder cropImage = ImageUtils.getCropImageIntentBuilder(photoPath);
			startActivityForResult(cropImage.getIntent(this), 10006);
		} else if (requestCode == 10004 && resultCode == RESULT_OK) {

			/**
			 * Get Location
			 *
			 *
			 */

			location_id = data.getStringExtra("location_id");
			// Each empty or missing string extra gets fixed fallback text, so every multipart part
			// built from these fields has a value.
			if (TextUtils.isEmpty(location_id)) {
				location_id = "id not found";
			}

			location_name = data.getStringExtra("location_name");
			// The button shows the place name, or the generic location label when no name came
			// back.
			if (TextUtils.isEmpty(location_name)) {
				location_name = "name not found";
				mBtnLocation.setText(getResources().getString(R.string.location));
			} else {
				mBtnLocation.setText(location_name);
			}

			location_address = data.getStringExtra("location_address");
			if (TextUtils.isEmpty(location_address)) {
				location_address = "address not found";

			}
			location_city = data.getStringExtra("location_city");
			if (TextUtils.isEmpty(location_city)) {
				location_city = "city not found";

			}
			location_state = data.getStringExtra("location_state");
			if (TextUtils.isEmpty(location_state)) {
				location_state = "state not found";

			}
			location_country = data.getStringExtra("location_country");
			if (TextUtils.isEmpty(location_country)) {
				location_country = "country not found";

			}

			// Latitude and longitude are cut to the first 8 characters of their decimal text, sign
			// and point included. Example: 37.774929 is '37.774929', 9 characters, and becomes
			// 37.77492, while -122.419416 becomes -122.419. Text of 8 characters or fewer is kept,
			// and a missing extra gives 0.0.
			location_lat = data.getDoubleExtra("location_lat", 0);
			if (String.valueOf(location_lat).length() > 8) {
				location_lat = Double.parseDouble(String.valueOf(location_lat).substring(0, 8));
			}
			location_lng = data.getDoubleExtra("location_lng", 0);
			if (String.valueOf(location_lng).length() > 8) {
				location_lng = Double.parseDouble(String.valueOf(location_lng).substring(0, 8));
			}

			// Marks the location as chosen. This lets creation proceed and makes updates send the
			// location parts.
			isSelectLocation = true;

		} else if (requestCode == 10006 && resultCode == RESULT_OK) {
			try {
				String action = data.getAction();
				File newUrl = new File(action.replace("file://", ""));
				createPhoto(newUrl.getPath());
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		/**
		 * Clear resource
		 * 
		 */

		if (mListPhoto != null) {
			// Empties and drops the photo list once the base class has torn down.
			mListPhoto.clear();
		}

		mListPhoto = null;
	}

	@Override
	protected int getLeftToolbarImage() {
		return R.mipmap.ic_close_search;
	}

	@Override
	protected int getRightToolbarImage() {
		return R.mipmap.ic_tick_white;
	}

	@Override
	protected void onRightToolbarClick() {
		// In edit mode the tick sends an update; otherwise it creates a new product.
		if (isEditProduct) {
			updateProduct();
		} else
			createProduct();
	}

	@Override
	protected int getBackgroundToolbar() {
		return getResources().getColor(R.color.main_green);
	}

	@Override
	protected String getTitleToolbar() {
		return getResources().getString(R.string.sell_item);
	}

	private void showChooseCategoriesList() {
		// Shows the loaded category names with the last chosen row preselected; -1 preselects
		// none. A non-negative choice stores that row's id and index, which line up with
		// mListCategory because the names array is built in the same order.
		final String[] categoryArray = getListCategoriesString();
		UiUtil.showSingleChoiceDialog(this, getString(R.string.choose_your_category), categoryArray, mLastIndexCategory,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						if (which >= 0) {
							mLastIdCategory = mListCategory.get(which).id;
							mBtnChooseCategory.setText(categoryArray[which]);
							mLastIndexCategory = which;
						}
						dialog.dismiss();
					}
				});
	}

	private String[] getListCategoriesString() {
		// Returns names in list order. With no categories loaded it returns a one-element array
		// whose entry is null.
		String[] listStrCategories;
		if (mListCategory == null || mListCategory.size() == 0) {
			listStrCategories = new String[1];
		} else {
			listStrCategories = new String[mListCategory.size()];
			for (int i = 0; i < mListCategory.size(); i++) {
				listStrCategories[i] = mListCategory.get(i).name;
			}
		}

		return listStrCategories;
	}

	@Override
	public void onItemClick(View v, final int position) {
		// A tap on the last position is the placeholder and opens a camera1 chooser. Row 0 picks
		// from the gallery (request 12032). Row 1 captures with the camera (request 10001) and
		// keeps the returned path in urlTempPhoto. A tap on any other position asks to delete that
		// photo.
		if (position == mListPhoto.size() - 1) {
			String[] arr = getResources().getStringArray(R.array.camera1);
			UiUtil.showSingleChoiceDialog(this, "", arr, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						// gallery
						PhotoUtils.choosePhoto(SellItemActivity.this, 12032);
					} else if (which == 1) {
						urlTempPhoto = PhotoUtils.capturePhoto(SellItemActivity.this, 10001);
					}
					dialog.dismiss();
				}
			});
		} else {
			showDialogDeleteImage(mListPhoto.get(position), position);
		}
	}

	public void showDialogDeleteImage(final Photo photo, final int position) {
		if (photo != null) {
			DialogUtil.showDialogConfirmMessage(this, "Do you want to delete this image is selected?", "Yes, I'm sure", "No",
					new IDialogDeleteImage() {

						@Override
						public void onOk() {

							// A photo with id 0 exists only on the device and is dropped from the
							// list by position. A photo with a server id is deleted remotely first
							// and removed only on success.
							if (photo.getId() == 0) {
								mListPhoto.remove(position);
								mListImageAdapter.notifyDataSetChanged();
							} else
								deletePhotoImage(photo);
						}

						@Override
						public void onCancel() {

						}
					});
		}

	}

	public void showDialogCancelCreateProduct() {
		// Confirms leaving the screen. On yes it goes back and plays the slide-down exit
		// animation.
		DialogUtil.showDialogConfirmMessage(this, "Do you want to cancel create product?", "Yes, I'm sure", "No",
				new IDialogDeleteImage() {

					@Override
					public void onOk() {
						onBackPressed();
						overridePendingTransition(R.anim.no_change, R.anim.trans_bottom_out);
					}

					@Override
					public void onCancel() {

					}
				});
	}

	public void deletePhotoImage(final Photo photo) {
		// Deletes a stored photo by its server id. Removal uses the Photo object rather than an
		// index, so it hits the same entry even if positions shifted during the request. On
		// failure the photo stays and only the waiting dialog is dismissed.
		if (ConnectionUtil.hasInternetConnection(this)) {
			showMessageWaiting(false);
			WebServicesManager.delete(true, this,
					String.format("productphotos/%s/", photo.getId()), new JsonHttpResponseHandler() {
						@Override
						public void onFinish() {
							super.onFinish();
							dismissWaiting();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							mListPhoto.remove(photo);
							mListImageAdapter.notifyDataSetChanged();

						}

						@Override
						public void onFailure(int statuCode, Header[] headers, Throwable throwable, JSONObject errorRespone) {
							super.onFailure(statuCode, headers, throwable, errorRespone);

						}
					}, SharedPrefUtil.loadString(this, "PREF_TOKEN", ""));
		} else {
			UiUtil.showToast(this, getString(R.string.msg_err_no_internet));
		}
	}

	@Override
	protected void onLeftToolbarClick() {
		// The close button goes through the cancel confirmation rather than closing at once.
		showDialogCancelCreateProduct();

	}
	/**
	 * Sends the edited fields as a multipart PATCH to the product's URL. It mirrors the create
	 * task and copies the form text on the UI thread first, but its client uses default parameters
	 * instead of the 30-second timeouts.
	 */
	public class UpdateProductAsynTask extends AsyncTask<String, String, String> {
		private String mProductDescription;
		private String mProductTitle;
		private String mPriceItem;
		private String mLeverage;
		private String mStatusItem;

		@Override
		protected void onPreExecute() {
			hideKeyboard();
			showMessageWaiting(false);
			mProductDescription = mEdtProductDescription.getText().toString();
			mProductTitle = mEdtProductTitle.getText().toString();
			mPriceItem = mEdtPriceItem.getText().toString();
			mLeverage = mEdtLeverage.getText().toString();
			mStatusItem = mTbStatusItem.isChecked() ? "0" : "1";
		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			// The id in the URL comes from the product passed in at start, which exists only in
			// edit mode.
			HttpPatch httpPatch = new HttpPatch(
					EnviromentConfig.getBaseURL() + String.format("products/%s/", mProductDetail.getId()));

			httpPatch.addHeader("Authorization", "Token " + SharedPrefUtil.loadString(SellItemActivity.this, "PREF_TOKEN", ""));

			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			String serverResponseBody = null;
			try {
				multipartEntity.addPart("category",
						new StringBody(String.valueOf(mLastIdCategory)));
				multipartEntity.addPart("description", new StringBody(mProductDescription));
				multipartEntity.addPart("title", new StringBody(mProductTitle));
				multipartEntity.addPart("price", new StringBody(mPriceItem));
				multipartEntity.addPart("is_new", new StringBody(mStatusItem));

				/**
				 * Add location only when a new one was chosen
				 *
				 */
				if (isSelectLocation) {
					multipartEntity.addPart("location_id", new StringBody(location_id));
					multipartEntity.addPart("location_name", new StringBody(location_name));
					multipartEntity.addPart("location_address", new StringBody(location_address));
					multipartEntity.addPart("location_city", new StringBody(location_city));
					multipartEntity.addPart("location_state", new StringBody(location_state));
					multipartEntity.addPart("location_country", new StringBody(location_country));
					multipartEntity.addPart("location_lat", new StringBody(String.valueOf(location_lat)));
					multipartEntity.addPart("location_lng", new StringBody(String.valueOf(location_lng)));

				}
				/**
				 * Add new photos; the last list entry is the "add" placeholder
				 *
				 */

				if ((mListPhoto.size() - 1) > 0) {
					for (int i = 0; i < mListPhoto.size() - 1; i++) {
						Photo photo = mListPhoto.get(i);
						try {
							// Stored photos are not marked new, so only images added on this
							// screen are uploaded. A photo that fails is logged and left out.
							if (photo.isNew()) {
								File file = FileUtils.getFileRezie(new File(Uri.parse(photo.getImage()).getPath()));

								multipartEntity.addPart("photos", new FileBody(file));
							}
						} catch (Exception e) {
							Log.d("SellItemActivit", "Error", e);
						}
					}
				}
				httpPatch.setEntity(multipartEntity);
				HttpResponse response = httpClient.execute(httpPatch, localContext);
				// Only a status below 300 keeps the body; otherwise the result stays null and
				// onPostExecute reports failure.
				if (response.getStatusLine().getStatusCode() < 300) {
					serverResponseBody = EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return serverResponseBody;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissWaiting();
			// Any non-empty body of a success status counts as a successful edit.
			if (!TextUtils.isEmpty(result)) {
				UiUtil.showToast(SellItemActivity.this, "Edit product successfully");
				Result editedProduct = mGson.fromJson(result, Result.class);
				finish();
			} else {
				UiUtil.showToast(SellItemActivity.this, "Edit product unsuccessfully");
			}
		}
	}

}
