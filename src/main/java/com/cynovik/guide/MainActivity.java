/*
 * Runs the guide's home screen: a menu list plus a right panel that, on tablets in landscape,
 * shows the map, activity list, services list, announcements or a web page; in the single layout
 * each menu choice starts its own activity instead. onCreate shows a download fragment until the
 * catalog and marker managers are initialized, and observeDownloading replaces it with the menu
 * once a catalog update reports success, then starts marker and blog updates. Each show method
 * records its choice as a boolean extra on the activity intent, so onResume can show that panel
 * again. onConfigurationChanged moves between the layouts by swapping panel fragments or by
 * launching the activity that matches the panel. Nested fragments build the menu from a flat
 * resource table, list announcements and offer contact by phone or email.
 */
package com.cynovik.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cynovik.guide.fragment.BrandIntroFrag;
import com.cynovik.guide.fragment.DownloadFrag;
import com.cynovik.guide.fragment.GoogleServiceErrorDialog;
import com.cynovik.guide.fragment.GuideMapFrag;
import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.guide.fragment.TrackableMapFrag;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.view.RootLayout;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the map, redeem and tracking callbacks so the fragments it hosts can open detail
 * screens, start a redemption and change the track button's icon.
 */
public class MainActivity extends FragmentActivity implements GuideMapFrag.GuideMapCallback, RedeemFragment.RedeemCallback, TrackableMapFrag.TrackableMapListener {
    private static final String TAG = "com.cynovik.guide.MainActivity";
    /**
     * Fragment tags; the right-panel tags are how the activity tells which panel is showing when
     * it rotates, handles a search result or handles back.
     */
    public static final String FRAG_MAP = "map_frag";
    public static final String FRAG_MENUS = "menus_frag";
    public static final String FRAG_ANNOUNCEMENT = "announcement_frag";
    public static final String FRAG_BRAND_INTRO = "brand_intro_frag";
    public static final String FRAG_ACTIVITIES = "activities_frag";
    public static final String FRAG_SERVICES = "services_frag";
    public static final String FRAG_WEBVIEW = "webview_frag";
    /**
     * Request codes matched in onActivityResult; a non-OK result for the Play services request
     * finishes the activity.
     */
    static final int REQUEST_CODE_GOOGLE_PLAY = 12;
    static final int REQUEST_CODE_SEARCH = 172;
    /**
     * Boolean extras put on the activity intent by the show methods; onResume checks map,
     * activities, services and blog in that order and shows the first one present.
     */
    public static final String EXTRA_MAP = "map";
    public static final String EXTRA_ACTIVITIES = "activities";
    public static final String EXTRA_SERVICES = "services";
    public static final String EXTRA_BLOG = "blog";
    public static final String EXTRA_NOTIFICATION = "notification";

    /**
     * Used by onResume to post panel restoration to the main thread's queue, so it runs after the
     * resume callback has returned.
     */
    private Handler mHandler = new Handler();
    /**
     * Subscription to catalog updates made in onCreate and disposed of in onDestroy.
     */
    private Disposable mListener;
    private RootLayout mRootView;
    private TextView mMenuTitle;
    private ImageView mBtnInfo, mBtnTrack;
    /**
     * True between onResume and onPause; onConfigurationChanged only launches a replacement
     * activity while this is set.
     */
    private boolean mResumed;

    /**
     * Phones are locked to portrait, so only tablets can ever reach the dual panel layout.
     */
    public static void checkOrientation(Activity activity) {
        if (!GuideApp.sIsTablet) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Both conditions must hold; a phone held in landscape still gets false, and the single
     * layout.
     */
    public static boolean isHorizontal(Configuration configuration) {
        return GuideApp.sIsTablet && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Read once in onCreate; chooses between the white and dark variants of the track button
     * icons.
     */
    private boolean mDarkBackground;

    // orientation 0 is the horizontal dual panel layout, 1 the vertical single panel one
    private void setOrientation(int orientation) {
        // Each layout switch resets the header to the info icon and hides the track button;
        // showMap sets both again when the map panel is chosen.
        mRootView.setOrientation(orientation);
        // The menu title above the right panel is only useful in the dual layout, so the single
        // layout hides it.
        mMenuTitle.setVisibility(orientation == 0 ? View.VISIBLE : View.GONE);
        mBtnInfo.setImageResource(R.drawable.icon_info_small);
        mBtnTrack.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is locked before the layout is inflated, so a phone never builds a landscape
        // view.
        checkOrientation(this);

        mDarkBackground = getResources().getBoolean(R.bool.dark_background);

        setContentView(R.layout.activity_main);

        mRootView = findViewById(R.id.scene_root);
        mMenuTitle = findViewById(R.id.menu_title);
        mBtnInfo = findViewById(R.id.btn_info);
        if (StringUtils.equalsIgnoreCase("sampleguide", "friend")
            || StringUtils.equalsIgnoreCase("sampleguide", "storyguide")) {
            mBtnInfo.setVisibility(View.GONE);
        } else {
            // hide the info button when no company page is bundled
            try {
                // Opening and closing the asset only checks that it exists; an IOException means
                // it is absent.
                getResources().getAssets().open("about_company.html").close();
            } catch (IOException e) {
                mBtnInfo.setVisibility(View.GONE);
            }
        }

        mBtnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the map panel exists, the info button works as search, starting from the
                // map's current location, and the result returns under REQUEST_CODE_SEARCH;
                // otherwise it opens the about page.
                GuideMapFrag guideMapFrag = (GuideMapFrag) getSupportFragmentManager().findFragmentByTag(FRAG_MAP);
                if (guideMapFrag != null) {
                    startActivityForResult(SearchActivity.getSearchIntent(MainActivity.this, guideMapFrag.getMap().getMyLocation(), true, true, null), REQUEST_CODE_SEARCH);
                } else {
                    startActivity(new Intent(MainActivity.this, AboutActivity.class).putExtra("extra_parent_activity_class", MainActivity.class.getName()));
                }
            }
        });

        mBtnTrack = findViewById(R.id.btn_track_me);
        mBtnTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuideMapFrag frag = (GuideMapFrag) getSupportFragmentManager().findFragmentByTag(FRAG_MAP);
                // The track button only acts while the map panel exists, which is also the only
                // time showMap makes it visible.
                if (frag != null) {
                    frag.onLocateMeClick();
                }
            }
        });

        // 0 selects the dual panel layout; isDualPanel later reads this value back from the root
        // view.
        int orientation = isHorizontal(getResources().getConfiguration()) ? 0 : 1;
        setOrientation(orientation);

        final LfyMaster.LfyCatalogManager catalogManager = LfyMaster.getInstance().getCatalogManager();

        final LfyMaster.LfyMarkerManager markerManager = LfyMaster.getInstance().getMarkerManager();

        // Both the catalog and the markers must be loaded before the menu can replace the download
        // screen.
        boolean databaseInitialized = catalogManager.isInitialized() && markerManager.isInitialized();

        // Subscribes before the checkUpdate calls below, so the listener is in place when the
        // first catalog update starts.
        observeDownloading();

        // Only on first creation; after a recreate the fragment manager restores the fragments
        // with their tags.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (!databaseInitialized) {//we should load catalog and markers at first
                // Tagged "download" so that onBackPressed and observeDownloading can find it.
                ft.add(R.id.main_content, new DownloadFrag(), "download");
            } else {
                try {
                    // MENU_CLASS is created by reflection; if that fails the stack trace is
                    // printed and no menu fragment is added.
                    ft.add(R.id.main_content, (Fragment) BuildConfig.MENU_CLASS.newInstance(), FRAG_MENUS);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            // Landscape tablets start with announcements in the right panel; every other case
            // starts with the brand intro.
            if (isDualPanel()) {
                ft.add(R.id.right_panel, new AnnouncementFrag(), FRAG_ANNOUNCEMENT);
            } else {
                ft.add(R.id.right_panel, new BrandIntroFrag(), FRAG_BRAND_INTRO);
            }
            ft.commit();
            // Runs only on first creation, so a recreated activity does not show the Play services
            // dialog again.
            checkGoogleService();
        }

        // The catalog is checked on every creation; markers and blog are checked here only when
        // the database is ready, and otherwise observeDownloading starts them after the first
        // catalog load.
        catalogManager.checkUpdate();

        if (databaseInitialized) {
            markerManager.checkUpdate();
            BlogManager.getInstance().checkUpdate();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Entering landscape: if the layout is already dual nothing changes; otherwise the layout
        // switches and announcements fill the right panel.
        if (isHorizontal(newConfig)) {
            if (isDualPanel()) return;

            setOrientation(0);

            // commitAllowingStateLoss lets the swap go through even if state has already been
            // saved.
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.right_panel, new AnnouncementFrag(), FRAG_ANNOUNCEMENT)
                .commitAllowingStateLoss();
        } else {
            // Leaving landscape: the panel that was showing is reopened as its own activity, since
            // the single layout has no right panel to show it in.
            if (!isDualPanel()) return;

            setOrientation(1);
            Intent next = null;
            // Checked in this order; the first tag found picks the activity to launch, and a web
            // view or announcement panel launches nothing.
            if (fragmentManager.findFragmentByTag(FRAG_ACTIVITIES) != null) {
                next = IconListActivity.getIntent(this, PersonalActivities.class);
            } else if (fragmentManager.findFragmentByTag(FRAG_SERVICES) != null) {
                next = IconListActivity.getIntent(this, ServicesList.class);
            } else if (fragmentManager.findFragmentByTag(FRAG_MAP) != null) {
                next = new Intent(this, MapActivity.class);
            }
            // The right panel falls back to the brand intro, matching what onCreate adds for the
            // single layout.
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.right_panel, new BrandIntroFrag(), FRAG_BRAND_INTRO)
                .commitAllowingStateLoss();

            // A rotation that arrives while paused swaps the panel but launches nothing.
            if (mResumed && next != null) {
                startActivity(next);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;

        // Restoration is needed only in the dual layout; in the single layout the show methods
        // start activities, which would be started again on every resume.
        if (isDualPanel()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The extras come from the show methods or from onNewIntent, so returning to
                    // this activity, for example from a detail screen, shows the last chosen panel
                    // again.
                    if (getIntent().hasExtra(EXTRA_MAP)) {
                        showMap();
                    } else if (getIntent().hasExtra(EXTRA_ACTIVITIES)) {
                        showActivities();
                    } else if (getIntent().hasExtra(EXTRA_SERVICES)) {
                        showServices();
                    } else if (getIntent().hasExtra(EXTRA_BLOG)) {
                        showBlog();
                    }
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the next onResume read the new extras and open the
        // requested panel.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A declined or failed Play services resolution finishes the activity.
        if (requestCode == REQUEST_CODE_GOOGLE_PLAY && resultCode != RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_CODE_SEARCH) {
            GuideMapFrag mapFrag = (GuideMapFrag) getSupportFragmentManager().findFragmentByTag(FRAG_MAP);
            if (mapFrag != null && resultCode == RESULT_OK && data != null) {
                // The result holds a type and an index into the matching list: markers from the
                // marker manager, guides from the catalog.
                SearchActivity.SearchResultType resultType = SearchActivity.getResultType(data);
                int index = SearchActivity.getResultIndex(data);
                switch (resultType) {
                    case MARKER:
                        // The index is used as a position in getMapMarkers(), and routing is
                        // requested when the build enables it.
                        mapFrag.animateToMarker((MapMarker) LfyMaster.getInstance().getMarkerManager().getMapMarkers().get(index), BuildConfig.ENABLE_ROUTING);
                        break;
                    case GUIDE:
                        List<LfyCatalogItem> catalogItems = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
                        // A guide is highlighted only when the catalog is loaded and the index is
                        // inside it; for example, index 3 with three items is ignored.
                        if (catalogItems != null && index >= 0 && index < catalogItems.size()) {
                            mapFrag.highlightGuide(catalogItems.get(index), BuildConfig.ENABLE_ROUTING, true);
                        }
                        break;
                }
            }
        } else {
            // Other codes go to the superclass so that fragments that started activities for
            // results still receive them.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing of the subscription stops its callback from running fragment transactions
        // after the activity is destroyed.
        if (mListener != null) {
            mListener.dispose();
            mListener = null;
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // While the first download is showing, back moves the task to the background instead of
        // leaving the activity before loading has finished.
        if (fragmentManager.findFragmentByTag("download") != null) {
            moveTaskToBack(true);
        } else {
            //check webview
            if (!isDualPanel()) {
                super.onBackPressed();
            } else {
                // In the dual layout back first walks the web view's history, and only leaves when
                // there is none or no web view is showing.
                SimpleWebViewFragment frag = (SimpleWebViewFragment) getSupportFragmentManager().findFragmentByTag(FRAG_WEBVIEW);
                if (frag == null || !frag.canGoBack()) {
                    super.onBackPressed();
                } else {
                    frag.goBack();
                }
            }
        }
    }

    /**
     * Returns true only when Play services are available; an error the user cannot resolve shows a
     * toast and finishes, while a resolvable one shows a dialog that cannot be cancelled, whose
     * result comes back under REQUEST_CODE_GOOGLE_PLAY.
     */
    private boolean checkGoogleService() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (!googleAPI.isUserResolvableError(result)) {
                Toast.makeText(this, "Google Service Not Available", Toast.LENGTH_SHORT).show();
                finish();
                return false;
            } else {
                DialogFragment fragment = GoogleServiceErrorDialog.getInstance(result, REQUEST_CODE_GOOGLE_PLAY);
                fragment.setCancelable(false);
                // show throws IllegalStateException once state has been saved; the dialog is then
                // skipped.
                try {
                    fragment.show(getSupportFragmentManager(), "google_play_dialog");
                } catch (IllegalStateException ignored) {
                }
                return false;
            }
        }

        return true;
    }

    /**
     * On each catalog update event, an uninitialized catalog is treated as a failed load and the
     * network error dialog is added; an initialized one replaces the download fragment, if it is
     * still present, with the menu and starts the marker and blog updates that onCreate held back.
     */
    private void observeDownloading() {
        final LfyMaster.LfyCatalogManager catalogManager = LfyMaster.getInstance().getCatalogManager();
        mListener = catalogManager.observeUpdates()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<LfyMaster.LfyCatalogManager>() {
                @Override
                public void accept(LfyMaster.LfyCatalogManager manager) throws Exception {
                    if (!catalogManager.isInitialized()) {
                        getSupportFragmentManager().beginTransaction().add(NetworkErrorDialog.newInstance(true), "error_dialog")
                            .commitAllowingStateLoss();
                    } else {
                        if (getSupportFragmentManager().findFragmentByTag("download") != null) {
                            try {
                                getSupportFragmentManager().beginTransaction().replace(R.id.main_content, (Fragment) BuildConfig.MENU_CLASS.newInstance(), FRAG_MENUS)
                                    .commitAllowingStateLoss();
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }

                            // Runs only after a first successful catalog load, so these updates
                            // run once the database can hold them.
                            LfyMaster.getInstance().getMarkerManager().checkUpdate();
                            BlogManager.getInstance().checkUpdate();
                        }
                    }
                }
            });
    }

    /**
     * Opens the redeemed guide's detail screen, marked as coming from redeem.
     */
    @Override
    public void openRedeemGuide(LfyCatalogItem item) {
        Intent intent = new Intent(this, GuideDetailActivity.class)
            .putExtra("com.cynovik.guide.id", item.getId())
            .putExtra("from_redeem", true);
        startActivity(intent);
    }

    @Override
    public void onRedeemDetach() {
    }

    /**
     * Menu list whose rows come from sMenus; the Services row hides while there are no services
     * and no download, and the Information row hides when no blog exists, so visible positions
     * skip those rows.
     */
    public static class MenuFrag extends Fragment implements AdapterView.OnItemClickListener {
        private static final int MENU_INDEX_SERVICE;
        private static final int MENU_INDEX_BLOG;

        /**
         * Flat table of triples, in order view id, title string, icon drawable; row n uses entries
         * 3n to 3n+2.
         */
        protected static ArrayList<Integer> sMenus = new ArrayList<>();

        static {
            sMenus.add(R.id.menu_map);
            sMenus.add(R.string.map);
            sMenus.add(R.drawable.icon_map_poi);

            sMenus.add(R.id.menu_activities);
            sMenus.add(R.string.menu_activities);
            sMenus.add(R.drawable.icon_person);

            sMenus.add(R.id.menu_services);
            sMenus.add(R.string.menu_services);
            sMenus.add(R.drawable.icon_services);

            sMenus.add(R.id.menu_announcements);
            sMenus.add(R.string.menu_information);
            sMenus.add(R.drawable.icon_messages);

            if ("http://www.guide-site.example" != null) {
                sMenus.add(R.id.menu_website);
                sMenus.add(R.string.menu_website);
                sMenus.add(R.drawable.icon_website);
            }
            // The contact row appears when at least one of the two contact settings is not null.
            if (BuildConfig.CONTACT_EMAIL != null || BuildConfig.CONTACT_PHONE != null) {
                sMenus.add(R.id.menu_contact);
                sMenus.add(R.string.menu_contact);
                sMenus.add(R.drawable.icon_contact);
            }

            if (Constants.SHOW_REDEEM) {
                sMenus.add(R.id.menu_redeem);
                sMenus.add(R.string.redeem_tour);
                sMenus.add(R.drawable.icon_redeem);
            }

            // Row numbers of Services and Information in the full table; since the four fixed rows
            // come first these are 6/3 = 2 and 9/3 = 3.
            MENU_INDEX_SERVICE = sMenus.indexOf(R.id.menu_services) / 3;
            MENU_INDEX_BLOG = sMenus.indexOf(R.id.menu_announcements) / 3;
        }

        /**
         * Spinner shown at the end of the Services row while markers download; it is created with
         * the view and stopped when the view is destroyed.
         */
        private CircularProgressDrawable mDrawable;

        /**
         * Catalog and marker update subscription, held from onResume to onPause.
         */
        private Disposable mListener;

        /**
         * The Services row stays listed while markers are still downloading, so the spinner has a
         * row to show on.
         */
        private boolean showServicesMenu() {
            return (MarkerManager.getInstance().hasServices()
                || MarkerManager.getInstance().isDownloading());
        }

        protected BaseAdapter mAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                // Row count is the number of triples minus hidden rows; for example, seven triples
                // with Services hidden and no blog give 7 - 1 - 1 = 5.
                int serviceCount = showServicesMenu() ? 0 : 1;

                int result = sMenus.size() / 3 - serviceCount;
                if (!BlogManager.getInstance().isBlogAvailable()) {
                    result--;
                }
                return result;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                // Maps a visible position to a table row by stepping over hidden rows; Services is
                // checked first because it comes before Information, so with both hidden position
                // 2 becomes 3 and then 4.
                if (!showServicesMenu() && position >= MENU_INDEX_SERVICE) {
                    position++;
                }
                if (!BlogManager.getInstance().isBlogAvailable() && position >= MENU_INDEX_BLOG) {
                    position++;
                }
                // The id is the view id from the table, which onItemClick compares with the menu
                // ids; hasStableIds holds because the ids come from the fixed table.
                return sMenus.get(position * 3);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Delegates to the fragment's protected getView so a subclass can change how rows
                // are built.
                return MenuFrag.this.getView(LayoutInflater.from(parent.getContext()), position, convertView, parent);
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The spinner's bounds are half the icon size and its radius is scaled by density; for
            // example, 15 at density 3 gives 45 pixels.
            mDrawable = new CircularProgressDrawable(inflater.getContext());
            int dimen = getResources().getDimensionPixelSize(R.dimen.dimen_menu_icon_size);
            mDrawable.setBounds(0, 0, dimen / 2, dimen / 2);
            mDrawable.setColorSchemeColors(ResourcesCompat.getColor(getResources(), R.color.color_downloading_services, null));
            mDrawable.setCenterRadius(15f * getResources().getDisplayMetrics().density);

            View result = inflater.inflate(R.layout.fragment_menu, container, false);
            ListView listView = result.findViewById(R.id.menu_list);
            // Single choice only in the dual layout, so the chosen row stays marked next to the
            // panel it opened.
            listView.setChoiceMode(isHorizontal(getResources().getConfiguration()) ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(this);
            return result;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (mDrawable != null) {
                mDrawable.stop();
                mDrawable = null;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshes on resume because services, blog or catalog state may have changed while
            // paused, then refreshes again on each catalog or marker update.
            mAdapter.notifyDataSetChanged();
            mListener = Observable.merge(LfyMaster.getInstance().getCatalogManager().observeUpdates(),
                LfyMaster.getInstance().getMarkerManager().observeUpdates())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> mAdapter.notifyDataSetChanged());
        }

        @Override
        public void onPause() {
            super.onPause();
            if (mListener != null) {
                mListener.dispose();
                mListener = null;
            }
        }

        protected View getView(LayoutInflater factory, int position, View convertView, ViewGroup parent) {
            // Rows are FrameLayouts with the icon as child 0 and the text as child 1; a
            // convertView passed in is reused instead of inflated.
            FrameLayout result = (FrameLayout) convertView;
            if (result == null) {
                result = (FrameLayout) factory.inflate(R.layout.frag_menu_item, parent, false);
            }
            // Same position mapping as getItemId; the two must stay in step or rows and click ids
            // would disagree.
            if (!showServicesMenu() && position >= MENU_INDEX_SERVICE) {
                position++;
            }
            if (!BlogManager.getInstance().isBlogAvailable() && position >= MENU_INDEX_BLOG) {
                position++;
            }
            // The row takes the table's view id, which the branches below compare against.
            result.setId(sMenus.get(position * 3));
            ((ImageView) result.getChildAt(0)).setImageResource(sMenus.get(position * 3 + 2));
            TextView menuText = (TextView) result.getChildAt(1);
            // The activities label depends on the catalog's contents rather than on the table.
            if (result.getId() == R.id.menu_activities) {
                menuText.setText(getActivityMenuText());
                menuText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else if (result.getId() == R.id.menu_services && MarkerManager.getInstance().isDownloading()) {
                menuText.setText(sMenus.get(position * 3 + 1));
                mDrawable.start();
                menuText.setCompoundDrawables(null, null, mDrawable, null);
            } else {
                menuText.setText(sMenus.get(position * 3 + 1));
                menuText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            return result;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            // A configuration change can reach the fragment when it has no view; there is then
            // nothing to update.
            View contentView = getView();
            if (contentView == null) return;

            ListView listView = contentView.findViewById(R.id.menu_list);
            if (listView != null) {
                listView.setChoiceMode(isHorizontal(newConfig) ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Information opens the blog when one exists, and otherwise the about page.
            if (id == R.id.menu_announcements) {
                if (BlogManager.getInstance().isBlogAvailable()) {
                    //show blog posts
                    ((MainActivity) getActivity()).showBlog();
                } else {
                    startActivity(new Intent(getActivity(),
                        AboutActivity.class).putExtra("extra_parent_activity_class", MainActivity.class.getName()));
                }
            } else if (id == R.id.menu_map) {
                ((MainActivity) getActivity()).showMap();
            } else if (id == R.id.menu_activities) {
                // Without POIs, a catalog of exactly one guide opens that guide directly; any
                // other count, or an unloaded catalog, still shows the activities list.
                if (MarkerManager.getInstance().hasPOIs()) {
                    // show activities list
                    ((MainActivity) getActivity()).showActivities();
                } else {
                    // only 1 guide, show guide detail directly
                    List<LfyCatalogItem> catalogItems = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
                    if (catalogItems == null || catalogItems.size() != 1) {
                        ((MainActivity) getActivity()).showActivities();
                    } else {
                        startActivity(new Intent(getActivity(), GuideDetailActivity.class)
                            .putExtra("com.cynovik.guide.id", catalogItems.get(0).getId())
                            .putExtra("from_redeem", true));
                    }
                }
            } else if (id == R.id.menu_services) {
                // Taps on Services do nothing while markers are still downloading.
                if (!MarkerManager.getInstance().isDownloading()) {
                    // show services page
                    ((MainActivity) getActivity()).showServices();
                }
            } else if (id == R.id.menu_website) {
                ((MainActivity) getActivity()).showWebViewWithUrl(getString(R.string.menu_website), "http://www.guide-site.example");
            } else if (id == R.id.menu_redeem) {
                // Redeem is laid over the whole content area and put on the back stack, so back
                // closes it.
                getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new RedeemFragment(), "redeem_dialog")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
            } else if (id == R.id.menu_contact) {
                // With both contacts set, the dialog lets the user choose; with only one, that one
                // is used directly.
                boolean hasEmail = StringUtils.isNotEmpty(BuildConfig.CONTACT_EMAIL);
                boolean hasPhoneNumber = StringUtils.isNotEmpty(BuildConfig.CONTACT_PHONE);
                if (hasEmail && hasPhoneNumber) {
                    new ContactDialog().show(getFragmentManager(), "contact_dialog");
                } else if (!(getActivity() instanceof MainActivity)) {
                    return;
                } else if (hasEmail) {
                    // Email goes through the dispatcher's permission check instead of calling
                    // contactEmail directly.
                    MainActivityPermissionsDispatcher.contactEmailWithPermissionCheck(((MainActivity) getActivity()));
                } else if (hasPhoneNumber) {
                    ((MainActivity) getActivity()).callContactPhone();
                }
            }
        }
    }

    /**
     * Offers a call on the positive button and email on the negative one, used only when both
     * contacts are configured.
     */
    public static class ContactDialog extends DialogFragment implements MaterialDialog.SingleButtonCallback {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new MaterialDialog.Builder(getActivity())
                .title(R.string.menu_contact)
                .positiveText(R.string.call)
                .negativeText(R.string.button_email)
                .onPositive(this)
                .onNegative(this)
                .build();
        }

        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            // Both actions call MainActivity methods, so they run only when the dialog is hosted
            // by it.
            if (!(getActivity() instanceof MainActivity)) return;
            switch (which) {
                case POSITIVE:
                    ((MainActivity) getActivity()).callContactPhone();
                    break;
                case NEGATIVE:
                    MainActivityPermissionsDispatcher.contactEmailWithPermissionCheck(((MainActivity) getActivity()));
                    break;
            }

        }
    }

    /**
     * Picks the activities label from the catalog: only tours give tour or tours, only games give
     * treasure hunt or hunts, and mixed, empty or unloaded catalogs give the generic label; for
     * example, two games give menu_treasure_hunts.
     */
    static int getActivityMenuText() {
        List<LfyCatalogItem> catalogItems = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        if (catalogItems == null) return R.string.menu_activities;

        boolean hasTour = false;
        boolean hasGame = false;
        for (LfyCatalogItem item : catalogItems) {
            if (item.isGame()) {
                hasGame = true;
            } else {
                hasTour = true;
            }
        }
        if (hasTour && !hasGame) {
            return catalogItems.size() == 1 ? R.string.menu_tour : R.string.menu_tours;
        } else if (hasGame && !hasTour) {
            return catalogItems.size() == 1 ? R.string.menu_treasure_hunt : R.string.menu_treasure_hunts;
        } else {
            return R.string.menu_activities;
        }
    }

    /**
     * Reads back the layout chosen by setOrientation; 0 means the dual panel layout.
     */
    public boolean isDualPanel() {
        return mRootView.getOrientation() == 0;
    }

    /**
     * In the single layout BlogActivity opens only when a blog exists; in the dual layout the
     * choice is recorded on the intent and the announcements panel, which holds the blog, is
     * shown.
     */
    void showBlog() {
        if (!isDualPanel()) {
            if (BlogManager.getInstance().isBlogAvailable()) {
                startActivity(new Intent(this, BlogActivity.class));
            }
        } else {
            setIntent(new Intent(this, MainActivity.class).putExtra(EXTRA_BLOG, true));
            mMenuTitle.setText(R.string.menu_information);
            mBtnInfo.setImageResource(R.drawable.icon_info_small);
            mBtnTrack.setVisibility(View.GONE);
            FragmentManager fm = getSupportFragmentManager();
            // Replaced only when not already showing, so tapping again keeps the existing fragment
            // and its scroll position.
            if (fm.findFragmentByTag(FRAG_ANNOUNCEMENT) == null) {
                fm.beginTransaction().replace(R.id.right_panel, new AnnouncementFrag(), FRAG_ANNOUNCEMENT)
                    .commitAllowingStateLoss();
            }
        }
    }


    /**
     * Scrolling column holding the brand intro and the blog content that BlogManager places below
     * it; the blog is refreshed on resume and on each announcement update.
     */
    public static class AnnouncementFrag extends Fragment {
        private Disposable mListener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout container2 = new LinearLayout(getActivity());
            container2.setOrientation(LinearLayout.VERTICAL);
            // Container id that both the brand intro and BlogManager's content are added to.
            container2.setId(R.id.fragment_container);

            scrollView.addView(container2, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return scrollView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // After recreation the child brand intro is restored by the child manager, so it is
            // added only when missing.
            if (getChildFragmentManager().findFragmentByTag(FRAG_BRAND_INTRO) == null) {
                transaction.add(R.id.fragment_container, new BrandIntroFrag(), FRAG_BRAND_INTRO);
            }
            // Passes the open transaction so the blog content commits together with the brand
            // intro.
            BlogManager.getInstance().showBlog(getChildFragmentManager(), transaction, R.id.fragment_container, false);
            transaction.commit();
        }

        @Override
        public void onResume() {
            super.onResume();
            BlogManager.getInstance().showBlog(getChildFragmentManager(), R.id.fragment_container, false);
            mListener = LfyMaster.getInstance().getAnnouncementManager().observeUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LfyMaster.LfyAnnouncementManager>() {
                    @Override
                    public void accept(LfyMaster.LfyAnnouncementManager manager) throws Exception {
                        BlogManager.getInstance().showBlog(getChildFragmentManager(), R.id.fragment_container, false);
                    }
                });
        }

        @Override
        public void onPause() {
            super.onPause();
            if (mListener != null) {
                mListener.dispose();
                mListener = null;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request 2345 is passed on to the child brand intro; other request codes stop
            // here.
            if (requestCode == 2345) {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(FRAG_BRAND_INTRO);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Needs an initialized catalog, otherwise nothing happens; the single layout opens
     * MapActivity, while the dual layout turns the info button into search and shows the track
     * button when tracking is enabled.
     */
    void showMap() {
        if (CatalogManager.getInstance().isCatalogInitialized()) {
            setIntent(new Intent(this, MainActivity.class).putExtra(EXTRA_MAP, true));

            mMenuTitle.setText(R.string.map);
            if (!isDualPanel()) {
                startActivity(new Intent(this, MapActivity.class));
            } else {
                mBtnInfo.setImageResource(getResources().getBoolean(R.bool.dark_background) ? R.drawable.btn_search_white : R.drawable.btn_search);
                if (BuildConfig.ENABLE_TRACK) {
                    mBtnTrack.setVisibility(View.VISIBLE);
                    mBtnTrack.setImageResource(mDarkBackground ? R.drawable.track_me_white : R.drawable.track_me);
                }

                FragmentManager fm = getSupportFragmentManager();
                // The new map fragment gets this activity as its tracking listener, so
                // onTrackStarted and onTrackStopped can switch the track icon.
                if (fm.findFragmentByTag(FRAG_MAP) == null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    GuideMapFrag f = new GuideMapFrag();
                    f.setTrackableListener(this);
                    transaction.replace(R.id.right_panel, f, FRAG_MAP);
                    transaction.commit();
                }
            }
        }
    }

    @Override
    public void openGuide(LfyCatalogItem item, GuideMapFrag mapFrag) {
        startActivity(new Intent(this, GuideDetailActivity.class)
            .putExtra("com.cynovik.guide.id", item.getId())
            .putExtra("from_map", true));
    }

    @Override
    public void openMarker(MapMarker marker, GuideMapFrag mapFrag) {
        startActivity(new Intent(this, MarkerDetailActivity.class).putExtra("com.cynovik.guide.extra.marker", marker).putExtra("from_map", true));
    }

    @Override
    public void redeemCode(String qrCode) {
        // Added over the content with a named back-stack entry, so back removes the redeem screen.
        getSupportFragmentManager()
            .beginTransaction()
            .add(android.R.id.content, RedeemFragment.newInstance(qrCode), "redeem_dialog")
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .addToBackStack("redeem_dialog")
            .commit();
    }

    void showActivities() {
        // Same steps as showMap: needs the catalog, records the choice on the intent, then starts
        // an activity or swaps the panel.
        if (CatalogManager.getInstance().isCatalogInitialized()) {
            setIntent(new Intent(this, MainActivity.class).putExtra(EXTRA_ACTIVITIES, true));

            mMenuTitle.setText(getActivityMenuText());
            mBtnInfo.setImageResource(R.drawable.icon_info_small);
            mBtnTrack.setVisibility(View.GONE);
            if (!isDualPanel()) {
                startActivity(IconListActivity.getIntent(this, PersonalActivities.class));
            } else {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.findFragmentByTag(FRAG_ACTIVITIES) == null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.right_panel, new PersonalActivities(), FRAG_ACTIVITIES);
                    transaction.commit();
                }
            }
        }
    }

    void showServices() {
        // Services need the marker list rather than the catalog, so the check differs from showMap
        // and showActivities.
        if (LfyMaster.getInstance().getMarkerManager().getMapMarkers() != null) {
            setIntent(new Intent(this, MainActivity.class).putExtra(EXTRA_SERVICES, true));

            mMenuTitle.setText(R.string.menu_services);
            mBtnInfo.setImageResource(R.drawable.icon_info_small);
            mBtnTrack.setVisibility(View.GONE);
            if (!isDualPanel()) {
                startActivity(IconListActivity.getIntent(this, ServicesList.class));
            } else {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.findFragmentByTag(FRAG_SERVICES) == null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.right_panel, new ServicesList(), FRAG_SERVICES);
                    transaction.commit();
                }
            }
        }
    }

    /**
     * Acts only in the dual layout; the callers start WebViewActivity otherwise. The FRAG_WEBVIEW
     * tag is what onBackPressed uses to walk its history.
     */
    private void showWebView(String title, SimpleWebViewFragment frag) {
        if (isDualPanel()) {
            mMenuTitle.setText(title);
            mBtnInfo.setImageResource(R.drawable.icon_info_small);
            mBtnTrack.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.right_panel, frag, FRAG_WEBVIEW).commit();
        }
    }

    public void showWebViewWithUrl(String title, String link) {
        if (isDualPanel()) {
            showWebView(title, SimpleWebViewFragment.newInstance(link));
        } else {
            startActivity(WebViewActivity.createWithTitleAndUrl(this, title, link, true));
        }
    }

    public void showWebViewWithData(String title, String data) {
        if (isDualPanel()) {
            showWebView(title, SimpleWebViewFragment.newInstanceWithData(data));
        } else {
            startActivity(WebViewActivity.createWithTitleAndData(this, title, data, true));
        }
    }

    @Override
    public void onTrackStarted() {
        // Shows the active icon in the variant that matches the background; onTrackStopped
        // restores the idle icon.
        if (mBtnTrack != null) {
            mBtnTrack.setImageResource(mDarkBackground ? R.drawable.track_me_active_white : R.drawable.track_me_active);
        }
    }

    @Override
    public void onTrackStopped() {
        if (mBtnTrack != null) {
            mBtnTrack.setImageResource(mDarkBackground ? R.drawable.track_me_white : R.drawable.track_me);
        }
    }

    // Contact Us
    void callContactPhone() {
        try {
            // Opens the dialer with the configured number filled in; if no app can dial, only the
            // stack trace is printed.
            startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + BuildConfig.CONTACT_PHONE)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes the better of the last GPS and network fixes, as judged by
     * TourGuideActivity.isBetterLocation, and passes it to the email composer; either fix may be
     * null.
     */
    @SuppressLint("MissingPermission")
    void contactEmail() {
        Location result = null;
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (TourGuideActivity.isBetterLocation(gpsLocation, networkLocation)) {
            result = gpsLocation;
        } else {
            result = networkLocation;
        }

        contactByEmailInternal(result);
    }

    /**
     * Without location permission the email is still composed, only without a location.
     */
    void onLocationPermissionDenied() {
        contactByEmailInternal(null);
    }

    void onLocationPermissionNeverAskAgain() {
        contactByEmailInternal(null);
    }

    /**
     * Builds a mailto URI with the app name as subject and, when a location is given, a body
     * holding a map link; subject and body are URI-encoded so spaces and newlines survive.
     */
    final void contactByEmailInternal(Location location) {
        Intent send = new Intent(Intent.ACTION_SENDTO);
        String locationMsg = "";
        if (location != null) {
            // Locale.US keeps a dot as decimal separator, and %3.6f gives six decimals, for
            // example 12.345678.
            locationMsg = String.format(Locale.US, "\n\nMy location, https://maps.google.com/maps?q=%3.6f,%3.6f", location.getLatitude(), location.getLongitude());
        }
        String uriText = String.format("mailto:%s?subject=%s&body=%s", BuildConfig.CONTACT_EMAIL, Uri.encode(getResources().getString(R.string.app_name)), Uri.encode(locationMsg));
        send.setData(Uri.parse(uriText));
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        startActivity(Intent.createChooser(send, "Send Email"));
    }
}
