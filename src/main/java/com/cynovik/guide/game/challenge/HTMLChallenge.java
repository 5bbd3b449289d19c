/*
 * Hosts an HTML challenge page in a WebView inside a ChallengeBase activity and links it to native
 * camera, video, image and result handling. The page is loaded from a local file and reads its
 * setup through the LfyHtmlChallenge JavaScript object. It can ask for photos, videos or image
 * saves, whose results come back by evaluating pictureTaken or videoTaken in the page. It signals
 * completion and navigation by navigating to cynovik: URLs, which MyWebViewClient intercepts. The
 * reported state and result-UI flag are stored in default shared preferences, keyed per game
 * instance and challenge, so a read-only reopening can restore them. Camera, video and gallery
 * actions go through HTMLChallengePermissionsDispatcher, which calls back into the package-private
 * methods here.
 */
package com.cynovik.guide.game.challenge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.annotation.KeepName;
import com.cynovik.guide.CaptureImageActivity;
import com.cynovik.guide.CaptureVideoActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.SaveToGalleryService;
import com.cynovik.guide.provider.UploadPictureProvider;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.ImageUtil;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works only when hosted by an activity that is a ChallengeBase, since getActivity() is cast to it
 * throughout; skip() lets that activity hand skipping to the page.
 */
public class HTMLChallenge extends Fragment implements ChallengeBase.SkipCallback {
    private static final String TAG = HTMLChallenge.class.getName();

    private WebView mWebview;
    private MenuItem mShareMenu;
    /**
     * Set in onAttach when the host's action bar overlays content; updatePagePadding then pads the
     * page top by the bar height.
     */
    private boolean mOverlayActionBar = false;
    /**
     * Carries the title from saveImage to saveImageToGallery across a permission request that may
     * finish later.
     */
    private String mImageTitle;
    /**
     * Limits from the page's last recordVideo call, read when the capture intent is built,
     * possibly after a permission prompt.
     */
    private RecordVideoConfig mRecordVideoConfig;

    /**
     * Bound to the looper of the constructing thread; saveImage posts menu changes to it because
     * WebView runs JavaScript interface calls off the UI thread.
     */
    private Handler mHandler = new Handler();

    public HTMLChallenge() {
        // Needed for onCreateOptionsMenu to be called, which creates mShareMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = requireActivity();
        Window window = activity.getWindow();
        // AppCompat hosts expose their bar through getSupportActionBar, other activities through
        // getActionBar.
        boolean actionBar = (activity instanceof AppCompatActivity) ? (((AppCompatActivity)activity).getSupportActionBar() != null) : (activity.getActionBar() != null);
        // Overlay matters only if a bar exists; otherwise the flag stays false and no top padding
        // is added.
        if (actionBar && window.hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
            mOverlayActionBar = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built on the application context, and destroyed in onDestroyView.
        mWebview = new WebView(getActivity().getApplicationContext());
        mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        mWebview.setLayoutParams(webViewLayoutParams);
        mWebview.setWebViewClient(new MyWebViewClient());
        mWebview.setWebChromeClient(new WebChromeClient());
        mWebview.getSettings().setDefaultTextEncodingName("utf-8");
        // Wide viewport, overview mode and zoom are off, so the page lays out at device width with
        // a fixed scale.
        mWebview.getSettings().setUseWideViewPort(false);
        mWebview.getSettings().setLoadWithOverviewMode(false);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.getSettings().setSupportZoom(false);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setAllowFileAccess(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        mWebview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebview.getSettings().setDisplayZoomControls(false);

        // Force-dark follows the system night mode only where the WebView supports it; in night
        // mode only the page's own dark theme is applied, with no automatic darkening.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightMode) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    WebSettingsCompat.setForceDark(mWebview.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    WebSettingsCompat.setForceDark(mWebview.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                    WebSettingsCompat.setForceDarkStrategy(mWebview.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
                    break;
            }
        }

        return mWebview;
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Captured once as final so the bridge methods below can read the activity's challenge
        // fields later.
        final ChallengeBase challengeBase = (ChallengeBase) getActivity();

        // Exposed to page scripts as window.LfyHtmlChallenge; WebView runs these methods on a
        // background thread when JavaScript calls them.
        mWebview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            @Keep
            @KeepName
            public String getChallenge() {
                String result = challengeBase.getParam();

                return result;
            }

            @JavascriptInterface
            @Keep
            @KeepName
            public String getConfig() {
                // Builds the setup object the page parses: score and penalties, locale, challenge
                // type, ids, the last state and the local root folder.
                JSONObject config = new JSONObject();

                try {
                    config.put("score", challengeBase.mScore);
                    config.put("time_penalty", challengeBase.mTimePenalty);
                    config.put("score_penalty", challengeBase.mScorePenalty);
                    config.put("html_challenge_version", 5);
                    config.put("language_code", challengeBase.mGameLocale);
                    config.put("challenge_type", challengeBase.mChallengeType);
                    config.put("app_id", LfyMaster.getInstance().getAppId());
                    config.put("last_challenge_state", challengeBase.mState);
                    config.put("root_folder", LfyResource.getIndoorRootFolder(challengeBase.mGameId, challengeBase.mGameLocale));
                    config.put("locale_code", challengeBase.mGameLocale);
                    config.put("current_treasure_id", challengeBase.mTreasureId);
                    // In read-only mode, the state saved from the last challenge_completed URL is
                    // added. If none was saved, the value is null and org.json leaves the state
                    // key out.
                    if (challengeBase.isReadonly()) {
                        String state = PreferenceManager.getDefaultSharedPreferences(challengeBase).getString(getChallengePrefKey("challenge_state"), null);
                        config.put("state", state);
                    }
                } catch (JSONException ex) {

                }

                // A JSONException stops filling at that field, and the partial object is still
                // returned.
                return config.toString();
            }

            @JavascriptInterface
            @Keep
            @KeepName
            public void takePicture() {
                // Only starts the request; the photo path reaches the page later through
                // pictureTaken in onActivityResult.
                HTMLChallengePermissionsDispatcher.openCameraWithPermissionCheck(HTMLChallenge.this);
            }

            @JavascriptInterface
            @Keep
            @KeepName
            public void recordVideo(String videoQuality, String sizeLimit, String durationLimit) {
                // Arguments arrive as strings and are parsed here, so a non-numeric value throws
                // NumberFormatException before any capture starts; in recordVideo a zero size or
                // duration limit means that extra is not sent.
                mRecordVideoConfig = new RecordVideoConfig(Integer.parseInt(videoQuality), Integer.parseInt(sizeLimit), Integer.parseInt(durationLimit));
                HTMLChallengePermissionsDispatcher.recordVideoWithPermissionCheck(HTMLChallenge.this);
            }

            @JavascriptInterface
            @Keep
            @KeepName
            public String saveImage(String base64, String saveToGallery, String imageTitle) {
                // Uses the same getImageFile(…, true) call as openCamera and saveImageToGallery,
                // so saving overwrites an earlier photo at that path.
                File destFile = UploadPicture.getImageFile(HTMLChallenge.this, true);

                try {
                    Log.d(TAG, "saving image: " + base64);

                    // Strips a jpeg, png or jpg data-URL prefix, and any other input is decoded as
                    // raw Base64; replace removes every occurrence of the prefix, not just the
                    // leading one.
                    if (base64.startsWith("data:image/jpeg;base64,")) {
                        base64 = base64.replace("data:image/jpeg;base64,", "");
                    } else if (base64.startsWith("data:image/png;base64,")) {
                        base64 = base64.replace("data:image/png;base64,", "");
                    } else if (base64.startsWith("data:image/jpg;base64,")) {
                        base64 = base64.replace("data:image/jpg;base64,", "");
                    }

                    // Flag 0 is Base64.DEFAULT; invalid input throws IllegalArgumentException,
                    // which the IOException catch below does not handle.
                    byte[] decodedBytes = Base64.decode(base64, 0);
                    FileUtils.writeByteArrayToFile(destFile, decodedBytes);

                    // Only the exact string "1" triggers a gallery copy; the title is stored first
                    // because the save may run later, after a permission grant.
                    if (StringUtils.equalsIgnoreCase(saveToGallery, "1")) {
                        mImageTitle = imageTitle;
                        HTMLChallengePermissionsDispatcher.saveImageToGalleryWithPermissionCheck(HTMLChallenge.this);
                    }

                    // Shows the share item now that an image exists; posted because menu items
                    // must be changed on the UI thread.
                    mHandler.post(() -> mShareMenu.setVisible(true));

                    // The page receives the absolute path, or null when writing the file fails.
                    return destFile.getAbsolutePath();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                return null;
            }
        }, "LfyHtmlChallenge");

        StringBuilder url = new StringBuilder();
        url.append("file://");
        // The page file is challenges/<n>.html, where n is mChallengeTemplate when nonzero and
        // mChallengeType otherwise; for example, template 0 and type 12 loads challenges/12.html.
        url.append(LfyResource.getGuideFiles(challengeBase.mGameId, challengeBase.mGameLocale, String.format("challenges/%s.html", challengeBase.mChallengeTemplate != 0 ? challengeBase.mChallengeTemplate : challengeBase.mChallengeType)).getAbsolutePath());
        mWebview.loadUrl(url.toString());

        // A reopened finished challenge shows its stored result again unless the page asked for no
        // result UI; the default true covers challenges with no stored flag.
        if (challengeBase.isReadonly()) {
            boolean showResult = PreferenceManager.getDefaultSharedPreferences(challengeBase).getBoolean(getChallengePrefKey("challenge_show_ui"), true);
            if (showResult) {
                showResult(challengeBase.isSuccess(), challengeBase.mScore, getString(challengeBase.isSuccess() ? R.string.correct_answer : R.string.wrong_answer), null, null, null, false, true, true, null);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is destroyed and cleared, and the null checks in onActivityResult,
        // updatePagePadding and showResult cover callbacks that arrive after this.
        mWebview.destroy();
        this.mWebview = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_html_challenge, menu);

        mShareMenu = menu.findItem(R.id.btn_share);
        // Visibility is set from whether an image file exists, so a recreated menu keeps the share
        // item after a photo or save.
        mShareMenu.setVisible(UploadPicture.getImageFile(this, false) != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_share) {
            // A non-null file is shared through the app's file provider with authority
            // <package>.fileprovider.
            File file = UploadPicture.getImageFile(this, false);
            if (file == null) {
                return false;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, UploadPictureProvider.getUriForFile(requireContext(),
                LfyMaster.getInstance().getPackageName() + ".fileprovider", file));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));

            return true;
        }

        return false;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the photo from openCamera and 2 the video from recordVideo; cancelled
        // captures are ignored and the page gets no callback.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The captured photo goes through ImageUtil.getScaledBitmap with bounds 1024 by 1024
            // and is rewritten in place as JPEG at quality 80 on an IO thread; its path is then
            // passed to the page on the main thread.
            Single.fromCallable(() -> {
                File image = UploadPicture.getImageFile(HTMLChallenge.this, true);
                Bitmap scaledBitmap = ImageUtil.getScaledBitmap(image, 1024, 1024);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(image));

                return image.getAbsolutePath();
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((imagePath) -> {
                    // Checked because the view may have been destroyed while the image was being
                    // processed.
                    if (mWebview != null) {
                        // The path is placed inside a single-quoted JavaScript string literal.
                        mWebview.evaluateJavascript("pictureTaken('" + imagePath + "')", null);
                    }
                }, (throwable) -> Log.e(TAG, "processing captured image failed", throwable));
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // A video needs no processing, so the page is called back directly.
            File video = UploadPicture.getVideoFile(this, true);
            if (mWebview != null && video != null) {
                mWebview.evaluateJavascript("videoTaken('" + video.getAbsolutePath() + "')", null);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher handles only its own request codes, 5 to 7, and ignores all others.
        HTMLChallengePermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Converts pixel heights to CSS pixels by dividing by display density. For example, a 168 px
     * overlay action bar at density 3.0 gives a top padding of 56.0px; the bottom uses the given
     * height, which onPageFinished passes as 0.
     */
    private void updatePagePadding(int height) {
        if (mWebview != null) {
            int actionBarHeight = 0;
            if (mOverlayActionBar) {
                actionBarHeight = requireActivity() instanceof AppCompatActivity ? ((AppCompatActivity)requireActivity()).getSupportActionBar().getHeight() : requireActivity().getActionBar().getHeight();
            }
            String command = String.format("document.body.style.paddingBottom = '%spx';document.body.style.paddingTop = '%spx';",
                height / getResources().getDisplayMetrics().density,
                actionBarHeight / getResources().getDisplayMetrics().density);
            mWebview.evaluateJavascript(command, (ret) -> {});
        }
    }

    @Override
    public boolean skip() {
        // Asks the page to run skipChallenge; the script yields true if it ran, and false if it is
        // undefined or threw.
        mWebview.evaluateJavascript("try{skipChallenge();true}catch(ex){false}", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.i(TAG, "skipChallenge value: " + value);
                // Only when the page could not skip is a failed result reported natively, with
                // score -1 so showResult falls back to the activity's score, and with no result
                // UI.
                if ("false".equals(value)) {
                    showResult(false, -1, null, null, null, null, false, false, false, null);
                }
            }
        });
        // Returns true at once, before the page answers, since evaluation is asynchronous.
        return true;
    }

    /**
     * Intercepts every navigation the page starts, and returning true stops the WebView from
     * loading any of them; only cynovik: commands have an effect.
     */
    public class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) {
                return true;
            }

            Uri uri = Uri.parse(url);

            if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik") && StringUtils.equalsIgnoreCase(uri.getHost(), "challenge_completed")) {
                boolean isCorrect = StringUtils.equalsIgnoreCase(uri.getQueryParameter("correct"), "true");
                String state = uri.getQueryParameter("state");
                String nextChallengeState = uri.getQueryParameter("next_challenge_state");
                String description = uri.getQueryParameter("description");

                boolean hintUsed = StringUtils.equalsIgnoreCase(uri.getQueryParameter("hint_used"), "true");
                // show_result_ui is true unless it is exactly "false", case-insensitively, while
                // hint_used and keep_window_open are false unless "true".
                boolean showResultUi = !StringUtils.equalsIgnoreCase(uri.getQueryParameter("show_result_ui"), "false");
                boolean keepWindowOpen = StringUtils.equalsIgnoreCase(uri.getQueryParameter("keep_window_open"), "true");
                // -1 means no usable score; blank or non-numeric values leave it, and showResult
                // then uses the activity's score.
                int score = -1;
                String scoreStr = uri.getQueryParameter("score");
                if (StringUtils.isNotBlank(scoreStr)) {
                    try {
                        score = Integer.parseInt(scoreStr);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }

                // Saved before the result is shown so a later read-only opening can give the state
                // to getConfig and decide whether to show the result again.
                PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit()
                    .putString(getChallengePrefKey("challenge_state"), state)
                    .putBoolean(getChallengePrefKey("challenge_show_ui"), showResultUi)
                    .apply();

                showResult(isCorrect, score, getString(isCorrect ? R.string.correct_answer : R.string.wrong_answer), UploadPicture.getImageFile(HTMLChallenge.this, false), UploadPicture.getVideoFile(HTMLChallenge.this, false), description, hintUsed, showResultUi, keepWindowOpen, nextChallengeState);
            } else if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik") && StringUtils.equalsIgnoreCase(uri.getHost(), "go_back")) {
                ((ChallengeBase)requireActivity()).onClick(null);
            } else if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik") && StringUtils.equalsIgnoreCase(uri.getHost(), "close_challenge")) {
                ((ChallengeBase)requireActivity()).navUp();
            } else if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik") && StringUtils.equalsIgnoreCase(uri.getHost(), "disable_back_button")) {
                ((ChallengeBase)requireActivity()).mDisableBack = true;
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Padding is reapplied after each load because a new page's body starts with no
            // padding.
            updatePagePadding(0);
        }
    }

    /**
     * Called by the dispatcher once storage access is in place; passes mImageTitle as both of the
     * last two arguments.
     */
    void saveImageToGallery() {
        File imageFile = UploadPicture.getImageFile(this, true);
        SaveToGalleryService.saveToGallery(getActivity(),imageFile.getAbsolutePath(), mImageTitle, mImageTitle);
    }

    /**
     * The capture activity is given the output path, and its result arrives in onActivityResult
     * with request code 1.
     */
    void openCamera() {
        Intent captureIntent = new Intent(requireContext(), CaptureImageActivity.class);
        File outputFile = UploadPicture.getImageFile(this, true);
        captureIntent.putExtra("CaptureImageActivity_extra_file_path", outputFile.getAbsolutePath());
        startActivityForResult(captureIntent, 1);
    }

    void recordVideo() {
        Intent captureIntent = new Intent(requireContext(), CaptureVideoActivity.class);
        File outputFile = UploadPicture.getVideoFile(this, true);
        // The video intent uses the same extra key name as the image capture for its output path.
        captureIntent.putExtra("CaptureImageActivity_extra_file_path", outputFile.getAbsolutePath());

        // Without a config only the output path is sent, and zero limits are left out rather than
        // sent as zero.
        if (mRecordVideoConfig != null) {
            captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, mRecordVideoConfig.videoQuality);
            if (mRecordVideoConfig.sizeLimit != 0) {
                captureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, mRecordVideoConfig.sizeLimit);
            }
            if (mRecordVideoConfig.durationLimit != 0) {
                captureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mRecordVideoConfig.durationLimit);
            }
        }

        startActivityForResult(captureIntent, 2);
    }

    void onPermissionDenied() {
        showCameraPermissionDialog(false);
    }

    void onNeverAskAgain() {
        showCameraPermissionDialog(true);
    }

    /**
     * OK either opens the app's system settings page, after a never-ask-again denial, or requests
     * the camera permission again.
     */
    void showCameraPermissionDialog(final  boolean neverAsk) {
        new MaterialDialog(getContext(), MaterialDialog.getDEFAULT_BEHAVIOR())
            .title(R.string.dialog_title_permission_required, null)
            .message(R.string.dialog_message_camera_needed, null, null)
            .positiveButton(R.string.ok, null, (materialDialog) -> {
                if (neverAsk) {
                    Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appSettingsIntent.setData(Uri.fromParts("package", LfyMaster.getInstance().getPackageName(), null));
                    startActivity(appSettingsIntent);
                } else {
                    HTMLChallengePermissionsDispatcher.openCameraWithPermissionCheck(HTMLChallenge.this);
                }
                return null;
            })
            .show();
    }

    /**
     * When the result UI is shown, the WebView's bottom margin is set to 150 dp to leave room
     * below it, e.g. 450 px at density 3.0; everything is then passed to the activity.
     */
    private void showResult(boolean isCorrect, int score, String message, File imageFile, File videoFile, String description, boolean hintUsed, boolean showResult, boolean keepWindowOpen, String nextChallengeState) {
        if (mWebview != null && showResult) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mWebview.getLayoutParams();
            lp.bottomMargin = (int)(150* getResources().getDisplayMetrics().density);
            mWebview.requestLayout();
        }

        if (score < 0) {
            score = ((ChallengeBase)requireActivity()).mScore;
        }

        ((ChallengeBase)requireActivity()).showResult(isCorrect, score, message, imageFile, videoFile, description, hintUsed, showResult, keepWindowOpen, nextChallengeState);
    }

    /**
     * Keys values per game instance and challenge; e.g. key challenge_state, instance 7 and
     * challenge 42 give challenge_state_7_42, so separate plays keep separate state.
     */
    private String getChallengePrefKey(String key) {
        ChallengeBase activity = (ChallengeBase) getActivity();
        return String.format("%s_%s_%s", key, activity.mGameInstanceId, activity.mChallengeId);
    }

    /**
     * Holds the page's recordVideo arguments as parsed ints until the capture intent is built.
     */
    private static final class RecordVideoConfig {
        final int videoQuality;
        final int sizeLimit;
        final int durationLimit;

        public RecordVideoConfig(int videoQuality, int sizeLimit, int durationLimit) {
            this.videoQuality = videoQuality;
            this.sizeLimit = sizeLimit;
            this.durationLimit = durationLimit;
        }
    }
}
