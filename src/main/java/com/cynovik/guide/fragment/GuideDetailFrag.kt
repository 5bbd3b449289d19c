/*
 * Shows the details of one catalog guide, found by the id stored under ARG_GUIDE. The user can
 * download, start, buy, delete or listen to it for each locale. When the guide has a template id
 * and an index.html exists on disk, the whole screen is a WebView that talks through the
 * LfyGuideInfo JavaScript bridge and is refreshed by invalidateWebview. Otherwise a native layout
 * is inflated and its buttons are driven by resetInstall and resetAudio. Status and download
 * operations come from the FragCallback taken from the host in onAttach. Per-locale download
 * events arrive over RxJava subscriptions that selectLocale creates and onDestroyView disposes.
 */
package com.cynovik.guide.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.Keep
import androidx.core.graphics.TypefaceCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.facebook.common.statfs.StatFsHelper
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.common.annotation.KeepName
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cynovik.guide.BuildConfig
import com.cynovik.guide.Constants
import com.cynovik.guide.GuideApp
import com.cynovik.guide.R
import com.cynovik.guide.WebViewActivity
import com.cynovik.guide.game.Settings
import com.cynovik.guide.manager.EventUtil
import com.cynovik.guide.util.Log
import com.cynovik.guide.util.MaterialAlertDialogBuilder
import com.cynovik.guide.util.Utils
import com.cynovik.guide.view.CircleProgressBarDrawable
import com.cynovik.museum.fragment.FloorPlanFrag
import com.cynovik.sdk.core.LfyMaster
import com.cynovik.sdk.core.model.LfyCatalogItem
import com.cynovik.sdk.core.util.LfyResource

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.ObjectHelper

import java.io.File
import java.io.IOException
import java.util.Locale

import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.LocaleUtils
import org.apache.commons.lang3.StringUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles the install, delete and audio buttons in onClick. mGuide can be set beforehand by
 * newInstance and read from outside, but only this class replaces it.
 */
class GuideDetailFrag : Fragment(), View.OnClickListener {
    /**
     * Subscription to catalog updates. It is created in onAttach and disposed in onDetach, so it
     * lives longer than the view.
     */
    private var mCatalogSubscriber: Disposable? = null
    var mGuide: LfyCatalogItem? = null
        private set

    /**
     * Locale currently shown. Only selectLocale sets it, first from onViewCreated with the guide's
     * default locale. Install, audio and download size all act on this locale.
     */
    private var mSelectedLocale: LfyCatalogItem.LocaleResource? = null
    /**
     * Item and audio download subscriptions for mSelectedLocale. selectLocale replaces them on
     * every locale switch, and onDestroyView disposes them.
     */
    private var mItemDownloadSubscriber: Disposable? = null
    private var mAudioDownloadSubscriber: Disposable? = null

    private var mGuideTitle: TextView? = null
    private var mGuideSubtitle: TextView? = null
    private var mGuideLocation: TextView? = null
    /**
     * Filled only by initFlags in the old layout, keyed by locale code.
     */
    private var mFlags: HashMap<String?, View>? = null
    private var mBtnSelectLanguage: View? = null
    private var mBtnInstall: TextView? = null
    private var mIcInstalled: View? = null
    private var mBtnDeleteContent: TextView? = null
    private var mProgressInstall: ProgressBar? = null
    private var mBtnAudio: TextView? = null
    private var mBtnPlayAudio: ImageView? = null
    private var mProgressAudio: ProgressBar? = null
    /**
     * Host-supplied operations. This is null after onDetach; mItemDownloadConsumer checks for
     * that, but most other callers dereference it with !!, so they must only run while the
     * fragment is attached.
     */
    private var mCallback: FragCallback? = null
    /**
     * Non-null only in template mode. resetAudio returns at once while it is set, and resetInstall
     * forwards to invalidateWebview instead of touching native views.
     */
    private var mWebview: WebView? = null

    /**
     * Resources for a copy of the context configuration with the selected guide locale applied.
     * Button labels and icon strings therefore follow the guide language, not the device language.
     * This is null until selectLocale has run, and the reset methods read it with !!.
     */
    private var mLocalizedResource: Resources? = null

    /**
     * Main-thread handler. Methods of a WebView JavaScript interface are called on a WebView
     * background thread, so every bridge call that touches UI is posted here.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * States returned by FragCallback.getGuideStatus. resetInstall uses them to pick the install
     * button label and onInstallClicked uses them to pick the action. getUiData sends their names
     * to the web template as "state".
     */
    enum class GuideStatus {
        DOWNLOADED,
        UPGRADE_AVAILABLE,
        STARTING_DOWNLOAD,
        DOWNLOADING,
        UNZIPPING,
        AVAILABLE,
        BUY,
        CREATE_GAME
    }

    /**
     * The host must implement ActivityCallback; the cast throws ClassCastException otherwise. The
     * guide is looked up from ARG_GUIDE only when newInstance did not preset it. The method logs
     * an opened event, finishes the activity when the guide cannot be found, and then starts
     * listening for catalog updates.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val callback: ActivityCallback = context as ActivityCallback
        mCallback = callback.callback
        if (mGuide == null) {
            mGuide = LfyMaster.getInstance().catalogManager.findGuideById(
                arguments!!
                    .getString(ARG_GUIDE)
            )
        }
        // Only ItemType.OUTDOOR is logged as an outdoor guide; every other item type is logged as
        // INDOOR.
        mGuide?.let {
            EventUtil.logGuideOpened(context, it.id, if (it.itemType == LfyCatalogItem.ItemType.OUTDOOR)
                EventUtil.GuideType.OUTDOOR
            else
                EventUtil.GuideType.INDOOR)
        }
        mCallback = callback.callback
        if (mGuide == null) {
            if (context is Activity) {
                context.finish()
                return
            }
        }
        // Each catalog update looks up the guide again by id, so mGuide always holds the newest
        // catalog object. If the guide has disappeared from the catalog, the host activity is
        // finished instead.
        val observable = LfyMaster.getInstance().catalogManager.observeUpdates()
        mCatalogSubscriber = observable.observeOn(AndroidSchedulers.mainThread())
            .subscribe { manager: LfyMaster.LfyCatalogManager? ->
                val tmp = LfyMaster.getInstance().catalogManager.findGuideById(
                    arguments!!
                        .getString(ARG_GUIDE)
                )
                if (tmp == null) {
                    (context as Activity).finish()
                    return@subscribe
                }
                mGuide = tmp
                // Refreshes the install button, or the web page, for the new guide data.
                resetInstall()
            }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView() {
        val view = WebView(activity!!.applicationContext)
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        view.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Map links first target the maps app package. If that app is missing,
                // ActivityNotFoundException triggers a plain ACTION_VIEW that any capable app can
                // take.
                if (StringUtils.startsWithAny(url, "https://maps.google.com/", "https://www.google.com/maps")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.google.android.apps.maps"))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                    return true
                }
                // Any other http or https link opens in WebViewActivity with an empty title, and
                // the extra turns navigation up off.
                if (StringUtils.startsWithAny(url, "http://", "https://")) {
                    startActivity(WebViewActivity.createWithTitleAndUrl(requireContext(), "", url, false, false).putExtra("extra_disable_nav_up", true))
                    return true
                }
                // Remaining schemes, for example tel: or mailto:, go to whatever app handles them.
                // If no app does, the exception is only printed.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                return true
            }
        }
        view.webChromeClient = WebChromeClient()
        view.settings.defaultTextEncodingName = "utf-8"
        view.settings.useWideViewPort = false
        view.settings.loadWithOverviewMode = false
        view.settings.builtInZoomControls = false
        view.settings.setSupportZoom(false)
        view.settings.javaScriptCanOpenWindowsAutomatically = true
        view.settings.allowFileAccess = true
        view.settings.domStorageEnabled = true
        view.settings.javaScriptEnabled = true
        view.settings.allowFileAccessFromFileURLs = false
        view.settings.allowUniversalAccessFromFileURLs = false
        view.settings.displayZoomControls = false

        // Force dark follows the system night mode: off for NO or UNDEFINED, on for YES. Where the
        // strategy feature exists, darkening then comes only from the page's own dark styles, not
        // from algorithmic darkening.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            when (view.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    WebSettingsCompat.setForceDark(view.settings, WebSettingsCompat.FORCE_DARK_OFF)
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    WebSettingsCompat.setForceDark(view.settings, WebSettingsCompat.FORCE_DARK_ON)
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                        WebSettingsCompat.setForceDarkStrategy(view.settings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY)
                    }
                }
            }
        }
        mWebview = view
    }

    /**
     * Returns null when no guide is known. It returns the WebView when a template applies, and
     * otherwise inflates one of three native layouts. The new-layout flag wins; without it,
     * orientation is judged from display pixels, e.g. 1080×1920 gives the portrait layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returning null gives the fragment no view, and then onViewCreated is not called, so its
        // mGuide!! is not reached on this path.
        if (mGuide == null) return null
        // getHtmlUrl logs a warning when neither template location holds a file, and the native
        // layout is used.
        if (mGuide!!.templateId != 0 && getHtmlUrl() != null) {
            createWebView()
            return mWebview!!
        }

        val resources = resources
        val displayMetrics = resources.displayMetrics
        val contentView: View = when {
            BuildConfig.USE_NEW_GUIDE_DETAIL -> {
                inflater.inflate(R.layout.guide_detail_new, container, false)
            }
            displayMetrics.heightPixels > displayMetrics.widthPixels -> {
                //portrait
                Log.d(TAG, "portrait guide detail")
                inflater.inflate(R.layout.guide_detail, container, false)
            }
            else -> {
                Log.d(TAG, "portrait land short detail")
                inflater.inflate(R.layout.guide_detail_land, container, false)
            }
        }
        val game = mGuide!!.isGame
        val image = contentView.findViewById<SimpleDraweeView>(R.id.guide_image)

        val defaultImage = if (game) R.drawable.placeholder_game else R.drawable.placeholder_tour

        // Reuses a hierarchy the layout already supplies, or builds one. Either way a circular
        // progress drawable shows while loading, and the game or tour placeholder serves as both
        // placeholder and failure image.
        if (image.hierarchy == null) {
            val hierarchy = GenericDraweeHierarchyBuilder(resources)
                .setProgressBarImage(CircleProgressBarDrawable(), ScalingUtils.ScaleType.CENTER)
                .setPlaceholderImage(defaultImage, ScalingUtils.ScaleType.FIT_CENTER)
                .setFailureImage(defaultImage, ScalingUtils.ScaleType.FIT_CENTER)
                .build()
            image.hierarchy = hierarchy
        } else {
            image.hierarchy.setProgressBarImage(
                CircleProgressBarDrawable(),
                ScalingUtils.ScaleType.CENTER
            )
            image.hierarchy.setPlaceholderImage(defaultImage, ScalingUtils.ScaleType.FIT_CENTER)
            image.hierarchy.setFailureImage(defaultImage, ScalingUtils.ScaleType.FIT_CENTER)
        }
        val displayWidth = displayMetrics.widthPixels
        // Sizes the image request in one of four ways. isBotox asks for display width with height
        // 0 and attaches a listener. The new layout asks for display width by 3/4. Old portrait
        // sizes the frame up front. Old landscape waits for layout.
        if (GuideApp.isBotox()) {
            val controller = Fresco.newDraweeControllerBuilder()
                .setUri(mGuide!!.getImageUrl(displayWidth, 0))
                .setControllerListener(GuideDetailFragImageListener(image))
                .build()
            image.controller = controller
        } else if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            // E.g. a 1080 px display requests 1080×810.
            val w = displayWidth * 3 / 4
            image.setImageURI(mGuide!!.getImageUrl(displayWidth, w))
        } else if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            //portrait
            val params = (image.parent as View).layoutParams
            val parent = image.parent.parent as View
            // The image's parent gets half the grandparent's inner width, and its height follows
            // the 175:235 ratio. E.g. 1080 px with 40 px padding on each side gives width 500 and
            // height 500*235/175 = 671 after integer division.
            params.width =
                (displayMetrics.widthPixels - parent.paddingLeft - parent.paddingRight) / 2
            params.height = params.width * GUIDE_IMAGE_H / GUIDE_IMAGE_W
            image.setImageURI(mGuide!!.getImageUrl(params.width, params.height))
        } else {
            // In landscape the size is only known after layout. Callbacks where width and height
            // are unchanged are ignored, as are heights taller than the display.
            image.addOnLayoutChangeListener { _: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
                if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return@addOnLayoutChangeListener
                val h = bottom - top
                if (h > displayMetrics.heightPixels) {
                    return@addOnLayoutChangeListener
                }
                // A negative width is MATCH_PARENT or WRAP_CONTENT. The width is then derived from
                // the measured height, e.g. h = 600 gives 600*175/235 = 446.
                if (image.layoutParams.width < 0) {
                    val params = image.layoutParams
                    params.width = h * GUIDE_IMAGE_W / GUIDE_IMAGE_H
                    // Setting layout params again requests a new layout with the computed width.
                    // Posting it moves that request out of the layout pass currently running.
                    handler.post { image.layoutParams = image.layoutParams }
                }
                image.setImageURI(
                    Uri.parse(
                        mGuide!!.getImageUrl(
                            image.layoutParams.width,
                            h
                        )
                    )
                )
            }
        }
        // With isBotox the location count is shown as a bare number. Otherwise it is the bold icon
        // string followed by the count, rendered as HTML. selectLocale later redoes this with the
        // localized icon string.
        if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            val locations = contentView.findViewById<TextView>(R.id.location_numbers)
            if (GuideApp.isBotox()) {
                locations.text = mGuide!!.numberOfPoints.toString()
            } else {
                var text = String.format(
                    "<b>%s</b> %s",
                    getString(R.string.icon_locations),
                    mGuide!!.numberOfPoints
                )
                locations.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }
        // The challenge count is made visible only for games in the new layout with at least one
        // challenge. In any other case the view keeps the visibility given by its layout.
        if (game && BuildConfig.USE_NEW_GUIDE_DETAIL && mGuide!!.numberOfChallenges > 0) {
            contentView.findViewById<View>(R.id.challenge_numbers).visibility = View.VISIBLE
            if (GuideApp.isBotox()) {
                contentView.findViewById<TextView>(R.id.challenge_numbers).text =
                    mGuide!!.numberOfChallenges.toString()
            } else {
                val challenges = contentView.findViewById<TextView>(R.id.challenge_numbers)
                val text = String.format(
                    "<b>%s</b> %s",
                    getString(R.string.icon_challenges),
                    mGuide!!.numberOfChallenges
                )
                challenges.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }

        // With a sponsor, the new layout fills inline fields and hides each blank one, while the
        // old layout shows a button that opens SponsorFrag. Without a sponsor, all of those views
        // are hidden.
        val sponsor = mGuide!!.sponsor
        if (sponsor != null) {
            if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
                if (StringUtils.isNotBlank(sponsor.title)) {
                    contentView.findViewById<TextView>(R.id.sponsor_title).text = sponsor.title
                } else {
                    contentView.findViewById<View>(R.id.sponsor_title).visibility = View.GONE
                }
                if (StringUtils.isNotBlank(sponsor.subtitle)) {
                    contentView.findViewById<TextView>(R.id.sponsor_subtitle).text = sponsor.subtitle
                } else {
                    contentView.findViewById<View>(R.id.sponsor_subtitle).visibility = View.GONE
                }
                if (StringUtils.isNotBlank(sponsor.imageUrl)) {
                    // The picture is requested from a server stream URL built from server path,
                    // app id and sponsor id. sponsor.imageUrl only decides whether the image view
                    // stays visible.
                    contentView.findViewById<SimpleDraweeView>(R.id.sponsor_image).setImageURI(
                        String.format(
                            "%s/store/resource/stream/%s/sponsor/%s/",
                            LfyMaster.getInstance().serverPath,
                            GuideApp.getAppId(),
                            sponsor.id
                        )
                    )
                } else {
                    contentView.findViewById<View>(R.id.sponsor_image).visibility = View.GONE
                }
                if (StringUtils.isNotBlank(sponsor.description)) {
                    contentView.findViewById<TextView>(R.id.sponsor_description).text =
                        sponsor.description
                } else {
                    contentView.findViewById<View>(R.id.sponsor_description).visibility = View.GONE
                }
            } else {
                contentView.findViewById<View>(R.id.btn_sponsor).visibility = View.VISIBLE
                contentView.findViewById<View>(R.id.btn_sponsor)
                    .setOnClickListener {
                        // The sponsor page is added into R.id.main when the activity has that
                        // view, otherwise into R.id.guide_detail_content. It goes on the back
                        // stack so Back removes it again.
                        val id =
                            if (activity!!.findViewById<View?>(R.id.main) == null) R.id.guide_detail_content else R.id.main
                        fragmentManager!!
                            .beginTransaction()
                            .setCustomAnimations(
                                R.anim.push_down_in,
                                0,
                                0,
                                R.anim.push_down_out
                            )
                            .add(
                                id,
                                SponsorFrag.newInstance(mGuide!!.id),
                            )
                            .addToBackStack(null)
                            .commit()
                    }
            }
        } else {
            if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
                contentView.findViewById<View>(R.id.sponsor_title).visibility = View.GONE
                contentView.findViewById<View>(R.id.sponsor_subtitle).visibility = View.GONE
                contentView.findViewById<View>(R.id.sponsor_image).visibility = View.GONE
                contentView.findViewById<View>(R.id.sponsor_description).visibility = View.GONE
            } else {
                contentView.findViewById<View>(R.id.btn_sponsor).visibility = View.GONE
            }
        }
        // Stores the button and label views that selectLocale, resetInstall and resetAudio update,
        // and routes their clicks to onClick.
        mGuideTitle = contentView.findViewById(R.id.guide_title)
        mGuideSubtitle = contentView.findViewById(R.id.guide_subtitle)
        mGuideSubtitle!!.movementMethod = LinkMovementMethod.getInstance()
        mBtnInstall = contentView.findViewById(R.id.btn_install)
        mBtnInstall!!.setOnClickListener(this)
        mIcInstalled = contentView.findViewById(R.id.ic_installed)
        if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            mGuideLocation = contentView.findViewById(R.id.guide_location_name)
        } else {
            // In the old layout the install button gets a weight-500 typeface created from the
            // default family (null).
            mBtnInstall!!.typeface = TypefaceCompat.create(requireContext(), null, 500, false)
        }
        mBtnDeleteContent = contentView.findViewById(R.id.btn_delete_content)
        mBtnDeleteContent?.setOnClickListener(this)
        mProgressInstall = contentView.findViewById(R.id.progress_install)
        mBtnAudio = contentView.findViewById(R.id.btn_audio)
        mBtnAudio?.setOnClickListener(this)
        mBtnPlayAudio = contentView.findViewById(R.id.btn_play_audio)
        mBtnPlayAudio?.setOnClickListener(this)
        mProgressAudio = contentView.findViewById(R.id.progress_audio)

        if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            mBtnSelectLanguage = contentView.findViewById(R.id.btn_select_language)
            // The language picker is hidden when the guide has fewer than two locales. Otherwise
            // it opens a list of locale names, and GuideDetailFragLocaleListener handles the
            // choice.
            if (mGuide!!.locales.size < 2) {
                mBtnSelectLanguage!!.visibility = View.GONE
            } else {
                mBtnSelectLanguage!!.setOnClickListener {
                    MaterialDialog(it.context).apply {
                        listItems(items = mGuide!!.localeNames.toList(),
                            selection = GuideDetailFragLocaleListener(this@GuideDetailFrag))
                    }.show()
                }
            }
            // The map container is 16:9 of the display width, e.g. 1080 px gives 1080*9/16 = 607
            // px. The map fragment is added only if childFragmentManager does not already hold
            // one, as it does after recreation.
            contentView.findViewById<View>(R.id.guide_map_fragment).layoutParams.height =
                displayWidth * 9 / 16
            if (childFragmentManager.findFragmentById(R.id.guide_map_fragment) == null)
                childFragmentManager.beginTransaction()
                    .add(R.id.guide_map_fragment, GuideDetailMapFrag.newInstance(mGuide!!.id))
                    .commit()
        } else {
            // In the old layout, each locale becomes a tappable flag instead of a picker.
            val flagContainer = contentView.findViewById<LinearLayout>(R.id.guide_languages)
            initFlags(flagContainer)
        }
        return contentView
    }

    /**
     * Performs the action that fits the current status of the given locale. It is reached from the
     * native install button, from the bridge's "TOUR" button, and from gameStarted or gameLocked
     * through performClick.
     */
    private fun onInstallClicked(localeResource: LfyCatalogItem.LocaleResource) {
        when (mCallback!!.getGuideStatus(this, localeResource)) {
            GuideStatus.DOWNLOADED -> {
                mCallback!!.startGuide(this, localeResource)
            }
            // Upgrade downloads again with the storage check skipped (true). Skip starts the
            // installed version. Cancel does nothing.
            GuideStatus.UPGRADE_AVAILABLE -> {
                MaterialDialog(activity!!).apply {
                    title(R.string.dialog_title_upgrade_available)
                    positiveButton(R.string.upgrade) {
                        downloadGuide(localeResource, true)
                    }
                    negativeButton(R.string.cancel)
                    neutralButton(R.string.skip) {
                        mCallback!!.startGuide(this@GuideDetailFrag, localeResource)
                    }
                }.show()
            }
            GuideStatus.STARTING_DOWNLOAD,
            GuideStatus.DOWNLOADING -> {
                // Shown with childFragmentManager because CancelDownloadFrag casts parentFragment
                // back to this class.
                CancelDownloadFrag.newInstance(localeResource).show(childFragmentManager, "dialog_cancel_download")
            }
            GuideStatus.CREATE_GAME -> {
                if (mGuide!!.isOutdoorGame && GuideApp.isLauschtour()) {
                    mBtnInstall?.setText(R.string.title_starting_game)
                }
                // Disabling prevents repeated game creation. resetInstall re-enables the button
                // when it runs again.
                mBtnInstall?.isEnabled = false
                mCallback!!.createGameInstance(this)
            }
            // A first install goes through checkDownloadSpace. For UNZIPPING and any other status,
            // nothing happens.
            GuideStatus.AVAILABLE -> downloadGuide(localeResource, false)
            GuideStatus.BUY -> mCallback!!.buyGuide(guide)
            else -> {}
        }
    }

    /**
     * The message shows the cached size in megabytes, e.g. 52428800 bytes gives 50.0. The actual
     * deletion is done by GuideDetailFragDeleteListener.
     */
    private fun showDeleteDialog() {
        val downloadManager = LfyMaster.getInstance().downloadManager
        MaterialDialog(requireContext()).apply {
            title(R.string.dialog_title_delete_content)
            message(text = getString(R.string.dialog_message_delete_content,
                downloadManager.getCachedGuideSize(mGuide) / 1024f / 1024f))
            negativeButton(R.string.cancel)
            positiveButton(R.string.ok, click = GuideDetailFragDeleteListener(downloadManager, this@GuideDetailFrag))
        }.show()
    }

    /**
     * Posts to the main thread and calls the page's invalidate() with fresh UI JSON. Errors thrown
     * inside the page are caught and logged to the browser console, and the result is ignored.
     * Without a WebView nothing happens.
     */
    private fun invalidateWebview() {
        handler.post {
            mWebview?.evaluateJavascript(
                "try { invalidate(${getUiData()}); } catch (ex) { console.log(ex); }",
            ) {
            }
        }
    }

    /**
     * Builds the JSON for the template, e.g.
     * {"data":[{"language_code":"en","state":"AVAILABLE","download_progress":0}],"default_locale_code":"en","price":…}.
     * It has one entry per locale in the iteration order of mGuide.locales, and returns "{}" when
     * no guide is set.
     */
    private fun getUiData(): String {
        if (mGuide == null) return "{}"
        val uiData = JSONArray()
        mGuide!!.locales.forEach {
            val obj = JSONObject()
            obj.put("language_code", it.key)
            obj.put("state", mCallback!!.getGuideStatus(this, it.value).name)
            obj.put("download_progress", mCallback!!.downloadManager.getItemDownloadProgress(mGuide, it.value))
            uiData.put(obj)
        }
        val paymentManager = LfyMaster.getInstance().paymentManager
        val uiDataObj = JSONObject()
        uiDataObj.put("data", uiData)
        uiDataObj.put("default_locale_code", mGuide!!.defaultLocale.localeCode)
        uiDataObj.put("price", paymentManager.getPriceDisplay(mGuide))

        return uiDataObj.toString()
    }

    /**
     * For a guide with a test code, voucher code or test game info, test-guides/<id>/index.html
     * under the files root is tried first. Otherwise, or when that file is missing, the catalog's
     * tours/<id>/index.html is used. The absolute path is returned only if that file exists, else
     * null.
     */
    private fun getHtmlUrl(): String? {
        var path: String? = null
        if (StringUtils.isNotBlank(mGuide?.testCode)
            || StringUtils.isNotBlank(mGuide?.voucherCode)
            || mGuide?.gameInfo?.isTest == true) {
            path = LfyResource.getFilesRootPath().absolutePath + "/test-guides/${mGuide!!.id}/index.html"
        }
        if (path == null || !(File(path).isFile)) {
            path = LfyResource.getCatalogPathFor("tours/${mGuide!!.id}/index.html").absolutePath
        }

        return if (path != null && File(path).isFile) path else {
            Log.w(TAG, "cannot load guide detail template")
            null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Selecting the default locale fills the labels, builds mLocalizedResource and subscribes
        // to its downloads before anything reads them.
        selectLocale(mGuide!!.defaultLocale)
        resetAudio()
        // The bridge is registered before loadUrl because an added interface only becomes visible
        // to the page on the next load.
        mWebview?.addJavascriptInterface(object {
            @KeepName
            @Keep
            @JavascriptInterface
            fun onButtonClicked(buttonType: String, languageCode: String) {
                // The bridge method runs off the main thread, so the UI action is posted. "DELETE"
                // opens the delete dialog, "TOUR" runs the install action for the given language
                // code, and anything else is only logged.
                handler.post {
                    if (buttonType == "DELETE") {
                        showDeleteDialog()
                    } else if (buttonType == "TOUR") {
                        val locale = mGuide!!.getLocale(languageCode)!!
                        onInstallClicked(locale)
                    } else {
                        Log.w(TAG, "unknown button: $buttonType")
                    }
                }
            }

            @KeepName
            @Keep
            @JavascriptInterface
            fun getTour() = mGuide!!.originalJson

            @KeepName
            @Keep
            @JavascriptInterface
            fun getDefaultLanguageCode() = mGuide!!.defaultLocale.localeCode

            @KeepName
            @Keep
            @JavascriptInterface
            fun getUiData(): String {
                val data = this@GuideDetailFrag.getUiData()
                handler.postDelayed({ invalidateWebview() }, 100)
                return data
            }

            @KeepName
            @Keep
            @JavascriptInterface
            fun onReady() {

            }
        }, "LfyGuideInfo")
        mWebview?.loadUrl("file://${getHtmlUrl()}")
    }

    /**
     * Null is ignored. The method updates title, subtitle and location texts, and rebuilds
     * mLocalizedResource. It forwards the locale to the map fragment, re-subscribes both download
     * streams for this locale, and finally refreshes the audio and install controls.
     */
    fun selectLocale(locale: LfyCatalogItem.LocaleResource?) {
        if (locale == null) return
        if (BuildConfig.USE_NEW_GUIDE_DETAIL) {
            if (mBtnSelectLanguage is TextView) {
                (mBtnSelectLanguage as TextView).text = locale.localeName
            }
            if (StringUtils.isNotBlank(locale.locationName)) {
                mGuideLocation?.visibility = View.VISIBLE
                mGuideLocation?.text = locale.locationName
            } else {
                mGuideLocation?.visibility = View.GONE
                mGuideLocation?.text = ""
            }
        }
        mGuideTitle?.text = locale.title
        if (StringUtils.isNotBlank(locale.subtitle)) {
            mGuideSubtitle?.visibility = View.VISIBLE
            mGuideSubtitle?.text = Utils.getTextOrHtml(locale.subtitle)
        } else {
            mGuideSubtitle?.visibility = View.GONE
            mGuideSubtitle?.text = ""
        }
        mSelectedLocale = locale

        val ctx = requireContext()
        // Copies the current configuration with the guide locale applied, e.g. "de_AT" in
        // LocaleUtils' underscore format. If parsing fails, the error is printed and the device
        // locale stays in the copy.
        val conf =
            Configuration(ctx.resources.configuration).also { conf ->
                try {
                    conf.setLocale(LocaleUtils.toLocale(locale.localeCode))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        mLocalizedResource = ctx.createConfigurationContext(conf).resources


        // The counts are re-rendered with strings from the localized resources. The views are
        // found through getView, so this is a no-op in template mode or when the view is missing.
        if (GuideApp.isBotox()) {
            view?.findViewById<TextView>(R.id.location_numbers)?.text =
                mGuide!!.numberOfPoints.toString()
            view?.findViewById<TextView>(R.id.challenge_numbers)?.text =
                mGuide!!.numberOfChallenges.toString()
        } else {
            var text: String?
            view?.findViewById<TextView>(R.id.location_numbers)?.let {
                text =
                    String.format("<b>%s</b> %s",
                        mLocalizedResource!!.getString(R.string.icon_locations),
                        mGuide!!.numberOfPoints)
                it.text = HtmlCompat.fromHtml(text!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            view?.findViewById<TextView>(R.id.challenge_numbers)?.let {
                text =
                    String.format("<b>%s</b> %s",
                        mLocalizedResource!!.getString(R.string.icon_challenges),
                        mGuide!!.numberOfChallenges)
                it.text = HtmlCompat.fromHtml(text!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }
        mBtnDeleteContent?.text = mLocalizedResource!!.getString(R.string.menu_delete_content)
        // A map fragment exists only in the new layout; otherwise this finds null and is skipped.
        val floorplanFrag =
            childFragmentManager.findFragmentById(R.id.guide_map_fragment) as GuideDetailMapFrag?
        floorplanFrag?.selectLocale(mSelectedLocale)
        // The old stream is disposed first so events for the previous locale stop reaching the
        // consumers. The observe methods may return null, in which case no new subscription is
        // made.
        mItemDownloadSubscriber?.dispose()
        val itemSubscriber = mCallback!!.downloadManager.observeItemDownload(mGuide,
            mSelectedLocale)
        if (itemSubscriber !== null) {
            mItemDownloadSubscriber =
                itemSubscriber.observeOn(AndroidSchedulers.mainThread()).subscribe(
                    mItemDownloadConsumer)
        }
        mAudioDownloadSubscriber?.dispose()
        val audioSubscriber = mCallback!!.downloadManager.observeAudioDownload(mGuide, mSelectedLocale)
        if (audioSubscriber !== null) {
            mAudioDownloadSubscriber = audioSubscriber.observeOn(AndroidSchedulers.mainThread()).subscribe(
                mAudioDownloadConsumer)
        }
        resetAudio()
        resetInstall()
    }

    /**
     * Works only in the native layout. Without an audio URL every audio control is hidden.
     * Otherwise there are four states: a running download shows the spinner and disables the
     * buttons; playing shows the "playing" label with image level 1; a downloaded file shows the
     * play label; anything else shows the download label.
     */
    private fun resetAudio() {
        if (mWebview != null) return
        if (mSelectedLocale?.audioUrl != null) {
            mBtnAudio!!.visibility = View.VISIBLE
            mBtnPlayAudio?.visibility = View.VISIBLE
            if (mCallback!!.downloadManager.isDownloadingAudio(mGuide, mSelectedLocale)) {
                mProgressAudio!!.visibility = View.VISIBLE
                mBtnAudio!!.text = mLocalizedResource!!.getString(R.string.btn_guide_audio)
                mBtnAudio!!.isEnabled = false
                mBtnPlayAudio?.isEnabled = false
                mBtnPlayAudio?.setImageLevel(0)
            } else if (mCallback!!.isAudioPlaying(this, mSelectedLocale)) {
                mProgressAudio!!.visibility = View.GONE
                mBtnAudio!!.text = mLocalizedResource!!.getString(R.string.audio_playing)
                mBtnAudio!!.isEnabled = true
                mBtnPlayAudio?.setImageLevel(1)
                mBtnPlayAudio?.isEnabled = true
            } else if (mCallback!!.downloadManager.isDownloadedAudio(mGuide, mSelectedLocale)) {
                mProgressAudio!!.visibility = View.GONE
                mBtnAudio!!.text =
                    if (GuideApp.isLauschtour()) mLocalizedResource!!.getString(R.string.btn_guide_audio) else mLocalizedResource!!.getString(
                        R.string.audio_play)
                mBtnAudio!!.isEnabled = true
                mBtnPlayAudio?.setImageLevel(0)
                mBtnPlayAudio?.isEnabled = true
            } else {
                mProgressAudio!!.visibility = View.GONE
                mBtnAudio!!.text = mLocalizedResource!!.getString(R.string.btn_guide_audio)
                mBtnPlayAudio?.setImageLevel(0)
            }
        } else {
            mProgressAudio!!.visibility = View.GONE
            mBtnAudio!!.visibility = View.GONE
            mBtnPlayAudio?.visibility = View.GONE
        }
    }

    /**
     * Adds a size suffix only for downloads larger than 1 MiB, and returns "" otherwise. It is
     * rounded with Math.rint (ties to even), e.g. 15,990,784 bytes = 15.25 MB gives " 15 MB". The
     * old layout puts the suffix on a new line.
     */
    fun getDownloadSize(): String {
        val size = mSelectedLocale!!.downloadSize
        var sizeText = ""
        if (size > 1024 * 1024) {
            sizeText = String.format(Locale.US,
                if (BuildConfig.USE_NEW_GUIDE_DETAIL) " %.0f MB" else "\n%.0f MB",
                Math.rint(size.toDouble() / 1024.0 / 1024.0))
        }
        return sizeText
    }

    /**
     * In template mode this only pushes state to the page; without a native install button it does
     * nothing. The delete button and installed icon show whether the guide is downloaded at all,
     * checked without a locale. The label and progress then follow the status of the selected
     * locale.
     */
    fun resetInstall() {
        if (mWebview != null) {
            invalidateWebview()
            return
        }
        if (mBtnInstall == null) return
        val downloaded = LfyMaster.getInstance().downloadManager.isDownloadedItem(mGuide)
        mBtnDeleteContent?.visibility = if (downloaded) View.VISIBLE else View.GONE
        mIcInstalled?.visibility = if (downloaded) View.VISIBLE else View.GONE
        val previousText = mBtnInstall!!.text
        when (mCallback!!.getGuideStatus(this, mSelectedLocale)) {
            // For both DOWNLOADED and UPGRADE_AVAILABLE the button starts the guide. isLauschtour
            // picks among start game, join game and start tour labels; otherwise the label is a
            // generic start.
            GuideStatus.DOWNLOADED, GuideStatus.UPGRADE_AVAILABLE -> {
                if (GuideApp.isLauschtour()) {
                    if (mGuide!!.isOutdoorGame) {
                        mBtnInstall!!.text =
                            mLocalizedResource!!.getString(if (mGuide!!.isOffline) R.string.btn_start_game else R.string.btn_join_game)
                    } else if (mGuide!!.isGame) {
                        mBtnInstall!!.text = mLocalizedResource!!.getString(R.string.btn_start_game)
                    } else {
                        mBtnInstall!!.text = mLocalizedResource!!.getString(R.string.btn_start_tour)
                    }
                } else {
                    mBtnInstall!!.text = mLocalizedResource!!.getString(R.string.btn_start)
                }
                mBtnInstall!!.isEnabled = true
                mProgressInstall!!.visibility = View.GONE
                mIcInstalled?.visibility = View.VISIBLE
            }
            GuideStatus.AVAILABLE -> {
                mBtnInstall!!.text =
                    mLocalizedResource!!.getString(R.string.btn_install) + this.getDownloadSize()
                mBtnInstall!!.isEnabled = true
                mProgressInstall!!.visibility = View.GONE
            }
            GuideStatus.STARTING_DOWNLOAD -> {
                mBtnInstall!!.text =
                    mLocalizedResource!!.getString(R.string.dialog_download_starting)
                mBtnInstall!!.isEnabled = true
                mProgressInstall!!.visibility = View.VISIBLE
                mProgressInstall!!.progress = 0
            }
            GuideStatus.DOWNLOADING -> {
                mBtnInstall!!.text =
                    mLocalizedResource!!.getString(R.string.dialog_downloading_tour)
                mBtnInstall!!.isEnabled = true
                mProgressInstall!!.visibility = View.VISIBLE
                // The download fills only 90% of the bar, e.g. 50% downloaded shows 45. UNZIPPING
                // pins the bar at 90 and disables the button.
                mProgressInstall!!.progress =
                    (mCallback!!.downloadManager.getItemDownloadProgress(mGuide,
                        mSelectedLocale) * 0.9).toInt()
            }
            GuideStatus.UNZIPPING -> {
                mBtnInstall!!.text =
                    mLocalizedResource!!.getString(R.string.dialog_downloading_tour)
                mBtnInstall!!.isEnabled = false
                mProgressInstall!!.visibility = View.VISIBLE
                mProgressInstall!!.progress = 90
            }
            GuideStatus.BUY -> {
                // For a paid guide the button text is the formatted price from the payment
                // manager.
                val price = LfyMaster.getInstance().paymentManager.getPriceDisplay(mGuide)
                mBtnInstall!!.text = price
                mBtnInstall!!.isEnabled = true
                mProgressInstall!!.visibility = View.GONE
            }
            GuideStatus.CREATE_GAME -> {
                if (GuideApp.isLauschtour()) {
                    mBtnInstall!!.text =
                        mLocalizedResource!!.getString(if (mGuide!!.isOffline) R.string.btn_start_game else R.string.btn_join_game)
                } else {
                    // This checks whether the selected locale is downloaded, and picks "start
                    // game" or "install" plus the size accordingly.
                    val downloaded1 =
                        LfyMaster.getInstance().downloadManager.isDownloadedItem(mGuide,
                            mSelectedLocale)
                    if (downloaded1) {
                        mBtnInstall!!.text =
                            mLocalizedResource!!.getString(R.string.btn_start_game)
                    } else {
                        mBtnInstall!!.text =
                            mLocalizedResource!!.getString(R.string.btn_install) + this.getDownloadSize()
                    }
                }
                mBtnInstall!!.isEnabled = true
                mProgressInstall!!.visibility = View.GONE
            }
        }

        // Announces the label to accessibility services only when it actually changed, compared
        // without regard to case.
        if (!StringUtils.equalsIgnoreCase(previousText, mBtnInstall!!.text)) {
            mBtnInstall!!.announceForAccessibility(mBtnInstall!!.text)
        }
    }

    /**
     * Spacing is 10 dp with more than four locales, else 30 dp, converted to pixels. E.g. density
     * 2.0 with five locales gives 20 px, split 10 px to each side of every flag.
     */
    private fun initFlags(flagContainer: LinearLayout) {
        val locales = mGuide!!.locales

        val flagMargin = if (locales.size > 4) 10 else 30
        val margin = flagMargin * resources.displayMetrics.density

        mFlags = HashMap(locales.size)
        for (locale in locales.values) {
            mFlags!![locale.localeCode] = getFlag(flagContainer, locale, margin.toInt())
        }
    }

    /**
     * Creates one flag for a locale. A code missing from Constants.FLAG_IMAGES logs an error and
     * uses R.drawable.en. Each flag is inserted at index 0, so the row shows the locales in
     * reverse iteration order. The tag carries the locale for mFlagListener.
     */
    private fun getFlag(
        flagContainer: LinearLayout,
        locale: LfyCatalogItem.LocaleResource,
        margin: Int
    ): View {
        val flag: ImageView = ImageView(flagContainer.context)
        if (Constants.FLAG_IMAGES.containsKey(locale.localeCode)) {
            flag.setImageResource(Constants.FLAG_IMAGES[locale.localeCode]!!)
        } else {
            Log.e(TAG, "Cannot get flag for: " + locale.localeCode)
            flag.setImageResource(R.drawable.en)
        }
        flag.contentDescription = locale.localeName
        flag.scaleType = ImageView.ScaleType.FIT_XY
        flag.adjustViewBounds = true
        val layoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
        layoutParams.leftMargin = margin / 2
        layoutParams.rightMargin = margin / 2
        flagContainer.addView(flag, 0, layoutParams)
        flag.tag = locale
        flag.setOnClickListener(mFlagListener)
        return flag
    }

    /**
     * Disposes the per-view subscriptions, destroys the WebView and drops every view reference.
     * After this, resetInstall returns early because mBtnInstall is null.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mItemDownloadSubscriber?.dispose()
        mItemDownloadSubscriber = null
        mAudioDownloadSubscriber?.dispose()
        mAudioDownloadSubscriber = null
        mWebview?.destroy()
        mWebview = null
        mGuideTitle = null
        mGuideSubtitle = null
        mGuideLocation = null
        mFlags = null
        mBtnSelectLanguage = null
        mBtnInstall = null
        mBtnDeleteContent = null
        mProgressInstall = null
        mBtnAudio = null
        mBtnPlayAudio = null
        mProgressAudio = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Looks up the guide again from the arguments, replacing any preset object, and finishes
        // the host activity when it is missing.
        mGuide = LfyMaster.getInstance().catalogManager.findGuideById(requireArguments().getString(ARG_GUIDE))
        if (mGuide == null) {
            requireActivity().finish()
        }
    }

    /**
     * Brings both controls in line with the callback state, which may have changed while the
     * fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        resetAudio()
        resetInstall()
    }

    /**
     * Clears the guide and callback. The catalog subscription is disposed here, not in
     * onDestroyView, because it was created in onAttach.
     */
    override fun onDetach() {
        super.onDetach()
        mGuide = null
        mCallback = null
        mCatalogSubscriber?.dispose()
    }

    @SuppressLint("ApplySharedPref")
    override fun onClick(v: View) {
        if (v === mBtnAudio || v === mBtnPlayAudio) {
            if (mCallback!!.isAudioPlaying(this, mSelectedLocale)) {
                if (GuideApp.isLauschtour()) {
                    mBtnAudio!!.text = mLocalizedResource!!.getText(R.string.btn_guide_audio)
                } else {
                    mBtnAudio!!.text = mLocalizedResource!!.getText(R.string.audio_play)
                }
                mBtnPlayAudio?.setImageLevel(0)
                mCallback!!.pauseAudio(this, mSelectedLocale)
            } else if (mCallback!!.downloadManager.isDownloadedAudio(mGuide, mSelectedLocale)) {
                mBtnAudio!!.text = mLocalizedResource!!.getText(R.string.audio_playing)
                mBtnPlayAudio?.setImageLevel(1)
                mCallback!!.playAudio(this, mSelectedLocale)
            } else {
                mProgressAudio!!.visibility = View.VISIBLE
                mBtnAudio!!.text = mLocalizedResource!!.getText(R.string.btn_guide_audio)
                mBtnPlayAudio?.setImageLevel(0)

                // A finished audio download starts playback and an error shows the network dialog,
                // both through mAudioDownloadConsumer. If downloadAudio returns null, the field
                // becomes null.
                mAudioDownloadSubscriber =
                    mCallback!!.downloadManager.downloadAudio(mGuide, mSelectedLocale)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribe(
                            mAudioDownloadConsumer)

            }
        } else if (v === mBtnInstall) {
            onInstallClicked(mSelectedLocale!!)
        } else if (v === mBtnDeleteContent) {
            showDeleteDialog()
        }
    }

    /**
     * Asks for 50 MiB plus twice the download size, e.g. a 100 MiB guide needs 250 MiB free on
     * external storage. When that is short it shows a dialog and returns false. "Download anyway"
     * calls downloadGuide with the check skipped, so the dialog does not reappear.
     */
    private fun checkDownloadSpace(locale: LfyCatalogItem.LocaleResource): Boolean {
        val helper = StatFsHelper.getInstance()
        val availableBytes = helper.getFreeStorageSpace(StatFsHelper.StorageType.EXTERNAL)
        val minimumNeed = 50 * 1024 * 1024 //minimum 50MB free space
        val downloadSize = locale.downloadSize //total guide
        val recommendedNeed = minimumNeed + 2 * downloadSize //twice the download size plus the minimum
        if (recommendedNeed > availableBytes) {
            //storage not enough
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.dialog_title_storage_almost_full)
                .setMessage(getString(R.string.dialog_message_storage_almost_full, availableBytes / 1024f / 1024f))
                .setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss() }
                .setPositiveButton(R.string.download_anyway) { dialog: DialogInterface, _: Int ->
                    downloadGuide(locale, true)
                    dialog.dismiss()
                }.show()
            return false
        }
        return true
    }

    /**
     * Sets the button and bar to "starting" at once, and notifies the page, before any download
     * event arrives. The purchase receipt and store name are passed to the download manager; the
     * resulting stream replaces mItemDownloadSubscriber if one is returned.
     */
    private fun downloadGuide(locale: LfyCatalogItem.LocaleResource, ignoreStorageFull: Boolean) {
        if (!ignoreStorageFull) {
            if (!this.checkDownloadSpace(locale)) return
        }
        mBtnInstall?.setText(R.string.dialog_download_starting)
        mProgressInstall?.visibility = View.VISIBLE
        mProgressInstall?.progress = 0
        invalidateWebview()

        val paymentManager = LfyMaster.getInstance().paymentManager
        val token = paymentManager.getReceiptForProduct(mGuide)
        val downloadSubscriber = mCallback!!.downloadManager.downloadItem(
            mGuide,
            locale,
            paymentManager.storeName,
            token
        )
        if (downloadSubscriber !== null) {
            mItemDownloadSubscriber =
                downloadSubscriber.observeOn(AndroidSchedulers.mainThread()).subscribe(
                    mItemDownloadConsumer)
        }
    }

    /**
     * Events are ignored after onDetach. An error shows a dialog, progress moves the bar, and a
     * finished indoor guide clears FloorPlanFrag's progress. Every event then ends in
     * resetInstall.
     */
    private val mItemDownloadConsumer =
        Consumer { event: LfyMaster.DownloadEvent? ->
            if (mCallback == null) return@Consumer
            if (event is LfyMaster.DownloadEventError) {
                guideDownloadError(event)
            } else if (event is LfyMaster.DownloadEventProgress) {
                guideDownloadProgress((event as LfyMaster.DownloadEventProgress).progress.toInt())
            } else if (event is LfyMaster.DownloadEventFinish) {
                if (mGuide!!.itemType == LfyCatalogItem.ItemType.INDOOR) {
                    FloorPlanFrag.clearProgress(activity)
                }
            }
            resetInstall()
        }

    /**
     * Reacts only to finish, which plays the audio, and to error, which shows the dialog. Progress
     * events are ignored.
     */
    private val mAudioDownloadConsumer = Consumer { event: LfyMaster.DownloadEvent? ->
        if (event is LfyMaster.DownloadEventFinish) {
            audioDownloaded()
        } else if (event is LfyMaster.DownloadEventError) {
            audioDownloadFail()
        }
    }

    /**
     * Non-null view of mGuide; it throws a NullPointerException once onDetach has cleared the
     * guide.
     */
    val guide: LfyCatalogItem
        get() = mGuide!!

    private fun audioDownloaded() {
        mCallback?.playAudio(this, mSelectedLocale)
        resetAudio()
    }

    fun audioDownloadFail() {
        resetAudio()
        // show throws IllegalStateException when the fragment manager has already saved state;
        // that case is ignored and no dialog is shown.
        try {
            NetworkErrorDialog().show(fragmentManager!!, "error_dialog")
        } catch (ise: IllegalStateException) {
        }
    }

    fun audioPlayed(@Suppress("UNUSED_PARAMETER") locale: LfyCatalogItem.LocaleResource) {
        resetAudio()
    }

    fun guideDownloadProgress(progress: Int) {
        // Uses the same 90% scaling as resetInstall's DOWNLOADING branch, e.g. 80 gives 72.
        mProgressInstall?.progress = (progress * 0.9).toInt()
        invalidateWebview()
    }

    fun guideDownloadError(error: LfyMaster.DownloadEventError) {
        // Records the exception in Crashlytics when one is attached, otherwise logs just the error
        // code.
        if (error.error != null) {
            FirebaseCrashlytics.getInstance().recordException(error.error!!)
        } else {
            FirebaseCrashlytics.getInstance().log("guide download error: " + error.errorCode)
        }

        try {
            // Error code -2 shows StorageFullDialog; every other code shows NetworkErrorDialog.
            val dialog: DialogFragment = if (error.errorCode == -2) {
                StorageFullDialog()
            } else {
                NetworkErrorDialog()
            }
            dialog.show(fragmentManager!!, "error_dialog")
        } catch (ise: IllegalStateException) {
        }
    }

    /**
     * A failed start of a non-indoor guide shows the no-network message and stops. On success, a
     * game's invitation code is saved and the install button is clicked again, so onInstallClicked
     * acts on the refreshed status.
     */
    fun gameStarted(status: Boolean) {
        resetInstall()
        if (!status && mGuide!!.itemType != LfyCatalogItem.ItemType.INDOOR) {
            try {
                NetworkErrorDialog().setNoNetworkErrorMessage(R.string.dialog_no_network_general_error_message)
                    .show(parentFragmentManager, "error_dialog")
            } catch (ignore: IllegalStateException) {
            }
            return
        }
        if (mGuide!!.isGame && mGuide!!.gameInfo != null) {
            Settings.getInstance().saveInvitationCode(mGuide!!.gameInfo!!.invitationCode)
        }
        mBtnInstall?.performClick()
    }

    /**
     * An indoor guide refreshes and clicks install again. Any other guide refreshes and then opens
     * RedeemFragment over android.R.id.content. commitAllowingStateLoss lets that commit run even
     * after state was saved.
     */
    fun gameLocked() {
        if (mGuide!!.itemType == LfyCatalogItem.ItemType.INDOOR) {
            resetInstall()
            mBtnInstall?.performClick()
        } else {
            resetInstall()
            fragmentManager!!.beginTransaction()
                .add(android.R.id.content, RedeemFragment(), "redeem_fragment")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Operations the host provides for guide status, starting, buying, game creation and audio. It
     * also exposes the download manager this fragment uses for progress and streams.
     */
    interface FragCallback : NicknameDialog.NicknameCallback {
        fun startGuide(fragment: GuideDetailFrag, localeResource: LfyCatalogItem.LocaleResource)
        fun createGameInstance(fragment: GuideDetailFrag)
        fun getGuideStatus(
            fragment: GuideDetailFrag,
            locale: LfyCatalogItem.LocaleResource?
        ): GuideStatus

        fun isAudioPlaying(
            fragment: GuideDetailFrag, locale: LfyCatalogItem.LocaleResource?
        ): Boolean

        fun pauseAudio(
            fragment: GuideDetailFrag, locale: LfyCatalogItem.LocaleResource?
        ): Boolean

        fun playAudio(
            fragment: GuideDetailFrag, locale: LfyCatalogItem.LocaleResource?
        ): Boolean

        val downloadManager: LfyMaster.LfyDownloadManager
        fun buyGuide(guide: LfyCatalogItem)
    }

    /**
     * Interface the host activity must implement; onAttach only reads its callback property.
     */
    interface ActivityCallback {
        fun getGuide(position: Int): LfyCatalogItem?
        val currentFrag: GuideDetailFrag?
        val callback: GuideDetailCallback
        fun indexOfGuide(guide: LfyCatalogItem): Int
    }

    /**
     * FrameLayout that reports each size change to an optional listener, after the superclass has
     * handled it.
     */
    class ImageFrame : FrameLayout {
        private var mSizeChangedListener: OnSizeChangedListener? = null

        constructor(context: Context) : super(context)
        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
            attrs,
            defStyleAttr)

        fun setOnSizeChangedListener(listener: OnSizeChangedListener?) {
            mSizeChangedListener = listener
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            mSizeChangedListener?.onSizeChanged(w, h, oldw, oldh)
        }
    }

    /**
     * Functional interface, so a lambda can be passed to ImageFrame.setOnSizeChangedListener.
     */
    fun interface OnSizeChangedListener {
        fun onSizeChanged(newWidth: Int, newHeight: Int, prevWidth: Int, prevHeight: Int)
    }

    /**
     * Sponsor page for the old layout. It builds HTML from the sponsor's non-empty fields, appends
     * the about_company.html asset, and loads the result with the assets folder as base so
     * relative references resolve there. onAttach sets the guide before onCreateView reads it.
     */
    class SponsorFrag : Fragment() {
        private var mGuide: LfyCatalogItem? = null

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {

            val view = inflater.inflate(R.layout.sponsor_view, container, false)

            view.findViewById<TextView>(R.id.tour_title).text =
                mGuide!!.defaultLocale.title
            val sponsor =
                ObjectHelper.requireNonNull(mGuide!!.sponsor, "Get null sponsor in sponsor fragment")
            val sb = StringBuilder(300)
            if (StringUtils.isNotEmpty(sponsor.title)) {
                sb.append("<p><center><strong>")
                    .append(sponsor.title)
                    .append("</strong></center></p>")
            }
            if (StringUtils.isNotEmpty(sponsor.subtitle)) {
                sb.append("<p><center>")
                    .append(sponsor.subtitle)
                    .append("</center></p>")
            }
            if (StringUtils.isNotEmpty(sponsor.imageUrl)) {
                sb.append("<center><img src=\"")
                    .append(sponsor.imageUrl)
                    .append("\" alt=\"\" border=\"0\" width=\"90%\" height=\"\"></center><br>")
            }
            if (StringUtils.isNotEmpty(sponsor.description)) {
                sb.append("<p><center>")
                    .append(sponsor.description)
                    .append("</center></p>")
            }
            sb.append("<hr />")
            // If the asset cannot be read, the stack trace is printed and the page is shown
            // without the company section.
            try {
                sb.append(
                    IOUtils.toString(
                        activity!!.assets.open("about_company.html"),
                        "UTF-8"
                    )
                )
                sb.append("<hr />")
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            view.findViewById<WebView>(R.id.webview).run {
                loadDataWithBaseURL(
                    "file:///android_asset/",
                    sb.toString(),
                    "text/html",
                    "UTF-8",
                    null
                )
            }

            return view
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)
            mGuide = LfyMaster.getInstance().catalogManager
                .findGuideById(requireArguments().getString(ARG_GUIDE))
        }

        companion object {
            fun newInstance(guide: String): SponsorFrag {
                val bundle = Bundle()
                // The key "guide" equals ARG_GUIDE, and onAttach reads it back with getString,
                // which works because a String is Serializable.
                bundle.putSerializable("guide", guide)

                val frag = SponsorFrag()
                frag.arguments = bundle
                return frag
            }
        }
    }

    /**
     * Confirmation dialog for stopping a running download. Only the locale code is stored in its
     * arguments, and confirming stops the parent's item download for that locale, then refreshes
     * the parent's button. It must be shown through GuideDetailFrag's childFragmentManager because
     * parentFragment is cast to that class.
     */
    class CancelDownloadFrag : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val localeCode = arguments?.getString("locale")
            return MaterialAlertDialogBuilder(activity!!)
                .setTitle(R.string.dialog_title_cancel_download)
                .setMessage(R.string.dialog_message_cancel_download)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int ->
                    val frag: GuideDetailFrag = parentFragment as GuideDetailFrag
                    frag.mCallback!!.downloadManager
                        .stopItemDownload(frag.guide, frag.guide.getLocale(localeCode)!!)
                    frag.resetInstall()
                }
                .create()
        }

        companion object {
            fun newInstance(locale: LfyCatalogItem.LocaleResource): CancelDownloadFrag {
                val frag = CancelDownloadFrag()
                val bundle = Bundle()
                bundle.putString("locale", locale.localeCode)
                frag.arguments = bundle
                return frag
            }
        }
    }

    companion object {
        private val TAG = GuideDetailFrag::class.java.simpleName
        const val ARG_GUIDE = "guide"

        @JvmStatic
        fun newInstance(guide: String): GuideDetailFrag {
            val bundle = Bundle()
            bundle.putSerializable(ARG_GUIDE, guide)
            val frag = GuideDetailFrag()
            frag.mGuide = LfyMaster.getInstance().catalogManager.findGuideById(guide)
            frag.arguments = bundle
            return frag
        }

        /**
         * Width-to-height ratio for the old-layout guide image, e.g. width 350 gives height
         * 350*235/175 = 470.
         */
        private const val GUIDE_IMAGE_W = 175
        private const val GUIDE_IMAGE_H = 235
    }

    /**
     * Each flag's tag holds its LocaleResource, which is passed to selectLocale on tap.
     */
    private val mFlagListener: View.OnClickListener = View.OnClickListener { v: View ->
        selectLocale(v.tag as LfyCatalogItem.LocaleResource)
    }
}
