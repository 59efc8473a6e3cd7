/*
 * Shows and edits a shop's certificate record: one business licence picture, a licence
 * registration number and up to three certificate pictures. On creation it requests the shop's
 * current record, keeps the fields, and posts a handler message that fills the form on the main
 * thread. Adding a photo opens a camera or gallery chooser, scales the result on a worker thread,
 * records its local URI and shows it in the first free slot, then uploads it, fetching a fresh
 * upload token first when the cached one is missing or expired. Each upload's returned key goes
 * into that slot's key field, and saving submits the licence key, the certificate keys and the
 * number after a confirm dialog. Each slot is described by a server key (from the record or an
 * upload) and a local URI (from a photo added here); deleting a certificate moves later slots
 * forward.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.common.ConstantsUrl;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.GetUptokenRequest;
import com.torrotor.mobile.shop.scj.http.request.core.GetCertFileRequest;
import com.torrotor.mobile.shop.scj.http.request.core.UpdateCertFileRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.DiskLruCache;
import com.torrotor.mobile.shop.scj.utils.ImageFetcher;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;
import com.torrotor.mobile.shop.scj.view.HackyViewPager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class QualityInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes for mHandler: GET_SHOP_CERT_SUCCESS fills the form from the fetched record,
	 * and SET_IMAGE shows a freshly prepared photo in its slot.
	 */
	private static final int GET_SHOP_CERT_SUCCESS = 400;

	private static final int SET_IMAGE = 500;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
	 * camera capture from a gallery pick.
	 */
	private static final int CAMERA_CODE = 60;
	private static final int GALLERY_CODE = 70;

	private static final String TAG = "QualityInfoActivity";

	/**
	 * Server keys of the pictures in each slot, one licence slot and three certificate slots; an
	 * empty string means the slot has no key. They are filled from the fetched record or an upload
	 * response, and updateCertTask submits them.
	 */
	private String mLicencePhotoOneKey = "";
	private String mQualityPhotoKey1 = "";
	private String mQualityPhotoKey2 = "";
	private String mQualityPhotoKey3 = "";

	/**
	 * Token sent with every upload, taken from the application cache in getUploadToken or from a
	 * token response.
	 */
	private String mUploadToken = "";
	/**
	 * Path of the file that receives the camera shot or the scaled gallery copy;
	 * onSaveInstanceState keeps it so a result that arrives after recreation still finds its file.
	 */
	private String mtempFilePath;

	private ImageView mBackIv;
	private Button mStartBtn;

	private RelativeLayout mLicencePhotoOneRl;
	private RelativeLayout mLicencePhotoAddRl;
	private ImageView mLicencePhotoOneIv;
	private ImageView mLicencePhotoOneDelIv;
	private ImageView mLicencePhotoAddIv;

	private RelativeLayout mQualityPhotoOneRl;
	private RelativeLayout mQualityPhotoTwoRl;
	private RelativeLayout mQualityPhotoThreeRl;
	private RelativeLayout mQualityPhotoAddRl;
	private ImageView mQualityPhotoOneIv;
	private ImageView mQualityPhotoTwoIv;
	private ImageView mQualityPhotoThreeIv;
	private ImageView mQualityPhotoAddIv;

	/**
	 * Local file URIs of photos added on this screen, one per slot; when one is non-null, the big
	 * viewer and the slot shifts read that file instead of loading the picture by key.
	 */
	private Uri mLicencePhotoUri1;

	private Uri mQualityPhotoUri1;
	private Uri mQualityPhotoUri2;
	private Uri mQualityPhotoUri3;

	/**
	 * mBigPhotoRl is the full-screen overlay; it shows either mBigImageView for the licence or
	 * mBigPhotoVp for the certificates, and onClick makes only one of the two visible.
	 */
	private PhotoView mBigImageView;

	private RelativeLayout mBigPhotoRl;

	private ImageView mQualityPhotoOneDelIv;
	private ImageView mQualityPhotoTwoDelIv;
	private ImageView mQualityPhotoThreeDelIv;

	/**
	 * Thumbnail fetcher for the small slots; mImageFetcherBig below loads full pictures for the
	 * overlay.
	 */
	private ImageFetcher mImageFetcher;

	private ImageFetcher mImageFetcherBig;

	/**
	 * Destination URI for the next camera or gallery result; both chooser branches set it before
	 * leaving the screen.
	 */
	private Uri mPhotoUriTemp;

	private AddPhotoClickListener mAddPhotoListener;
	private String[] mPhotoWay;

	/**
	 * True when the pending photo goes to the licence slot, false for a certificate slot;
	 * AddPhotoClickListener sets it and the result path reads it.
	 */
	private boolean isLicencePhoto = false;

	private EditText mLicenceEdt;

	private HackyViewPager mBigPhotoVp;

	/**
	 * Fields of the fetched certificate record, held here until mHandler applies them on the main
	 * thread.
	 */
	private String tmpSpId;

	private String tmpBisLicPic;

	private String tmpCertPic;
	private String bisLicNO;
	
	private int tmpIsEdit;

	/**
	 * Created on the activity's main thread, so worker threads and network callbacks send empty
	 * messages here to change views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Sent by the worker thread in onActivityResult once the image is scaled and its URI
			// recorded.
			if (msg.what == SET_IMAGE) {
				if (!TextUtils.isEmpty(mtempFilePath)) {
					setAvailablePhotoView(mtempFilePath);
				}
			}else if(msg.what == GET_SHOP_CERT_SUCCESS){
				// An empty number from the server leaves the field's text unchanged.
				if(!TextUtils.isEmpty(bisLicNO)){
					mLicenceEdt.setText(bisLicNO);
				}
				
				// An isEdit of 1 reveals the act_shop_cert_info_ll block; any other value leaves
				// its visibility as the layout sets it.
				if(tmpIsEdit==1){
					findViewById(R.id.act_shop_cert_info_ll).setVisibility(View.VISIBLE);
				}
				
				// The licence key is overwritten even with an empty value, so a shop with no
				// stored licence picture ends up with an empty key and checkInput will ask for
				// one.
				mLicencePhotoOneKey = tmpBisLicPic;
				
				// The thumbnail is cached under the key plus "_sm"; the overlay later uses the
				// "_sm.png" file in the temp cache directory as its placeholder.
				mImageFetcher.loadImage(application.getShopUser().getPicHost()+mLicencePhotoOneKey+"?imageView2/1/w/120/h/120", mLicencePhotoOneKey+"_sm", mLicencePhotoOneIv);
				
				// certPic holds keys separated by commas; for example "k1,k2" gives a count of 2
				// and fills slots one and two, while an empty value counts as zero. Only counts 1,
				// 2 and 3 fill slots, and the add slot is hidden only when all three are present.
				int certPhoCount = 0;
				String[] certPics = tmpCertPic.split(",");
				if(!TextUtils.isEmpty(tmpCertPic)){
					certPhoCount = certPics.length;
				}				
				
				if(certPhoCount == 1){
					mQualityPhotoKey1 = certPics[0];
					mImageFetcher.loadImage(application.getShopUser().getPicHost()+mQualityPhotoKey1+"?imageView2/1/w/120/h/120", mQualityPhotoKey1+"_sm", mQualityPhotoOneIv);
					mQualityPhotoOneRl.setVisibility(View.VISIBLE);
					mQualityPhotoOneIv.setVisibility(View.VISIBLE);
				}else if(certPhoCount == 2){
					mQualityPhotoKey2 = certPics[1];
					mQualityPhotoKey1 = certPics[0];					
					mImageFetcher.loadImage(application.getShopUser().getPicHost()+mQualityPhotoKey1+"?imageView2/1/w/120/h/120", mQualityPhotoKey1+"_sm", mQualityPhotoOneIv);
					mQualityPhotoOneRl.setVisibility(View.VISIBLE);
					mQualityPhotoOneIv.setVisibility(View.VISIBLE);
					mImageFetcher.loadImage(application.getShopUser().getPicHost()+mQualityPhotoKey2+"?imageView2/1/w/120/h/120", mQualityPhotoKey2+"_sm", mQualityPhotoTwoIv);
					mQualityPhotoTwoRl.setVisibility(View.VISIBLE);
					mQualityPhotoTwoIv.setVisibility(View.VISIBLE);
				}else if(certPhoCount == 3){
					mQualityPhotoKey3 = certPics[2];
					mQualityPhotoKey2 = certPics[1];
					mQualityPhotoKey1 = certPics[0];					
					mImageFetcher.loadImage(application.getShopUser().getPicHost()+mQualityPhotoKey1+"?imageView2/1/w/120/h/120", mQualityPhotoKey1+"_sm", mQualityPhotoOneIv);
					mQualityPhotoOneRl.setVisibility(View.VISIBLE);
					mQualityPhotoOneIv.setVisibility(View.VISIBLE);
					mImageFetcher.loadImage(application.getShopUser().getPicHost()+mQualityPhotoKey2+"?imageView2/1/w/120/h/120", mQualityPhotoKey2+"_sm", mQualityPhotoTwoIv);
					mQualityPhotoTwoRl.setVisibility(View.VISIBLE);
					mQualityPhotoTwoIv.setVisibility(View.VISIBLE);
					mImageFetcher.loadImage(application.getShopUser().getPicHost()+mQualityPhotoKey3+"?imageView2/1/w/120/h/120", mQualityPhotoKey3+"_sm", mQualityPhotoThreeIv);
					mQualityPhotoThreeRl.setVisibility(View.VISIBLE);
					mQualityPhotoThreeIv.setVisibility(View.VISIBLE);
					mQualityPhotoAddRl.setVisibility(View.GONE);
				}
				
				// A shop without a licence picture keeps the add slot for one.
				if (!TextUtils.isEmpty(mLicencePhotoOneKey)) {
					mLicencePhotoOneRl.setVisibility(View.VISIBLE);
					mLicencePhotoOneIv.setVisibility(View.VISIBLE);
					mLicencePhotoAddRl.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// excuteTask runs last so every view that the response path writes to is already bound.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quality_info);
		// A photo being taken while this screen was recreated still comes back to its slot.
		if (savedInstanceState != null && savedInstanceState.getString("tempFilePath") != null) {
			mtempFilePath = savedInstanceState.getString("tempFilePath");
			mPhotoUriTemp = Uri.fromFile(new File(mtempFilePath));
			isLicencePhoto = savedInstanceState.getBoolean("isLicencePhoto");
		}

		init();

		getExtraData();

		findViews();

		addListeners();

		initViews();
		
		excuteTask();
	}

	private void init() {
		// Pixel sizes are dp values times appDensity; at a density of 2.0 the big fetcher targets
		// 720 by 1280 and the thumbnail fetcher 160 by 160.
		mImageFetcherBig = new ImageFetcher(context,
				(int) (360 * SCJShopApplication.appDensity),
				(int) (640 * SCJShopApplication.appDensity));

		mImageFetcher = new ImageFetcher(context,
				(int) (80 * SCJShopApplication.appDensity),
				(int) (80 * SCJShopApplication.appDensity));

		mAddPhotoListener = new AddPhotoClickListener();
		// Labels for the chooser dialog; item 0 starts the camera and any other item opens the
		// gallery.
		mPhotoWay = getResources().getStringArray(R.array.image);
	}

	private void getExtraData() {

	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_quality_info_back_iv);
		mStartBtn = (Button) findViewById(R.id.act_quality_info_save_btn);

		mLicencePhotoOneRl = (RelativeLayout) findViewById(R.id.act_quality_info_licence_photo_one_rl);
		mLicencePhotoAddRl = (RelativeLayout) findViewById(R.id.act_quality_info_licence_photo_add_rl);

		mLicencePhotoOneIv = (ImageView) findViewById(R.id.act_quality_info_licence_photo_one_iv);
		mLicencePhotoOneDelIv = (ImageView) findViewById(R.id.act_quality_info_licence_photo_one_delete_iv);
		mLicencePhotoAddIv = (ImageView) findViewById(R.id.act_quality_info_licence_photo_add_iv);

		mQualityPhotoOneRl = (RelativeLayout) findViewById(R.id.act_quality_info_quality_photo_one_rl);
		mQualityPhotoTwoRl = (RelativeLayout) findViewById(R.id.act_quality_info_quality_photo_two_rl);
		mQualityPhotoThreeRl = (RelativeLayout) findViewById(R.id.act_quality_info_quality_photo_three_rl);
		mQualityPhotoAddRl = (RelativeLayout) findViewById(R.id.act_quality_info_quality_photo_add_rl);

		mQualityPhotoOneIv = (ImageView) findViewById(R.id.act_quality_info_quality_photo_one_iv);
		mQualityPhotoTwoIv = (ImageView) findViewById(R.id.act_quality_info_quality_photo_two_iv);
		mQualityPhotoThreeIv = (ImageView) findViewById(R.id.act_quality_info_quality_photo_three_iv);
		mQualityPhotoAddIv = (ImageView) findViewById(R.id.act_quality_info_quality_photo_add_iv);

		mQualityPhotoOneDelIv = (ImageView) findViewById(R.id.act_quality_info_quality_photo_one_delete_iv);
		mQualityPhotoTwoDelIv = (ImageView) findViewById(R.id.act_quality_info_quality_photo_two_delete_iv);
		mQualityPhotoThreeDelIv = (ImageView) findViewById(R.id.act_quality_info_quality_photo_three_delete_iv);

		mBigImageView = (PhotoView) findViewById(R.id.act_quality_info_big_photo_iv);
		mBigPhotoRl = (RelativeLayout) findViewById(R.id.act_quality_info_big_photo_rl);

		mLicenceEdt = (EditText) findViewById(R.id.act_quality_info_licence_edt);

		mBigPhotoVp = (HackyViewPager) findViewById(R.id.act_quality_info_big_photo_vp);
	}

	/**
	 * Both add icons share one listener that tells licence from certificate by view id; thumbnails
	 * and delete icons go to onClick. Tapping the overlay or the single big image hides the
	 * overlay.
	 */
	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mStartBtn.setOnClickListener(this);
		mLicencePhotoAddIv.setOnClickListener(mAddPhotoListener);
		mQualityPhotoAddIv.setOnClickListener(mAddPhotoListener);
		mQualityPhotoOneDelIv.setOnClickListener(this);
		mQualityPhotoTwoDelIv.setOnClickListener(this);
		mQualityPhotoThreeDelIv.setOnClickListener(this);
		mLicencePhotoOneIv.setOnClickListener(this);
		mQualityPhotoOneIv.setOnClickListener(this);
		mQualityPhotoTwoIv.setOnClickListener(this);
		mQualityPhotoThreeIv.setOnClickListener(this);
		mLicencePhotoOneDelIv.setOnClickListener(this);

		mBigPhotoRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mBigPhotoRl.setVisibility(View.GONE);
			}
		});

		mBigImageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				mBigPhotoRl.setVisibility(View.GONE);
			}
		});

	}

	private void initViews() {
		// Moves focus from the registration number field to the save button.
		mLicenceEdt.clearFocus();
		mStartBtn.requestFocus();
	}
	
	/**
	 * Fetches the record for the current shop's spId; GetShopCertResponseHandler shows progress
	 * and posts GET_SHOP_CERT_SUCCESS.
	 */
	private void excuteTask(){
		GetCertFileRequest request = new GetCertFileRequest(new GetShopCertResponseHandler(), application.getShopUser().getSpId());
		request.sendResquest();
	}

	/**
	 * Thumbnails open the overlay, the licence in a single PhotoView and the certificates in the
	 * pager at page 0, 1 or 2; delete icons pass a 1-based slot number to deleteLicencePhoto or
	 * deletePhoto.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_quality_info_back_iv:
			finish();
			break;

		case R.id.act_quality_info_licence_photo_one_iv:
			// A photo added on this screen is shown from its local file; otherwise the full
			// picture is loaded by key, with the cached thumbnail file as the placeholder.
			if (mLicencePhotoUri1 != null) {
				mBigImageView.setImageURI(mLicencePhotoUri1);
			} else {
				mImageFetcherBig.setLoadingImage(DiskLruCache
						.getDiskCacheDir(application, "temp")
						+ "/"
						+ mLicencePhotoOneKey
						+ "_sm.png");
				mImageFetcherBig.loadImage(application.getShopUser().getPicHost()
						+ mLicencePhotoOneKey, mLicencePhotoOneKey,
						mBigImageView);
			}
			mBigPhotoVp.setVisibility(View.GONE);
			mBigImageView.setVisibility(View.VISIBLE);
			mBigPhotoRl.setVisibility(View.VISIBLE);
			break;

		case R.id.act_quality_info_licence_photo_one_delete_iv:
			deleteLicencePhoto(1);
			break;

		case R.id.act_quality_info_licence_photo_two_delete_iv:
			deleteLicencePhoto(2);
			break;

		case R.id.act_quality_info_licence_photo_three_delete_iv:
			deleteLicencePhoto(3);
			break;

		case R.id.act_quality_info_quality_photo_one_iv: {
			// A new adapter per tap makes getCount reflect the current slots; with two filled
			// slots the pager has pages 0 and 1, and tapping slot two opens page 1.
			BigPhotoPagerAdapter vpAdapter = new BigPhotoPagerAdapter();
			mBigPhotoVp.setAdapter(vpAdapter);
			mBigPhotoVp.setCurrentItem(0);
			mBigImageView.setVisibility(View.GONE);
			mBigPhotoVp.setVisibility(View.VISIBLE);
			mBigPhotoRl.setVisibility(View.VISIBLE);
		}
			break;

		case R.id.act_quality_info_quality_photo_one_delete_iv:
			deletePhoto(1);
			break;

		case R.id.act_quality_info_quality_photo_two_iv: {
			BigPhotoPagerAdapter vp2Adapter = new BigPhotoPagerAdapter();
			mBigPhotoVp.setAdapter(vp2Adapter);
			mBigPhotoVp.setCurrentItem(1);
			mBigImageView.setVisibility(View.GONE);
			mBigPhotoVp.setVisibility(View.VISIBLE);
			mBigPhotoRl.setVisibility(View.VISIBLE);
		}
			break;

		case R.id.act_quality_info_quality_photo_two_delete_iv:
			deletePhoto(2);
			break;

		case R.id.act_quality_info_quality_photo_three_iv: {
			BigPhotoPagerAdapter vp3Adapter = new BigPhotoPagerAdapter();
			mBigPhotoVp.setAdapter(vp3Adapter);
			mBigPhotoVp.setCurrentItem(2);
			mBigImageView.setVisibility(View.GONE);
			mBigPhotoVp.setVisibility(View.VISIBLE);
			mBigPhotoRl.setVisibility(View.VISIBLE);
		}
			break;

		case R.id.act_quality_info_quality_photo_three_delete_iv:
			deletePhoto(3);
			break;
		case R.id.act_quality_info_save_btn:
			// Saving happens only after checkInput passes and the user picks the positive button;
			// the negative listener has an empty body.
			if (checkInput()) {
				showConfirm(context, R.string.tips,
						R.string.modify_quality_info_dialog_tips,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								updateCertTask();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
			}
			break;

		default:
			break;
		}
	}
	
	private void updateCertTask(){
		// Sends the spId, the licence key, the three certificate keys joined with "," by
		// DataUtils.concatString, and the registration number with surrounding spaces trimmed.
		UpdateCertFileRequest request = new UpdateCertFileRequest(new UpdateShopCertResponseHandler(), 
				application.getShopUser().getSpId(), mLicencePhotoOneKey,
				DataUtils.concatString(",", mQualityPhotoKey1, mQualityPhotoKey2, mQualityPhotoKey3), 
				mLicenceEdt.getText().toString().trim());
		request.sendResquest();
	}

	private boolean checkInput() {
		// A licence key is needed, not only a local photo, so a licence whose upload has not
		// returned a key fails here; certificate pictures are optional. The first failing check
		// shows its toast and returns false.
		boolean result = false;
		if (TextUtils.isEmpty(mLicencePhotoOneKey)) {
			showToast("请至少上传一张营业执照照片");
		} else if (TextUtils.isEmpty(mLicenceEdt.getText().toString())) {
			showToast("请输入营业执照注册号");
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back while the overlay is visible only hides it and consumes the event; otherwise normal
		// back handling applies.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& mBigPhotoRl.getVisibility() == View.VISIBLE) {
			mBigPhotoRl.setVisibility(View.GONE);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the destination path and target flag; onCreate restores both and rebuilds
		// mPhotoUriTemp from the path.
		outState.putString("tempFilePath", mtempFilePath);
		outState.putBoolean("isLicencePhoto", isLicencePhoto);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled capture or pick changes nothing. Scaling runs
		// on a new thread, and the view work is sent to mHandler.
		if (resultCode == RESULT_OK) {
			if (requestCode == CAMERA_CODE) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// Passes no output path for the captured file, while the gallery
							// branch names the temp file as output; both pass 960 and 960.
							DataUtils.scaleImage(mPhotoUriTemp.getPath(), null,
									960, 960);
							// If scaling throws, the URI is not recorded and no SET_IMAGE message
							// is sent, so no slot changes.
							setAvailableUri(mPhotoUriTemp);
							mHandler.sendEmptyMessage(SET_IMAGE);
						} catch (Exception e) {
						}
					}
				}).start();
			} else if (requestCode == GALLERY_CODE) {
				// The gallery returns a content URI; getAbsoluteImagePath turns it into a file
				// path on the worker thread.
				final Uri photoUri = data.getData();
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// Copy the picked image into the temp file, scaled down
							DataUtils.scaleImage(
									getAbsoluteImagePath(photoUri),
									mPhotoUriTemp.getPath(), 960, 960);
							setAvailableUri(mPhotoUriTemp);
							mHandler.sendEmptyMessage(SET_IMAGE);
						} catch (Exception e) {
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Records which kind of slot the tapped add icon belongs to, then shows the chooser. Both
	 * choices build a new path from DataUtils.getExternalDirectory plus DataUtils.getPhotoName and
	 * set mtempFilePath and mPhotoUriTemp before leaving, so onActivityResult and
	 * onSaveInstanceState already know the destination.
	 */
	private class AddPhotoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.act_quality_info_licence_photo_add_iv) {
				isLicencePhoto = true;
			} else {
				isLicencePhoto = false;
			}

			new AlertDialog.Builder(context)
					.setItems(mPhotoWay, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								String fileNameString = DataUtils.getPhotoName();
								mtempFilePath = DataUtils
										.getExternalDirectory(context)
										+ fileNameString;
								File file = new File(mtempFilePath);
								mPhotoUriTemp = Uri.fromFile(file);

								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// EXTRA_OUTPUT makes the camera app write the full image to the
								// temp file instead of returning it in the result intent.
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										mPhotoUriTemp);
								startActivityForResult(intent, CAMERA_CODE);
							} else {
								String fileNameString = DataUtils.getPhotoName();
								mtempFilePath = DataUtils
										.getExternalDirectory(context)
										+ fileNameString;
								mPhotoUriTemp = Uri.parse("file://"
										+ mtempFilePath);

								Intent intent = new Intent(
										Intent.ACTION_PICK);
								// The picked image's URI comes back in the result intent;
								// mPhotoUriTemp only names where the scaled copy is written.
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								startActivityForResult(intent, GALLERY_CODE);
							}
						}
					})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	/**
	 * Pages 0, 1 and 2 map to certificate slots one to three. The count is the highest slot that
	 * has a key or a local URI; for example key1 and mQualityPhotoUri2 set with slot three empty
	 * gives 2.
	 */
	private class BigPhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			if (!TextUtils.isEmpty(mQualityPhotoKey3)
					|| mQualityPhotoUri3 != null) {
				return 3;
			} else if (!TextUtils.isEmpty(mQualityPhotoKey2)
					|| mQualityPhotoUri2 != null) {
				return 2;
			} else if (!TextUtils.isEmpty(mQualityPhotoKey1)
					|| mQualityPhotoUri1 != null) {
				return 1;
			}
			return 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the PhotoView itself, so identity is enough.
			return view == object;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			if (position == 0) {
				if (mQualityPhotoUri1 != null) {
					photoView.setImageURI(mQualityPhotoUri1);
				} else {
					mImageFetcherBig
							.setLoadingImage(DiskLruCache.getDiskCacheDir(
									application, "temp")
									+ "/"
									+ mQualityPhotoKey1 + "_sm.png");
					mImageFetcherBig.loadImage(application.getShopUser()
							.getPicHost() + mQualityPhotoKey1,
							mQualityPhotoKey1, photoView);
				}
				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			} else if (position == 1) {
				if (mQualityPhotoUri2 != null) {
					photoView.setImageURI(mQualityPhotoUri2);
				} else {
					mImageFetcherBig
							.setLoadingImage(DiskLruCache.getDiskCacheDir(
									application, "temp")
									+ "/"
									+ mQualityPhotoKey2 + "_sm.png");
					mImageFetcherBig.loadImage(application.getShopUser()
							.getPicHost() + mQualityPhotoKey2,
							mQualityPhotoKey2, photoView);
				}
				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			} else if (position == 2) {
				if (mQualityPhotoUri3 != null) {
					photoView.setImageURI(mQualityPhotoUri3);
				} else {
					mImageFetcherBig
							.setLoadingImage(DiskLruCache.getDiskCacheDir(
									application, "temp")
									+ "/"
									+ mQualityPhotoKey3 + "_sm.png");
					mImageFetcherBig.loadImage(application.getShopUser()
							.getPicHost() + mQualityPhotoKey3,
							mQualityPhotoKey3, photoView);
				}
				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			}
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

				@Override
				public void onViewTap(View view, float x, float y) {
					mBigPhotoRl.setVisibility(View.GONE);
				}
			});
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the PhotoView that instantiateItem added for this page.
			container.removeView((View) object);
		}
	}

	/**
	 * Only index 1 acts: it clears the thumbnail, local URI and key and shows the add slot again;
	 * other values do nothing.
	 */
	private void deleteLicencePhoto(int index) {
		if (index == 1) {
			mLicencePhotoOneRl.setVisibility(View.GONE);
			mLicencePhotoOneIv.setImageBitmap(null);
			mLicencePhotoUri1 = null;
			mLicencePhotoOneKey = "";
			mLicencePhotoAddRl.setVisibility(View.VISIBLE);
		}
	}

	// Removes a quality photo and shifts the following ones forward
	private void deletePhoto(int index) {
		// Which case runs depends on whether key2 and key3 are empty, so a slot that has only a
		// local URI and no key yet counts as empty here.
		if (index == 1) {
			if (TextUtils.isEmpty(mQualityPhotoKey2)) {
				mQualityPhotoOneRl.setVisibility(View.GONE);
				mQualityPhotoOneIv.setImageBitmap(null);
				mQualityPhotoUri1 = null;
				mQualityPhotoKey1 = "";
			} else {
				// Key2 set and key3 empty: slot two's picture moves into slot one, from its local
				// file when there is one, otherwise by key, and slot two hides; keys "a","b",""
				// become "b","","".
				if (TextUtils.isEmpty(mQualityPhotoKey3)) {
					if (mQualityPhotoUri2 != null) {
						try {
							mQualityPhotoOneIv
									.setImageBitmap(DataUtils
											.centerSquareScaleBitmap(
													MediaStore.Images.Media
															.getBitmap(
																	getContentResolver(),
																	mQualityPhotoUri2),
													120));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						mImageFetcher.loadImage(application.getShopUser()
								.getPicHost() + mQualityPhotoKey2,
								mQualityPhotoKey2, mQualityPhotoOneIv);
					}
					mQualityPhotoTwoRl.setVisibility(View.GONE);
					mQualityPhotoTwoIv.setImageBitmap(null);
					mQualityPhotoUri1 = mQualityPhotoUri2;
					mQualityPhotoKey1 = mQualityPhotoKey2;
					mQualityPhotoUri2 = null;
					mQualityPhotoKey2 = "";
				} else {
					// All three set: slots two and three move into one and two; local files are
					// read only when both URIs exist, otherwise both load by key. Keys "a","b","c"
					// become "b","c","", and the add slot is enabled and shown again.
					if (mQualityPhotoUri3 != null && mQualityPhotoUri2 != null) {
						try {
							mQualityPhotoOneIv
									.setImageBitmap(DataUtils
											.centerSquareScaleBitmap(
													MediaStore.Images.Media
															.getBitmap(
																	getContentResolver(),
																	mQualityPhotoUri2),
													120));
							mQualityPhotoTwoIv
									.setImageBitmap(DataUtils
											.centerSquareScaleBitmap(
													MediaStore.Images.Media
															.getBitmap(
																	getContentResolver(),
																	mQualityPhotoUri3),
													120));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						mImageFetcher.loadImage(application.getShopUser()
								.getPicHost() + mQualityPhotoKey2,
								mQualityPhotoKey2, mQualityPhotoOneIv);
						mImageFetcher.loadImage(application.getShopUser()
								.getPicHost() + mQualityPhotoKey3,
								mQualityPhotoKey3, mQualityPhotoTwoIv);
					}
					mQualityPhotoThreeRl.setVisibility(View.GONE);
					mQualityPhotoThreeIv.setImageBitmap(null);
					mQualityPhotoUri1 = mQualityPhotoUri2;
					mQualityPhotoKey1 = mQualityPhotoKey2;
					mQualityPhotoUri2 = null;
					mQualityPhotoKey2 = "";
					mQualityPhotoUri2 = mQualityPhotoUri3;
					mQualityPhotoKey2 = mQualityPhotoKey3;
					mQualityPhotoUri3 = null;
					mQualityPhotoKey3 = "";
					mQualityPhotoAddIv.setEnabled(true);
					mQualityPhotoAddRl.setVisibility(View.VISIBLE);
				}
			}
		} else if (index == 2) {
			// Removing slot two when slot three is empty just clears it; otherwise slot three
			// moves into slot two, slot three hides and the add slot returns.
			if (TextUtils.isEmpty(mQualityPhotoKey3)) {
				mQualityPhotoTwoRl.setVisibility(View.GONE);
				mQualityPhotoTwoIv.setImageBitmap(null);
				mQualityPhotoUri2 = null;
				mQualityPhotoKey2 = "";
			} else {
				if (mQualityPhotoUri3 != null) {
					try {
						mQualityPhotoTwoIv.setImageBitmap(DataUtils
								.centerSquareScaleBitmap(
										MediaStore.Images.Media.getBitmap(
												getContentResolver(),
												mQualityPhotoUri3), 120));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					mImageFetcher.loadImage(application.getShopUser()
							.getPicHost() + mQualityPhotoKey3,
							mQualityPhotoKey3, mQualityPhotoTwoIv);
				}
				mQualityPhotoThreeRl.setVisibility(View.GONE);
				mQualityPhotoThreeIv.setImageBitmap(null);
				mQualityPhotoUri2 = mQualityPhotoUri3;
				mQualityPhotoKey2 = mQualityPhotoKey3;
				mQualityPhotoUri3 = null;
				mQualityPhotoKey3 = "";
				mQualityPhotoAddIv.setEnabled(true);
				mQualityPhotoAddRl.setVisibility(View.VISIBLE);
			}
		} else if (index == 3) {
			// Slot three has no later slot, so it is cleared and the add slot is re-enabled and
			// shown.
			mQualityPhotoThreeRl.setVisibility(View.GONE);
			mQualityPhotoThreeIv.setImageBitmap(null);
			mQualityPhotoUri3 = null;
			mQualityPhotoKey3 = "";
			mQualityPhotoAddIv.setEnabled(true);
			mQualityPhotoAddRl.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The photo goes to the first hidden slot in the order one, two, three, so visibility decides
	 * placement here. It shows a 120 centre-square thumbnail of the scaled file and starts an
	 * upload tagged with that slot's PhotoItem. Filling slot three disables and hides the add
	 * slot; with every slot visible, nothing happens. The licence photo is placed only while its
	 * slot is hidden.
	 */
	private void setAvailablePhotoView(String filePath) {

		if (isLicencePhoto) {
			if (mLicencePhotoOneRl.getVisibility() == View.GONE) {
				mLicencePhotoOneIv.setImageBitmap(DataUtils
						.centerSquareScaleBitmap(filePath, 120));
				mLicencePhotoOneRl.setVisibility(View.VISIBLE);
				mLicencePhotoAddRl.setVisibility(View.GONE);
				getUploadToken(mtempFilePath, PhotoItem.PHOTOLIC);
			}
		} else {
			if (mQualityPhotoOneRl.getVisibility() == View.GONE) {
				mQualityPhotoOneIv.setImageBitmap(DataUtils
						.centerSquareScaleBitmap(filePath, 120));
				mQualityPhotoOneRl.setVisibility(View.VISIBLE);
				getUploadToken(mtempFilePath, PhotoItem.PHOTO_CERT1);
			} else if (mQualityPhotoTwoRl.getVisibility() == View.GONE) {
				mQualityPhotoTwoIv.setImageBitmap(DataUtils
						.centerSquareScaleBitmap(filePath, 120));
				mQualityPhotoTwoRl.setVisibility(View.VISIBLE);
				getUploadToken(mtempFilePath, PhotoItem.PHOTO_CERT2);
			} else if (mQualityPhotoThreeRl.getVisibility() == View.GONE) {
				mQualityPhotoThreeIv.setImageBitmap(DataUtils
						.centerSquareScaleBitmap(filePath, 120));
				mQualityPhotoThreeRl.setVisibility(View.VISIBLE);
				getUploadToken(mtempFilePath, PhotoItem.PHOTO_CERT3);
				mQualityPhotoAddIv.setEnabled(false);
				mQualityPhotoAddRl.setVisibility(View.GONE);
			}
		}
	}

	// Reuses the cached upload token while it is still valid, otherwise requests a new one
	private void getUploadToken(String filePath, PhotoItem target) {
		// An expiry of 0, an expiry earlier than the current epoch milliseconds, or an empty
		// cached token starts a token request whose handler uploads once the token arrives. An
		// expiry one minute ahead reuses the cached token and uploads at once.
		if (application.getTokenExpire() == 0
				|| application.getTokenExpire() < System.currentTimeMillis()
				|| TextUtils.isEmpty(application.getUploadToken())) {
			GetUptokenRequest request = new GetUptokenRequest(
					new GetUploadTokenResponseHandler(filePath, target));
			request.sendResquest();
		} else {
			mUploadToken = application.getUploadToken();
			try {
				uploadPhoto(filePath, target);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Carries the file path and slot of the pending upload so that it can start when the token
	 * arrives. onFinish is left empty so the progress stays up through the chained upload; the
	 * error paths close it themselves.
	 */
	private class GetUploadTokenResponseHandler extends
			MyJsonHttpResponseHandler {

		private String filePath;
		private PhotoItem target;

		public GetUploadTokenResponseHandler(String filePath, PhotoItem target) {
			this.filePath = filePath;
			this.target = target;
		}

		@Override
		public void onStart() {
			super.onStart();
			showProgress(getResources().getString(R.string.loading));
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			try {
				mUploadToken = response.getString("uptoken");
				// "expires" is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default timezone
				// and converted to epoch milliseconds. Token and expiry are written to preferences
				// under "upload_token" and "expire" before the upload starts.
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				long expire = formatter.parse(response.getString("expires"))
						.getTime();
				PrefUtils.writeString(application,
						"upload_token", mUploadToken);
				PrefUtils.writeLong(application,
						"expire", expire);
				uploadPhoto(filePath, target);
			} catch (JSONException e) {
				Log.e(TAG, "json string parse error(GetUploadToken)");
				dissProgress();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				dissProgress();
			} catch (ParseException e) {
				e.printStackTrace();
				dissProgress();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			dissProgress();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			dissProgress();
		}

		@Override
		public void onFinish() {
		}
	}

	/**
	 * A licence URI is refused, returning false, when one is already set. A certificate URI goes
	 * to the first slot whose key is empty, and false is returned when all three keys are set, so
	 * placement here follows keys while setAvailablePhotoView follows visibility.
	 */
	private boolean setAvailableUri(Uri mPhotoUriTemp) {
		if (isLicencePhoto) {
			if (mLicencePhotoUri1 != null) {
				return false;
			}
			mLicencePhotoUri1 = mPhotoUriTemp;
		} else {
			if (TextUtils.isEmpty(mQualityPhotoKey1)) {
				mQualityPhotoUri1 = mPhotoUriTemp;
			} else if (TextUtils.isEmpty(mQualityPhotoKey2)) {
				mQualityPhotoUri2 = mPhotoUriTemp;
			} else if (TextUtils.isEmpty(mQualityPhotoKey3)) {
				mQualityPhotoUri3 = mPhotoUriTemp;
			} else {
				return false;
			}
		}
		return true;
	}

	protected String getAbsoluteImagePath(Uri uri) {
		// Queries the content resolver for the MediaStore DATA column of the URI and returns its
		// value from the first row, closing the cursor before returning.
		String resultString = "";
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		resultString = cursor.getString(column_index);
		cursor.close();
		return resultString;
	}

	/**
	 * Posts the token and the file as request parameters to the URL stored under the preference
	 * "upload", defaulting to ConstantsUrl.UPLOAD_URL. When the file does not exist nothing is
	 * sent and no progress dialog appears.
	 */
	private void uploadPhoto(final String filePath, final PhotoItem target)
			throws FileNotFoundException {

		File file = new File(filePath);
		if (file.exists()) {
			RequestParams params = new RequestParams();
			params.put("token", mUploadToken);
			params.put("file", file);

			AsyncHttpClient client = new AsyncHttpClient();

			client.post(PrefUtils.getString(application, "upload", ConstantsUrl.UPLOAD_URL), params,
					new MyJsonHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							showProgress(getResources().getString(
									R.string.loading));
						}

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							try {
								// The returned "key" goes into the key field of the slot named by
								// target; a response without "key" leaves every key unchanged.
								String mResponseKey = response.getString("key");
								switch (target) {
								case PHOTOLIC:
									mLicencePhotoOneKey = mResponseKey;
									break;

								case PHOTO_CERT1:
									mQualityPhotoKey1 = mResponseKey;
									break;

								case PHOTO_CERT2:
									mQualityPhotoKey2 = mResponseKey;
									break;

								case PHOTO_CERT3:
									mQualityPhotoKey3 = mResponseKey;
									break;

								default:
									break;
								}

							} catch (JSONException e) {
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							// The retry dialog is shown only while the page is running. Retry sends the same file for the
							// same target again, and cancel removes the photo from its slot.
							if (!isPageStop) {
								super.onFailure(statusCode, headers, throwable,
										errorResponse);
								showConfirm(context, R.string.tips,
										R.string.upload_failure_tips,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													uploadPhoto(filePath,
															target);
												} catch (FileNotFoundException e) {
													e.printStackTrace();
												}
											}
										}, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												switch (target) {
												case PHOTOLIC:
													deleteLicencePhoto(1);
													break;
												case PHOTO_CERT1:
													deletePhoto(1);
													break;
												case PHOTO_CERT2:
													deletePhoto(2);
													break;
												case PHOTO_CERT3:
													deletePhoto(3);
													break;
												default:
													break;
												}
											}
										});
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							// Same handling as the other failure overload, for failures that come
							// with a text body instead of JSON.
							if (!isPageStop) {
								super.onFailure(statusCode, headers,
										responseString, throwable);
								showConfirm(context, R.string.tips,
										R.string.upload_failure_tips,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													uploadPhoto(filePath,
															target);
												} catch (FileNotFoundException e) {
													e.printStackTrace();
												}
											}
										}, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												switch (target) {
												case PHOTOLIC:
													deleteLicencePhoto(1);
													break;
												case PHOTO_CERT1:
													deletePhoto(1);
													break;
												case PHOTO_CERT2:
													deletePhoto(2);
													break;
												case PHOTO_CERT3:
													deletePhoto(3);
													break;
												default:
													break;
												}
											}
										});
							}
						}

						@Override
						public void onFinish() {
							// Closes the progress when the upload ends either way, including the
							// dialog that the token request left open.
							super.onFinish();
							dissProgress();
						}
					});
		}
	}

	/**
	 * Ignores the result if the progress was cancelled or the page has stopped. When "successful"
	 * is true it shows a toast and closes the screen; false leaves the screen open with no
	 * message.
	 */
	private class UpdateShopCertResponseHandler extends MyJsonHttpResponseHandler {
		public UpdateShopCertResponseHandler() {
		}

		@Override
		public void onStart() {
			super.onStart();
			showProgress(getResources().getString(R.string.loading), true);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (isProCanceledCallBackAbort || isPageStop) {
				return;
			}
			super.onSuccess(statusCode, headers, response);
			try {
				if (response.getBoolean("successful")) {
					showToast("请求提交成功，等待审核通过");
					finish();
				}
			} catch (JSONException e) {
			}
		}

		@Override
		public void onFinish() {
			dissProgress();
		}
	}
	
	/**
	 * Ignores a late result the same way as the save handler. The five fields are read in order,
	 * and a missing one throws before the message is sent, so the form stays unfilled.
	 */
	private class GetShopCertResponseHandler extends MyJsonHttpResponseHandler {

		public GetShopCertResponseHandler() {
		}

		@Override
		public void onStart() {
			super.onStart();
			showProgress(getResources().getString(R.string.loading), true);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			if (isProCanceledCallBackAbort || isPageStop) {
				return;
			}

			super.onSuccess(statusCode, headers, response);
			try {
				tmpSpId = response.getString("spId");
				tmpBisLicPic = response.getString("bisLicPic");
				tmpCertPic = response.getString("certPic");
				tmpIsEdit = response.getInt("isEdit");
				bisLicNO = response.getString("bisLicNO");
				mHandler.sendEmptyMessage(GET_SHOP_CERT_SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinish() {
			dissProgress();
		}
	}

	/**
	 * Names the slot whose key field receives an upload's returned key: PHOTOLIC for the licence
	 * and PHOTO_CERT1 to PHOTO_CERT3 for the certificates. The cancel path of an upload failure
	 * also uses it to delete that slot.
	 */
	private enum PhotoItem {
		PHOTOLIC, PHOTO_CERT1, PHOTO_CERT2, PHOTO_CERT3;
	}
}
