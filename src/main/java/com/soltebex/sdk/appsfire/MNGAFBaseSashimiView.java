package com.soltebex.sdk.appsfire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltebex.sdk.MNGAdResponse;
import com.soltebex.sdk.MNGBaseAdContainer;
import com.soltebex.sdk.util.MNGAdPreferences;
import com.soltebex.sdk.util.MNGDebugLog;
import com.soltebex.sdk.util.MNGUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MNGAFBaseSashimiView extends MNGBaseAdContainer {

	private static final String TAG = "MNGAFBaseSashimiView";
	Context m_context;

	private Button mDownloadBtn;
	private String mDownloadString;
	private float[] mIconDominantHSV;
	private ImageView mIconImageView;
	private BitmapDrawable mAdBadgeImage;
	private Typeface mGauthamMedium;
	private String mLanguage;

	private int counter = 0;
	private MNGAFViewType mViewType = MNGAFViewType.BANNER;
	/**
	 * The scale factor for EXTENDED layouts, applied to the dp sizes after they are converted to
	 * px.
	 */
	private float Ratio = 1.8f;

	private MNGAFHimonoType mHimonoType = MNGAFHimonoType.MINIMALE;

	Bitmap mBluredScreenShot;
	private boolean isDefaultScreenShot = false;
	private boolean isDefaultIcon = false;

	private RelativeLayout mMediaContainer;

	private MNGAdPreferences mMNGAdPreferences;

	MNGAdResponse m_adResponse;

	long m_nCampaignId;
	String m_strAdAppPackageName;

	public MNGAFBaseSashimiView(Context context, ImpressionListener listener,
			MNGAdResponse adResponse) {
		super(context, listener);
		m_context = context;
		this.m_adResponse = adResponse;
		mMNGAdPreferences = new MNGAdPreferences(m_context);
		m_strAdAppName = m_adResponse.getTitle();
		m_strAdAppCategory = m_adResponse.getCategory();
		m_strAdAppDescription = m_adResponse.getDescription();
		m_strAdAppPrice = m_adResponse.getPrice();
		// A missing price or "0" is shown as the free price text.
		if (m_strAdAppPrice == null || m_strAdAppPrice.equals("0")) {
			m_strAdAppPrice = MNGAFUtils.getInstance().getFreePriceText();
		}
		mPrefs = new MNGAdPreferences(m_context);
		initTypeFace();
		initBitmaps();
	}

	private void initTypeFace() {
		mGauthamMedium = MNGAFUtils.getInstance().loadStaticTypeface(
				m_context, MNGAFConstants.GAUTHAM_MEDIUM);

	}

	/**
	 * Listener notified of the sashimi view events.
	 */
	public interface EventListener {
		/**
		 * A click has been detected on the sashimi view
		 * 
		 * @param adSashimiView
		 */
		void onSashimiClicked(MNGAFBaseSashimiView adSashimiView);

		/**
		 * An impression has been detected on the sashimi view
		 * 
		 * @param adSashimiView
		 */
		void onSashimiSeen(MNGAFBaseSashimiView adSashimiView);

		/**
		 * The sashimi view has been displayed
		 * 
		 * @param adSashimiView
		 */
		void onSashimiDisplayed(MNGAFBaseSashimiView adSashimiView);
	}

	EventListener m_eventListener;

	public void setEventListener(EventListener eventListener) {
		m_eventListener = eventListener;
		// onSashimiDisplayed fires at most once, from here if assets have already arrived, else
		// from provideAssets.
		if (m_bAssetsReceived && m_eventListener != null && m_bDisplayNotified == false) {
			m_bDisplayNotified = true;
			m_eventListener.onSashimiDisplayed(this);
		}

	}

	private void initBitmaps() {
		mAdBadgeImage = MNGAFUtils.getInstance().loadStaticBitmap(m_context,
				"adbadge.png");
	}

	private void createBannerView() {
		addView(createBannerContent());
	}

	private void createDownloadBtn() {
		mDownloadBtn = new Button(m_context);
		int downloadBtnMargin = MNGAFUtils.convertDptoPx(17, m_context);
		int btnTextSize = 8;
		int btnHeight = MNGAFUtils.convertDptoPx(28, m_context);
		int btnWidth = MNGAFUtils.convertDptoPx(138, m_context);

		if (mViewType == MNGAFViewType.SQUARE) {
			downloadBtnMargin = MNGAFUtils.convertDptoPx(19, m_context);
			btnHeight = MNGAFUtils.convertDptoPx(25, m_context);
			btnWidth = MNGAFUtils.convertDptoPx(134, m_context);
		}

		// The radius is half the unscaled height, which gives a pill shape. It is then scaled with
		// the height so the shape stays the same in EXTENDED.
		int conrnerRadius = btnHeight / 2;

		if (mHimonoType == MNGAFHimonoType.EXTENDED) {
			// Compound assignment on an int truncates the scaled value. For example, 28 px * 1.8 =
			// 50.4 becomes 50.
			downloadBtnMargin *= Ratio;
			btnTextSize *= Ratio;
			btnWidth *= Ratio;
			btnHeight *= Ratio;
			conrnerRadius *= Ratio;
		}

		RelativeLayout.LayoutParams mBtnParams = new RelativeLayout.LayoutParams(
				btnWidth, btnHeight);
		mBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mBtnParams.setMargins(0, 0, downloadBtnMargin, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mDownloadBtn.setAllCaps(false);
		}
		mDownloadBtn.setTypeface(mGauthamMedium);
		mDownloadBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, btnTextSize);
		mDownloadBtn.setTextColor(Color.WHITE);
		mDownloadBtn.setIncludeFontPadding(false);
		mDownloadBtn.setText(MNGAFUtils.getInstance().getActionButtonText(
				m_adResponse.getCTAText()));
		mDownloadBtn.setPadding(0, 0, 0, 0);

		// The button colour is cached per ad id, and -1 means nothing is stored. Opaque white also
		// equals -1, so a white dominant colour reads back as not stored and is recomputed.
		int color = mMNGAdPreferences.getAdColor(m_adResponse.getAdId());

		// The grey fallback is used when there is no usable icon. It is not stored, so the icon
		// colour is tried again on the next build.
		if (color == -1) {
			color = Color.parseColor("#aaaaaa");
			if (m_adIconBitmap != null && !m_adIconBitmap.isRecycled()) {
				mIconDominantHSV = MNGAFUtils.getInstance()
						.getDominantBitmapColor(m_adIconBitmap);
				color = Color.HSVToColor(mIconDominantHSV);
				mMNGAdPreferences.putAdColor(color, m_adResponse.getAdId());
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mDownloadBtn.setBackground(MNGAFUtils.makeDownloadSelector(
					color, conrnerRadius));
		} else {
			mDownloadBtn.setBackgroundDrawable(MNGAFUtils.makeDownloadSelector(
					color, conrnerRadius));
		}
		mDownloadBtn.setLayoutParams(mBtnParams);
		// Ids come from counter in creation order. RelativeLayout treats a rule value of 0 as no
		// anchor, so the button, created first, takes id 0. Views used as anchors (the icon and
		// the title) get non-zero ids.
		mDownloadBtn.setId(counter++);

		mDownloadBtn.setClickable(true);
		mDownloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onAdClicked();
			}
		});

	}

	private RelativeLayout createBannerContent() {
		RelativeLayout content = new RelativeLayout(m_context);
		content.setBackgroundColor(Color.WHITE);
		content.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		content.addView(createBluredBackground());
		content.addView(createBadgeView());
		// Order matters. The button must be created before the icon so that it takes id 0. The
		// icon must exist before createTitleAndDescription, which anchors to its id in banner
		// mode. Children added later draw on top, so the blurred background stays underneath.
		createDownloadBtn();
		content.addView(mDownloadBtn);
		createBannerIconView();
		content.addView(mIconImageView);
		content.addView(createTitleAndDescription());
		return content;
	}

	private RelativeLayout createTitleAndDescription() {
		int containerLeftMargin = MNGAFUtils.convertDptoPx(
				14, m_context);
		// A right margin of 155 dp equals the banner button width (138) plus its right margin
		// (17), so the text stops where the button begins.
		int containerRightMargin = MNGAFUtils.convertDptoPx(
				155, m_context);

		// text size
		int titleTextSize = 12;
		int descriptionTextSize = 10;

		// params
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout titleAndDescriptionContainer = new RelativeLayout(
				m_context);
		RelativeLayout.LayoutParams titleAndDescriptionParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		if (mViewType == MNGAFViewType.SQUARE) {
			containerLeftMargin = MNGAFUtils.convertDptoPx(
					25, m_context);
			containerRightMargin = MNGAFUtils.convertDptoPx(
					167, m_context);
			titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			descriptionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		} else {
			// In banner mode the text block sits right of the icon. mIconImageView must already be
			// created.
			titleAndDescriptionParams.addRule(RelativeLayout.RIGHT_OF,
					mIconImageView.getId());
			titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			descriptionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}

		if (mHimonoType == MNGAFHimonoType.EXTENDED) {
			titleTextSize *= Ratio;
			descriptionTextSize *= Ratio;
			containerLeftMargin *= Ratio;
			containerRightMargin *= Ratio;
		}

		titleAndDescriptionParams.setMargins(containerLeftMargin, 0,
				containerRightMargin, 0);
		titleAndDescriptionParams.addRule(RelativeLayout.CENTER_VERTICAL);

		TextView title = new TextView(m_context);

		if (m_adResponse.getTitle() != null) {
			title.setText(m_adResponse.getTitle());
		}

		title.setMaxLines(1);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTypeface(mGauthamMedium);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
		title.setId(counter++);
		title.setTextColor(Color.BLACK);
		title.setLayoutParams(titleParams);

		titleAndDescriptionContainer.addView(title);
		titleAndDescriptionContainer.setLayoutParams(titleAndDescriptionParams);

		TextView description = new TextView(m_context);

		if (m_adResponse.getDescription() != null) {
			description.setText(m_adResponse.getDescription());
		}

		description.setMaxLines(1);
		description.setTypeface(mGauthamMedium);
		description.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				descriptionTextSize);
		description.setEllipsize(TextUtils.TruncateAt.END);
		description.setTextColor(Color.BLACK);
		// The description is placed below the title by id, so the title's id must be set first.
		descriptionParams.addRule(RelativeLayout.BELOW, title.getId());
		description.setLayoutParams(descriptionParams);
		titleAndDescriptionContainer.addView(description);

		return titleAndDescriptionContainer;
	}

	private View createSquareIconView() {
		// init vars
		ImageView iconView = new ImageView(m_context);
		int iconWidth = MNGAFUtils.convertDptoPx(
				MNGAFConstants.MNG_SQUARE_ICON_DIMENS, m_context);
		int iconHeight = iconWidth;// same width and height
		int leftMargin = MNGAFUtils.convertDptoPx(
				MNGAFConstants.MNG_SQUARE_ICON_LEFT_MARGIN, m_context
				);

		// view params
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				iconWidth, iconHeight);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		iconParams.setMargins(leftMargin, 0, 0, 0);
		iconView.setLayoutParams(iconParams);

		// set background image
		iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (m_adIconBitmap != null && !m_adIconBitmap.isRecycled()) {
			iconView.setImageBitmap(m_adIconBitmap);
		}
		return iconView;
	}

	private void createBannerIconView() {
		int iconDimansion = MNGAFUtils.convertDptoPx(36,
				m_context);
		int iconMarginLeft = MNGAFUtils.convertDptoPx(14,
				m_context);

		if (mHimonoType == MNGAFHimonoType.EXTENDED) {
			iconDimansion *= Ratio;
			iconMarginLeft *= Ratio;
		}

		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				iconDimansion, iconDimansion);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParams.setMargins(iconMarginLeft, 0, 0, 0);

		mIconImageView = new ImageView(m_context);
		mIconImageView.setLayoutParams(iconParams);
		mIconImageView.setId(counter++);
		mIconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (m_adIconBitmap != null && !m_adIconBitmap.isRecycled()) {
			mIconImageView.setImageBitmap(m_adIconBitmap);
		}
	}

	private ImageView createBluredBackground() {
		ImageView screenShot = new ImageView(m_context);
		screenShot.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		screenShot.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// Without a usable blurred bitmap, the background stays empty over the white content.
		if (mBluredScreenShot != null && !mBluredScreenShot.isRecycled()) {
			screenShot.setImageBitmap(mBluredScreenShot);

			float alpha = 0.5f;
			// View.setAlpha needs API 11. Older versions hold the 0.5 alpha with a fill-after
			// AlphaAnimation instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				AlphaAnimation animation = new AlphaAnimation(1f, alpha);
				animation.setDuration(100);
				animation.setFillAfter(true);
				screenShot.startAnimation(animation);
			} else {
				screenShot.setAlpha(alpha);
			}
		}
		return screenShot;
	}

	private RelativeLayout createBadgeView() {
		RelativeLayout badgeContainer = new RelativeLayout(m_context);
		RelativeLayout.LayoutParams badgeContainerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int badgeViewMargins = MNGAFUtils.convertDptoPx(5,
				m_context);

		int badgeWidth = MNGAFUtils.convertDptoPx(11, m_context);
		int badgeHeight = MNGAFUtils.convertDptoPx(11, m_context);

		if (mViewType == MNGAFViewType.SQUARE) {
			badgeViewMargins = MNGAFUtils.convertDptoPx(3,
					m_context);
			badgeWidth = MNGAFUtils.convertDptoPx(20, m_context);
			badgeHeight = MNGAFUtils.convertDptoPx(20, m_context);
		}

		if (mHimonoType == MNGAFHimonoType.EXTENDED) {
			badgeViewMargins *= Ratio;
			badgeWidth *= Ratio;
			badgeHeight *= Ratio;
		}

		badgeContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		badgeContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		badgeContainerParams.setMargins(0, badgeViewMargins, badgeViewMargins,
				0);
		badgeContainer.setLayoutParams(badgeContainerParams);

		RelativeLayout.LayoutParams mBadgeParams = new RelativeLayout.LayoutParams(
				badgeWidth, badgeHeight);
		ImageView badge = new ImageView(m_context);
		badge.setImageDrawable(mAdBadgeImage);
		badge.setLayoutParams(mBadgeParams);
		badgeContainer.addView(badge);
		return badgeContainer;
	}

	

	public MNGAFViewType getmViewType() {
		return mViewType;
	}

	public void setmViewType(MNGAFViewType mViewType) {
		this.mViewType = mViewType;
	}

	boolean m_bAssetsReceived;
	boolean m_bDisplayNotified;
	Bitmap m_adIconBitmap;
	Bitmap m_adScreenshotBitmap;
	private MNGAdPreferences mPrefs;

	/**
	 * Notifies that the asset have been received.
	 */
	public void provideAssets(Bitmap adIcon, Bitmap adImage) {

		if (m_bAssetsReceived)
			return;

		// set this ad as received
		m_bAssetsReceived = true;

		// A null bitmap is replaced by a bundled default. The isDefault flags stop
		// finish from recycling that default.
		if(adIcon != null){
			m_adIconBitmap = adIcon;
		}else{
			m_adIconBitmap = MNGAFUtils.getInstance().loadStaticBitmap(m_context, "default_icon.jpeg").getBitmap();
			isDefaultIcon = true;
		}
		
		if(adImage != null){
			m_adScreenshotBitmap = adImage;
		}else{
			m_adScreenshotBitmap = MNGAFUtils.getInstance().loadStaticBitmap(m_context, "default_screenshot.jpeg").getBitmap();
			isDefaultScreenShot = true;
		}
		
		// the square view uses the screenshot as is, only the banner needs a blurred copy
		if(mViewType == MNGAFViewType.SQUARE){
			// its a square view show it
			createSquare();
		}else{
			// check if blured bitmap file already exists. if not; create one
			if(mPrefs.getBluredScreenShotFile(MNGAFUtils.getCleanedUrl(m_adResponse.getScreenshotURLs()[0]))==null){
				// scale bitmap before blurring it
				m_adScreenshotBitmap = MNGAFUtils.scaleBitmap(m_adScreenshotBitmap);
				mBluredScreenShot = MNGAFUtils.blurBitmap(m_adScreenshotBitmap, 25);
				MNGAFUtils.saveImageToInternalStorage(mBluredScreenShot, m_context, MNGAFUtils.getCleanedUrl(m_adResponse.getScreenshotURLs()[0]));
			}else{
				// its cached. just fetch it
				mBluredScreenShot = MNGAFUtils.getBluredBitmap(MNGAFUtils.getCleanedUrl(m_adResponse.getScreenshotURLs()[0]), m_context);
			}
			float viewHeight = MNGUtils.convertPixelsToDp(getLayoutParams().height, m_context);
			// Banners taller than 50 dp switch to EXTENDED, which scales every size below by
			// Ratio. This must happen before createBannerView so that all views are built with the
			// scaled values.
			if(viewHeight > 50.0f){
				mHimonoType = MNGAFHimonoType.EXTENDED;
			}
			createBannerView();
		}
		if (m_eventListener != null && m_bDisplayNotified == false) {
			m_bDisplayNotified = true;
			m_eventListener.onSashimiDisplayed(this);
		}
	}

	private void createSquare() {
		RelativeLayout squareContent = new RelativeLayout(m_context);
		RelativeLayout.LayoutParams squareParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		squareContent.setLayoutParams(squareParams);

		squareContent.addView(createSquareScreenShotImageView());
		mMediaContainer = createVideoViewContainer();
		if (mMediaContainer != null) {
			squareContent.addView(mMediaContainer);
		}

		RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		videoViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		videoViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		videoViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		int contentHeight = MNGAFUtils.convertDptoPx(MNGAFConstants.MNG_SQUARE_CONTENT_HEIGHT, m_context);
		videoViewParams.setMargins(0, 0, 0, contentHeight);

		// add the details container
		squareContent.addView(createDetailsContainer());

		addView(squareContent);

	}

	private RelativeLayout createDetailsContainer() {
		int iconDimansion = MNGAFUtils.convertDptoPx(MNGAFConstants.MNG_SQUARE_ICON_DIMENS, m_context);
		int contentHeight = MNGAFUtils.convertDptoPx(MNGAFConstants.MNG_SQUARE_CONTENT_HEIGHT, m_context);

		RelativeLayout parentContainer = new RelativeLayout(m_context);
		// The transparent parent only leaves room for the overhanging icon.
		parentContainer.setClipToPadding(false);
		// The parent is half an icon taller than the white strip, and the icon is aligned to its
		// top. The icon therefore overhangs the strip by half its size. With an icon of 60 px, for
		// example, 30 px sit above the white area.
		RelativeLayout.LayoutParams parentContainerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (contentHeight + (iconDimansion / 2)));
		parentContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		parentContainer.setLayoutParams(parentContainerParams);
		parentContainer.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout container = new RelativeLayout(m_context);
		RelativeLayout.LayoutParams whiteParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, contentHeight);
		whiteParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		container.setLayoutParams(whiteParams);

		container.setBackgroundColor(Color.WHITE);

		container.addView(createBadgeView());
		createDownloadBtn();
		container.addView(mDownloadBtn);
		container.addView(createTitleAndDescription());

		parentContainer.addView(container);
		parentContainer.addView(createSquareIconView());
		return parentContainer;
	}

	private ImageView createSquareScreenShotImageView() {
		ImageView screenShotImageView = new ImageView(m_context);
		int contentHeight = MNGAFUtils.convertDptoPx(MNGAFConstants.MNG_SQUARE_CONTENT_HEIGHT, m_context);
		RelativeLayout.LayoutParams screenShotParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The bottom margin ends the screenshot where the white details strip begins. FIT_XY
		// stretches the screenshot to that area without keeping its aspect ratio.
		screenShotParams.setMargins(0, 0, 0, contentHeight);
		screenShotImageView.setLayoutParams(screenShotParams);
		screenShotImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		if (m_adScreenshotBitmap != null && !m_adScreenshotBitmap.isRecycled()) {
			screenShotImageView.setImageBitmap(m_adScreenshotBitmap);
		} else {
			screenShotImageView.setImageBitmap(MNGAFUtils.getInstance().loadStaticBitmap(m_context, "default_screenshot.jpeg").getBitmap());
		}
		return screenShotImageView;
	}

	private void onVideoEndProcess() {
		// Hiding the media container uncovers the screenshot underneath.
		if (mMediaContainer != null) {
			mMediaContainer.setVisibility(View.GONE);
		}
	}

	private RelativeLayout createVideoViewContainer() {
		RelativeLayout videoViewContainer = null;
		// Returns null unless the response is a video ad. A video ad must carry at least one video
		// URL. The media view uses the same bottom margin and is added above the screenshot,
		// covering it.
		if (m_adResponse.isVideoAd()) {
			int contentHeight = MNGAFUtils.convertDptoPx(MNGAFConstants.MNG_SQUARE_CONTENT_HEIGHT, m_context);
			videoViewContainer = new RelativeLayout(m_context);
			RelativeLayout.LayoutParams mediaContainerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			mediaContainerParams.setMargins(0, 0, 0, contentHeight);

			videoViewContainer.setLayoutParams(mediaContainerParams);

			// init video view
			View mVideoView = MNGAFUtils.createMediaContainer(m_context,
					m_adResponse.getVideoURLs()[0],
					m_adResponse.getAutoplay(),m_adScreenshotBitmap);

			videoViewContainer.addView(mVideoView);
		}

		return videoViewContainer;
	}
	
	

	

	public Bitmap getAdIconBitmap() {
		return m_adIconBitmap;
	}

	public Bitmap getAdScreenshotBitmap() {
		return m_adScreenshotBitmap;
	}

	public void finish() {

		// clear cached bitmaps
		// Default bitmaps are skipped. Recycling waits until here, as the image views still draw
		// these bitmaps when the view is detached and reattached.
		if (m_adScreenshotBitmap != null && !m_adScreenshotBitmap.isRecycled() && !isDefaultScreenShot) {
			m_adScreenshotBitmap.recycle();
			MNGDebugLog.d(TAG, "screen shot recycled");
		}
		if (m_adIconBitmap != null && !m_adIconBitmap.isRecycled() && !isDefaultIcon) {
			m_adIconBitmap.recycle();
			MNGDebugLog.d(TAG, "icon recycled");
		}
		// The blurred bitmap has no default flag and is always recycled if present.
		if (mBluredScreenShot != null && !mBluredScreenShot.isRecycled()) {
			mBluredScreenShot.recycle();
			MNGDebugLog.d(TAG, "blured screen shot recycled");
		}
		m_adIconBitmap = null;
		m_adScreenshotBitmap = null;
	}

	/**
	 * Returns the ad app id of the ad (0 if ad data is not set)
	 */
	long m_nAdAppId;

	public long getAdAppId() {
		return m_nAdAppId;
	}

	/**
	 * 
	 * Enumeration of the types of Sashimi ads supported by the SDK.
	 */
	public enum AFAdSDKSashimiAdType {
		/**
		 * Custom offer.
		 */
		Custom,

		/**
		 * Minimal offer.
		 */
		Minimal,

		/**
		 * Extended offer.
		 */
		Extended,
	}
	
	AFAdSDKSashimiAdType m_adType;

	/**
	 * Returns the type of the Sashimi ad (minimal, extended or custom).
	 */
	public AFAdSDKSashimiAdType getSashimiAdType() {
		return m_adType;
	}

	public void setSashimiAdType(AFAdSDKSashimiAdType type) {
		m_adType = type;
	}

	/**
	 * Get background color of the ad.
	 */
	public int getContentBackgroundColor() {
		return Color.WHITE;
	}

	/**
	 * Set background color of the ad.
	 */
	public void setContentBackgroundColor(int nColor) {
		// not implemented
	}

	/**
	 * Returns the text used for the title text of the offer.
	 */
	String m_strAdAppName = "";

	public CharSequence getTitleText() {
		return (m_strAdAppName != null) ? m_strAdAppName : "";
	}

	/**
	 * Sets the text used for the title text of the offer.
	 */
	public void setTitleText(CharSequence text) {
		if (text != null) {
			m_strAdAppName = text.toString();
		} else {
			m_strAdAppName = "";
		}
	}

	/**
	 * Returns title text color.
	 */
	public int getTitleTextColor() {
		return Color.WHITE;
	}

	/**
	 * Sets title text color.
	 */
	public void setTitleTextColor(int nColor) {
		// not implemented
	}

	/**
	 * Returns the text used for the category text of the offer.
	 */
	String m_strAdAppCategory = "";

	public CharSequence getCategoryText() {
		return (m_strAdAppCategory != null) ? m_strAdAppCategory : "";
	}

	/**
	 * Sets the text used for the category text of the offer.
	 */
	public void setCategoryText(CharSequence text) {
		if (text != null) {
			m_strAdAppCategory = text.toString();
		} else {
			m_strAdAppCategory = "";
		}
	}

	/**
	 * Returns category text color.
	 */
	public int getCategoryTextColor() {
		return Color.WHITE;
	}

	/**
	 * Sets category text color.
	 */
	public void setCategoryTextColor(int nColor) {
		// not implemented
	}

	/**
	 * Returns the text used for the tagline text of the offer.
	 */
	String m_strAdAppDescription = "";

	public CharSequence getTaglineText() {
		return (m_strAdAppDescription != null) ? m_strAdAppDescription : "";
	}

	/**
	 * Sets the text used for the tagline text of the offer.
	 */
	public void setTaglineText(CharSequence text) {
		if (text != null) {
			m_strAdAppDescription = text.toString();
		} else {
			m_strAdAppDescription = "";
		}
	}

	/**
	 * Returns tagline text color.
	 */
	public int getTaglineTextColor() {
		return Color.WHITE;
	}

	/**
	 * Sets tagline text color.
	 */
	public void setTaglineTextColor(int nColor) {
		// not implemented
	}

	/**
	 * Returns the text used for the price of the offer.
	 */
	String m_strAdAppPrice = "";

	public CharSequence getPriceText() {
		return m_strAdAppPrice;
	}

	/**
	 * Sets the text used for the price of the offer.
	 */
	public void setPriceText(CharSequence text) {
		if (text != null) {
			m_strAdAppPrice = text.toString();
		} else {
			m_strAdAppPrice = "";
		}
	}

	/**
	 * Returns price text color.
	 */
	public int getPriceTextColor() {
		return Color.WHITE;
	}

	/**
	 * Sets price text color.
	 */
	public void setPriceTextColor(int nColor) {
		// not implemented
	}

	/**
	 * Returns price background color.
	 */
	public int getPriceBackgroundColor() {
		return Color.WHITE;
	}

	/**
	 * Sets price background color.
	 */
	public void setPriceBackgroundColor(int nColor) {
		// not implemented
	}

	public boolean canDrawPrice() {
		boolean shouldDraw = MNGAFUtils.getInstance().canDrawPriceString(m_strAdAppPrice);
		return shouldDraw;
	}

	/**
	 * Returns call to action button (i.e. the "Download" button) color.
	 */
	public int getCallToActionButtonColor(boolean bPushed) {
		return 0xFFFFFFFF; // not supported
	}

	public void setCallToActionButtonColor(boolean bPushed, int nColor) {
		// not implemented
	}

	/**
	 * Returns icon border color.
	 * 
	 * Default value is -1 (white)
	 */
	public int getIconBorderColor() {
		return Color.WHITE;
	}

	/**
	 * Sets icon border color.
	 */
	public void setIconBorderColor(int nColor) {
		// not implemented
	}

	/**
	 * Returns blur overlay color. Color should not be opaque, so the blurred background can be seen.
	 * 
	 * Default value is 0x4CFFFFFF, translucent white.
	 */
	public int getBlurOverlayColor() {
		return 0x4CFFFFFF; // translucent white
	}

	/**
	 * Sets blur overlay color. Color should not be opaque, so the blurred background can be seen.
	 */
	public void setBlurOverlayColor(int nColor) {
		// not implemented
	}

	/**
	 * Returns the blur radius to use when blurring the screenshot.
	 * 
	 * Default value is 30.0f.
	 */
	public float getBlurRadius() {
		return 30.0f;
	}

	/**
	 * Sets the blur radius to use when blurring the screenshot.
	 */
	public void setBlurRadius(float fRadius) {
		// not implemented
	}
	
	// Events notifications
	
	/**
	 * Notifies that the ad has been clicked.
	 * Events listener is notified. 
	 */
	protected void onAdClicked() {
		if (m_eventListener != null) {
			m_eventListener.onSashimiClicked(this);
		}
	}

	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
	}
	
	// impression detection
	
	
	/**
	 * m_impressionCheckTimer keep tracks of the visibility/impressions of the view.
	 */
	Timer m_impressionCheckTimer = null;
	
	/**
	 * m_nImpressionCheckState is the state of the view/impression recognizer.
	 */
	int m_nImpressionCheckState = 0;
	
	/**
	 * m_impressionCheckHandler runs the timer's impression checks on the UI thread.
	 */
	Handler m_impressionCheckHandler = new Handler(Looper.getMainLooper());
	
	Runnable m_impressionCheckRunnable = new Runnable() {
		
		@Override
		public void run() {
			onCheckForImpression();
		} };
	
	

	void onCheckForImpression() {
		
		// we only run one instance of onCheckForImpression at a time. the sync lock is to make sure
		// onCheckForImpression is only called by one timer thread (from a previous scheduled timeout).
		synchronized (this) {
			
			Rect scrollBounds = new Rect();
			boolean bViewIsVisible = false;
			
			// the view counts as visible if it is large enough and at least 60% of it is shown
			if (this.getGlobalVisibleRect(scrollBounds)) {
				// Integer math, multiplied before dividing. A 320x50 view needs 320*50*6/10 = 9600
				// visible px², so a 320x30 visible strip just passes.
				if (scrollBounds.width() >= 30 && scrollBounds.height() >= 30) {
					if (scrollBounds.width() * scrollBounds.height() >= this.getWidth() * this.getHeight() * 6/10) {
						bViewIsVisible = true;
					}
				}
			}
			
			// release previous m_impressionCheckTimer
			if (m_impressionCheckTimer != null) {
				m_impressionCheckTimer.cancel();
				m_impressionCheckTimer = null;
			}
			
			// set the impression check state
			switch (m_nImpressionCheckState) {
				case 0: {
					if (bViewIsVisible) {
						m_nImpressionCheckState = 1;
						
						// record new impressionCheckTimer
						m_impressionCheckTimer = new Timer();
						m_impressionCheckTimer.schedule(new TimerTask() {
		
							@Override
							public void run() {
								m_impressionCheckHandler.post(m_impressionCheckRunnable);
							} }, 800);
					} else {
						m_nImpressionCheckState = 0;
						
						// record new impressionCheckTimer
						m_impressionCheckTimer = new Timer();
						m_impressionCheckTimer.schedule(new TimerTask() {
		
							@Override
							public void run() {
								m_impressionCheckHandler.post(m_impressionCheckRunnable);
							} }, 500);
					}
					break;
				}
				case 1: {
					if (bViewIsVisible) {
						m_nImpressionCheckState = 2;
						
						onSashimiAdImpression();
					} else {
						m_nImpressionCheckState = 0;
						
						// record new impressionCheckTimer
						m_impressionCheckTimer = new Timer();
						m_impressionCheckTimer.schedule(new TimerTask() {
		
							@Override
							public void run() {
								m_impressionCheckHandler.post(m_impressionCheckRunnable);
							} }, 500);
					}
					break;
				}
				// No timer is scheduled from here, so polling stops for good once the impression
				// is recorded.
				case 2: {
					break;
				}
			}
			
		}
	}

	void onSashimiAdImpression() {
		
		MNGDebugLog.v(TAG, "record Sashimi ad impression");
		
		// Notify of impression to the client event listener
		if (m_eventListener != null) {
			m_eventListener.onSashimiSeen(this);
		}
	}
	
	public synchronized void internalCleanup() {
		// impression tracking variables. State 2 keeps a check already running or posted from
		// scheduling a new timer.
		m_nImpressionCheckState = 2;
		if (m_impressionCheckTimer != null) {
			m_impressionCheckTimer.cancel();
			m_impressionCheckTimer = null;
		}
	}

	/**
	 * Any exception from the response yields null. The other getters below do the same.
	 */
	public String getIconURL() {
		String result = null;
		try
        {
			result = this.m_adResponse.getIconURL();
        }
        catch (Exception e)
        {
        	result = null;
        }
        return result;
	}

	public String[] getScreenshotURLs() {
		String[] result = null;
		try
        {
			result = this.m_adResponse.getScreenshotURLs();
        }
        catch (Exception e)
        {
        	result = null;
        }
        return result;
	}

	/**
	 * Returns the app name of the ad (null if ad data is not set)
	 */
	
	public String getAppName() {
		String result = null;
		try
        {
			result = this.m_adResponse.getTitle();
        }
        catch (Exception e)
        {
        	result = null;
        }
        return result;
	}

	/**
	 * Returns the category of the ad (null if ad data is not set)
	 */
	
	public String getAppCategory() {
		String result = null;
		try
        {
			result = this.m_adResponse.getCategory();
        }
        catch (Exception e)
        {
        	result = null;
        }
        return result;
	}

	/**
	 * Returns the app tagline of the ad (null if ad data is not set)
	 */
	
	public String getAppTagline() {
		String result = null;
		try
        {
			result = this.m_adResponse.getDescription();
        }
        catch (Exception e)
        {
        	result = null;
        }
        return result;
	}

	public boolean isFree() {
		return true;
	}

	/**
	 * Returns the star rating of the ad (-1 if it cannot be read)
	 */
	
	public Double getStarRating() {
		Double result;
		try
        {
			result = this.m_adResponse.getAverageUserRating();
        }
        catch (Exception e)
        {
        	// -1.0 marks a rating that could not be read.
        	result = -1.0;
        }
        return result;
	}

	/**
	 * Returns the title to be set on the "Call to Action" button.
	 */
	public String getCallToActionButtonText() {
		String strCallToActionText = null;
		if (this.m_adResponse != null) {
			strCallToActionText = this.m_adResponse.getCTAText();
		}
		// The fallback text is used only for a null or empty call-to-action. The download button
		// always passes the text through getActionButtonText.
		if ((strCallToActionText == null) || (strCallToActionText.length() == 0)) {
			strCallToActionText = MNGAFUtils.getInstance().getActionButtonText(strCallToActionText);
		}
		return strCallToActionText;
	}

	/**
	 * Returns the destination URL of the ad.
	 */

	public String getDestinationURL() {
		return this.m_adResponse.getUrlClick();
	}

	
	// Reporting of manual impressions and clicks

	/**
	 * Reports manually an impression.
	 */
	
	public void reportImpression() {
		// Setting state 2 first stops the timer-driven check from reporting the same impression
		// again. A second manual call does nothing.
		if (m_nImpressionCheckState != 2) {
			m_nImpressionCheckState = 2;

			onSashimiAdImpression();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		MNGDebugLog.d(TAG, "on detached from window");
	}

	/**
	 * Reports manually a click.
	 */
	
	public void reportClick()
	{
		onAdClicked();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the up event of a gesture reports a click, so a tap reports one.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			onAdClicked();
		}
		return super.onTouchEvent(event);
	}

	// enumeration prototypes

    /**
	 * Enumeration of the style mode of the sashimi view.
	 */
	public enum AFAdSDKSashimiStyleMode {

		/**
		 * Light style mode.
		 */
		AFAdSDKSashimiMinimalStyleModeLight,

		/**
		 * Dark style mode.
		 */
		AFAdSDKSashimiMinimalStyleModeDark,
	}

    /**
	 * Returns the style mode of the sashimi ad.
	 */
	public AFAdSDKSashimiStyleMode getStyleMode() {
		return AFAdSDKSashimiStyleMode.AFAdSDKSashimiMinimalStyleModeLight;
	}

	/*
	 * Sets the style mode of the sashimi ad.
	 */
	public void setStyleMode(AFAdSDKSashimiStyleMode mode) {
		// not implemented
	}

	public enum AFAdSDKSashimiAssetTypeface {
		/**
		 * Regular font of the ad.
		 */
		AFAdSDKSashimiAssetTypefaceRegular,

		/**
		 * Bold font of the ad.
		 */
		AFAdSDKSashimiAssetTypefaceBold,

		/**
		 * Black font of the ad.
		 */
		AFAdSDKSashimiAssetTypefaceBlack
	}

	public enum AFAdSDKSashimiAssetBitmap {
		/**
		 * Ad badge light.
		 */
		AFAdSDKSashimiAssetBitmapAdBadgeLight,

		/**
		 * Ad badge dark.
		 */
		AFAdSDKSashimiAssetBitmapAdBadgeDark,

		/**
		 * Rounded mask.
		 */
		AFAdSDKSashimiAssetBitmapRoundedMask,
	}

	public static class AFAdSize {

		/**
		 * Width of view, set in pixels.
		 */
		public int width;

		/**
		 * Height of view, set in pixels.
		 */
		public int height;

	}

	public interface AFAdSizeProvider {

		/**
		 * Call to get the size of the ad view to display.
		 */
		AFAdSize provideSize();
	}

}
