/*
 * Hosts the main guide screen: a drawer, a menu button, a list/map switch and a fragment container
 * holding a download screen, a guide list or a map. onCreate checks whether catalog and markers
 * are already stored. Without them it shows DownloadFrag, and the update subscriptions in
 * observeDownloading then start the marker check and later the default view. The drawer menu is
 * either the built-in XML menu or built from the catalog's server menu list. Fragment tags such as
 * "download", "list" and "sublist" are the shared state that buttons, back handling and
 * subscriptions read.
 */
package com.cynovik.guide.normal;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.AboutActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.MarkerPage;
import com.cynovik.guide.R;
import com.cynovik.guide.WebViewActivity;
import com.cynovik.guide.fragment.DownloadFrag;
import com.cynovik.guide.fragment.GoogleServiceErrorDialog;
import com.cynovik.guide.fragment.GuideMapFrag;
import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.guide.util.MenuUrlUtil;
import com.cynovik.museum.BlogActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MenuItemType;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MainActivity extends AppCompatActivity implements GuideListFrag.GuideListFragCallback, GuideMapFrag.GuideMapCallback, RedeemFragment.RedeemCallback, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code passed to the Play services error dialog; onActivityResult shows the default
     * view when that flow returns RESULT_OK.
     */
    static final int REQUEST_CODE_GOOGLE_PLAY = 12;
    private static final String TAG = MainActivity.class.getName();
    private DrawerLayout mDrawer;
    private NavigationView mNavigationView;
    /**
     * Main-thread handler used to delay the menu button icon refresh by 500 ms after fragment
     * changes.
     */
    private Handler handler = new Handler();
    private SwitchModeButton mSwitchModeButton;
    /**
     * Holds the four update subscriptions from observeDownloading; onDestroy disposes and clears
     * it so callbacks stop touching the destroyed activity's views.
     */
    private CompositeDisposable mDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        LfyMaster master = LfyMaster.getInstance();
        LfyMaster.LfyCatalogManager catalogManager = master.getCatalogManager();
        LfyMaster.LfyMarkerManager markerManager = master.getMarkerManager();
        // Local data counts as present only when both catalog and markers are initialized; this
        // picks the download screen or the normal view.
        boolean hasLocalData = catalogManager.isInitialized() && markerManager.isInitialized();
        observeDownloading();
        // initBtns creates mSwitchModeButton, so it must run before the visibility changes further
        // down.
        initBtns();
        // On recreation the fragment manager restores the previous fragment, so nothing is added
        // here.
        if (savedInstanceState == null) {
            if (!hasLocalData) {
                hideRedeemBar();
                getSupportFragmentManager().beginTransaction().add(R.id.frag_container, new DownloadFrag(), "download").commit();
            } else if (checkGoogleService()) {
                showDefaultView();
            }
        }

        mDrawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, mDrawer, R.string.btn_drawer_menu, R.string.btn_drawer_menu);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();
        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        initNavigationMenus(mNavigationView);
        // The catalog is checked on every launch, but markers and blog only when local data
        // exists; on first launch the catalog and marker subscriptions start those checks instead.
        catalogManager.checkUpdate();
        if (hasLocalData) {
            markerManager.checkUpdate();
            BlogManager.getInstance().checkUpdate();
            // A null catalog item list hides the list/map switch; the catalog subscription shows
            // it again once an update carries items.
            if (catalogManager.getCatalogItems() == null) {
                mSwitchModeButton.setVisibility(View.GONE);
            }
        } else {
            mSwitchModeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Outside Lauschtour builds, the delete-tours item is visible only while at least one guide is
     * cached. The cache-status subscription reruns this so the item follows cache changes.
     */
    private void checkDeleteMenu() {
        MenuItem deleteItem = mNavigationView.getMenu().findItem(R.id.nav_delete_tours);
        if (StringUtils.equals("thingvellir", "lauschtour2")) {
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else if (!GuideApp.isLauschtour() && deleteItem != null) {
            deleteItem.setVisible(LfyMaster.getInstance().getDownloadManager().hasCachedAnyGuide());
        }
    }

    /**
     * Rebuilds the drawer menu from scratch. With no server list, it inflates the built-in menu
     * and hides entries whose feature is off. With any count other than one, it adds one item per
     * supported entry. With exactly one entry the drawer stays empty, because the menu button runs
     * that entry directly.
     */
    private void initNavigationMenus(NavigationView navigationView) {
        Menu menu = navigationView.getMenu();
        menu.clear();
        List<com.cynovik.sdk.core.model.MenuItem> menuItems = LfyMaster.getInstance().getCatalogManager().getMenus();
        if (menuItems == null) {
            new MenuInflater(this).inflate(R.menu.activity_main_drawer, menu);
            checkDeleteMenu();
            if (BuildConfig.CONTACT_EMAIL == null) {
                menu.findItem(R.id.nav_feedback).setVisible(false);
            }
            if (!BlogManager.getInstance().isBlogAvailable()) {
                menu.findItem(R.id.nav_about).setVisible(false);
            }
            if (!BuildConfig.SHOW_REDEEM) {
                menu.findItem(R.id.nav_redeem).setVisible(false);
            }
            boolean isLogin = StringUtils.isNotBlank(Settings.getInstance().getUserId());
            MenuItem loginItem = menu.findItem(R.id.nav_logout);
            if (loginItem != null) {
                loginItem.setTitle(isLogin ? R.string.logout : R.string.login);
            }
            MenuItem scoreItem = menu.findItem(R.id.nav_scoreboard);
            if (scoreItem != null) {
                scoreItem.setVisible(isLogin);
            }
            // The imprint item stays only if the about_company.html asset can be opened; a failed
            // open hides it.
            try {
                getResources().getAssets().open("about_company.html");
            } catch (IOException e) {
                menu.findItem(R.id.nav_imprint).setVisible(false);
            }
        } else if (menuItems.size() != 1) {
            // The order doubles as index + 1 into the menu list, so it advances for skipped items too
            int order = 1;
            for (com.cynovik.sdk.core.model.MenuItem item : menuItems) {
                if (item.getMenuType() == MenuItemType.DELETE_CONTENT && StringUtils.equals("thingvellir", "lauschtour2")) {
                    continue;
                }
                if (item.getMenuType() == MenuItemType.SCOREBOARD) {
                    // The scoreboard item is added even without a usable URL, so onResume can
                    // toggle it by id; it shows only when logged in.
                    menu.add(0, R.id.nav_scoreboard
                        , order, item.getTitle(LfyMaster.getInstance().getDefaultLocale()))
                        .setVisible(StringUtils.isNotBlank(Settings.getInstance().getUserId()));
                } else if (item.getMenuType() != MenuItemType.SERVICES
                    && item.getMenuType() != MenuItemType.GUIDES
                    && item.getMenuType() != MenuItemType.MAP
                    && item.getMenuType() != MenuItemType.UNKNOWN
                    && MenuUrlUtil.INSTANCE.canHandleUrl(item.getUrl())) {
                    // Only delete-content entries get a fixed id so checkDeleteMenu can find them;
                    // other server entries get id 0 and are told apart by order alone.
                    int id = item.getMenuType() == MenuItemType.DELETE_CONTENT ? R.id.nav_delete_tours : 0;
                    menu.add(0, id
                        , order, item.getTitle(LfyMaster.getInstance().getDefaultLocale()));
                }
                order++;
            }
        }
        // The button icon depends on the server menu count, so it is refreshed after every
        // rebuild.
        resetBtnMenu();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().findFragmentByTag("download") != null) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
        // Back may have removed a "sublist" fragment, which changes the icon resetBtnMenu picks.
        resetBtnMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_GOOGLE_PLAY) {
            if (resultCode == RESULT_OK) {
                showDefaultView();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume so the Play services dialog comes back if the user returns
        // without fixing it; the result is not used here.
        checkGoogleService();
        if (mNavigationView != null && mNavigationView.getMenu() != null) {
            // Login state can change on other screens, so the login title and scoreboard
            // visibility are refreshed by id. In the server-menu case only the scoreboard item
            // carries such an id.
            boolean isLogin = StringUtils.isNotBlank(Settings.getInstance().getUserId());
            MenuItem loginItem = mNavigationView.getMenu().findItem(R.id.nav_logout);
            if (loginItem != null) {
                loginItem.setTitle(isLogin ? R.string.logout : R.string.login);
            }
            MenuItem scoreItem = mNavigationView.getMenu().findItem(R.id.nav_scoreboard);
            if (scoreItem != null) {
                scoreItem.setVisible(isLogin);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    private void observeDownloading() {
        LfyMaster master = LfyMaster.getInstance();
        LfyMaster.LfyCatalogManager catalogManager = master.getCatalogManager();
        LfyMaster.LfyMarkerManager markerManager = master.getMarkerManager();
        final LfyMaster.LfyAnnouncementManager announcementManager = master.getAnnouncementManager();

        // Combines four streams, each observed on the main thread because the handlers touch views
        // and fragments.
        mDisposable = new CompositeDisposable(
            catalogManager.observeUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(catalogUpdate -> {
                    // An update that leaves the catalog uninitialized gets the network error
                    // dialog. The IllegalStateException thrown when the activity state is already
                    // saved is swallowed, so the dialog may not appear.
                    if (!catalogManager.isInitialized()) {
                        try {
                            NetworkErrorDialog.newInstance(true).show(getSupportFragmentManager(), "error_dialog");
                        } catch (IllegalStateException e) {
                        }
                    } else {
                        final FragmentManager fragmentManager = getSupportFragmentManager();
                        // On first launch onCreate skipped the marker check, so it starts here
                        // once the catalog has arrived while the download screen is up.
                        if (fragmentManager.findFragmentByTag("download") != null) {
                            master.getMarkerManager().checkUpdate();
                        }
                        // The update may bring a new server menu list, so the drawer is rebuilt.
                        initNavigationMenus(mNavigationView);
                        if (mSwitchModeButton != null) {
                            List<LfyCatalogItem> items = catalogUpdate.getCatalogItems();
                            mSwitchModeButton.setVisibility(items != null ? View.VISIBLE : View.GONE);
                        }
                    }
                }),
            master.getDownloadManager().observeCacheStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lfyDownloadManager -> checkDeleteMenu()),
            markerManager.observeUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(markerManager1 -> {
                    // A marker update while the download screen is up completes first-launch
                    // loading. The default view replaces DownloadFrag if Play services are
                    // available, and the blog check skipped in onCreate runs now.
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (fragmentManager.findFragmentByTag("download") != null) {
                        if (checkGoogleService()) {
                            showRedeemBar();
                            showDefaultView();
                        }
                        BlogManager.getInstance().checkUpdate();
                    }
                }),
            announcementManager.observeUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(announcementManager1 -> {
                    // The about item is shown only while announcement 0 is loaded.
                    MenuItem menuItem = mNavigationView.getMenu().findItem(R.id.nav_about);
                    if (menuItem != null) {
                        menuItem.setVisible(announcementManager.isInitialized(0));
                    }
                })
        );
    }

    @Override
    public void openGuide(LfyCatalogItem catalogItem) {
        // Selection from the list opens the guide with from_map false; the map-fragment variant
        // below passes true.
        openGuide(catalogItem, false);
    }

    @Override
    public void openMarker(MapMarker mapMarker) {
        // Markers without an index page have nothing to show, so taps on them are ignored.
        if (mapMarker.getIndexPage() != null) {
            startActivity(new Intent(this, MarkerPage.class)
                .putExtra("com.cynovik.guide.extra.marker", mapMarker));
        }
    }

    @Override
    public void redeemCode(String code) {
        // The redeem dialog is added over the whole drawer layout and put on the back stack, so
        // back or the menu button's pop removes it.
        getSupportFragmentManager().beginTransaction()
            .add(R.id.drawer_layout, RedeemFragment.newInstance(code), "redeem_dialog")
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .addToBackStack("redeem")
            .commit();
    }

    @Override
    public void openRedeemGuide(LfyCatalogItem catalogItem) {
        openGuide(catalogItem, false);
    }

    @Override
    public void openGuide(LfyCatalogItem catalogItem, GuideMapFrag frag) {
        openGuide(catalogItem, true);
    }

    @Override
    public void onRedeemDetach() {
        findViewById(R.id.mainview).requestFocus();
    }

    @Override
    public void openMarker(MapMarker mapMarker, GuideMapFrag frag) {
        openMarker(mapMarker);
    }

    /**
     * Picks the menu button icon. A "sublist" fragment gives a back arrow. A server menu with
     * exactly one entry gives an info icon, since a tap runs that entry. Otherwise it shows a
     * drawer arrow, white on a dark nav bar or in the text color.
     */
    private void resetBtnMenu() {
        ImageView menuImage = findViewById(R.id.btn_menu);
        if (getSupportFragmentManager().findFragmentByTag("sublist") != null) {
            menuImage.setImageResource(R.drawable.button_back);
        } else {
            List<com.cynovik.sdk.core.model.MenuItem> menuItems = LfyMaster.getInstance().getCatalogManager().getMenus();
            if (menuItems == null || menuItems.size() != 1) {
                DrawerArrowDrawable drawable = new DrawerArrowDrawable(this);
                if (GuideApp.sIsDarkNavBar) {
                    drawable.setColor(Color.WHITE);
                } else {
                    drawable.setColor(ResourcesCompat.getColor(getResources(), R.color.ios_text_color, getTheme()));
                }
                menuImage.setImageDrawable(drawable);
            } else {
                menuImage.setImageResource(R.drawable.button_info);
            }
        }
    }

    private void initBtns() {
        ImageView menuImage = findViewById(R.id.btn_menu);
        menuImage.setOnClickListener(view -> {
            // The menu button first tries to pop the back stack, such as a sublist or the redeem
            // dialog. Only when nothing pops does it run the single server entry or toggle the
            // drawer.
            if (getSupportFragmentManager().popBackStackImmediate()) {
                handler.postDelayed(() -> resetBtnMenu(), 500);
            } else {
                List<com.cynovik.sdk.core.model.MenuItem> menuItems = LfyMaster.getInstance().getCatalogManager().getMenus();
                if (menuItems != null && menuItems.size() == 1) {
                    com.cynovik.sdk.core.model.MenuItem menuItem = menuItems.get(0);
                    onMenuClicked(menuItem);
                } else if (mDrawer.isDrawerOpen(Gravity.START)) {
                    mDrawer.closeDrawer(Gravity.START);
                } else {
                    mDrawer.openDrawer(Gravity.START);
                }
            }
        });
        // Lauschtour builds use the text switch and others the image switch; both constructors
        // make their view visible.
        if (GuideApp.isLauschtour()) {
            mSwitchModeButton = new TextViewSwitchButton((TextView) findViewById(R.id.btn_map_text));
        } else {
            mSwitchModeButton = new ImageViewSwitchButton((ImageView) findViewById(R.id.btn_map_image));
        }
        mSwitchModeButton.setOnClickListener(v -> {
            FragmentManager fragmentManager = getSupportFragmentManager();
            //keep download
            if (fragmentManager.findFragmentByTag("download") != null) {
                return;
            }
            // The switch flips on the current fragment: a "list" fragment goes to the map,
            // anything else, including "map", goes to the list.
            if (fragmentManager.findFragmentByTag("list") != null) {
                switchToMap();
            } else {
                switchToList();
            }
        });
        findViewById(R.id.btn_redeem_invitation).setOnClickListener(v -> redeemCode(null));
        if (!BuildConfig.SHOW_REDEEM_AT_BOTTOM) {
            hideRedeemBar();
        }
        findViewById(R.id.company_banner).setOnClickListener(new View.OnClickListener() {

            // Counts taps for the life of the activity and is never reset, so from the seventh tap
            // on every tap opens the redeem dialog.
            private int clickCount = 0;

            @Override
            public void onClick(View v) {
                if (++clickCount > 6) {
                    redeemCode(null);
                }
            }
        });
    }

    void switchToMap() {
        mSwitchModeButton.switchToMap();
        GuideMapFrag mapFrag = new GuideMapFrag();
        // Zooming in to the guides is on except in Lauschtour builds.
        mapFrag.setZoomInToGuide(!GuideApp.isLauschtour());
        // Pops one back-stack entry first, such as an open sublist. The IllegalStateException
        // raised after state save is ignored, and commitAllowingStateLoss still lets the replace
        // go through.
        try {
            getSupportFragmentManager().popBackStackImmediate();
        } catch (IllegalStateException e) {
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, mapFrag, "map")
            .commitAllowingStateLoss();
        handler.postDelayed(() -> resetBtnMenu(), 500);
    }

    void switchToList() {
        mSwitchModeButton.switchToList();
        getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, getListFrag(), "list")
            .commitAllowingStateLoss();
        resetBtnMenu();
    }

    void showDefaultView() {
        List<LfyCatalogItem> catalogItems = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        // The map is the start page when the build flag says so, when no catalog items are known,
        // or when there is exactly one guide. For example, three items with the flag off give the
        // list.
        if (BuildConfig.UI_USE_MAP_FRONTPAGE || catalogItems == null || catalogItems.size() == 1) {
            switchToMap();
        } else {
            switchToList();
        }
    }

    private Fragment getListFrag() {
        return new GuideListFrag();
    }

    /**
     * Returns true only when Play services report SUCCESS; otherwise it shows a non-cancelable
     * error dialog and returns false, and callers then skip the default view. An
     * IllegalStateException from showing after state save is swallowed.
     */
    private boolean checkGoogleService() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int check = availability.isGooglePlayServicesAvailable(this);
        if (check != ConnectionResult.SUCCESS) {
            final DialogFragment dialog = GoogleServiceErrorDialog.getInstance(check, REQUEST_CODE_GOOGLE_PLAY);
            dialog.setCancelable(false);
            try {
                dialog.show(getSupportFragmentManager(), "google_play_dialog");
            } catch (IllegalStateException e) {
            }
            return false;
        }
        return true;
    }

    @Override
    public void hideRedeemBar() {
        findViewById(R.id.map_bottom_bar).setVisibility(View.GONE);
    }

    @Override
    public void showRedeemBar() {
        // Unlike hideRedeemBar, which always hides, showing respects the build flag.
        if (BuildConfig.SHOW_REDEEM_AT_BOTTOM) {
            findViewById(R.id.map_bottom_bar).setVisibility(View.VISIBLE);
        }
    }

    private void openGuide(LfyCatalogItem catalogItem, boolean fromMap) {
        // A null item is only logged to Crashlytics and no screen opens.
        if (catalogItem == null) {
            FirebaseCrashlytics.getInstance().log("MainActivity open guide with null guide");
        } else {
            startActivity(new Intent(this, GuideDetailActivity.class)
                .putExtra("com.cynovik.guide.id", catalogItem.getId())
                .putExtra("from_map", fromMap));
        }
    }

    /**
     * Lets the activity drive a text button or an image button the same way. switchToMap and
     * switchToList show the mode reached by the next tap: in map mode the list label is shown, and
     * the other way round.
     */
    public interface SwitchModeButton {

        void setVisibility(int visibility);

        void switchToMap();

        void switchToList();

        void setOnClickListener(View.OnClickListener listener);
    }

    static class TextViewSwitchButton implements SwitchModeButton {

        private final TextView mView;

        public TextViewSwitchButton(TextView view) {
            mView = view;
            mView.setVisibility(View.VISIBLE);
        }

        @Override
        public void setVisibility(int visibility) {
            mView.setVisibility(visibility);
        }

        @Override
        public void switchToMap() {
            mView.setText(R.string.btn_list);
        }

        @Override
        public void switchToList() {
            mView.setText(R.string.map);
        }

        @Override
        public void setOnClickListener(View.OnClickListener l) {
            mView.setOnClickListener(l);
        }
    }

    static class ImageViewSwitchButton implements SwitchModeButton {

        private final ImageView mView;

        public ImageViewSwitchButton(ImageView view) {
            mView = view;
            mView.setVisibility(View.VISIBLE);
        }

        @Override
        public void setVisibility(int visibility) {
            mView.setVisibility(visibility);
        }

        @Override
        public void switchToMap() {
            // The content description follows the icon, so accessibility services announce the
            // mode the tap switches to.
            mView.setContentDescription(mView.getResources().getString(R.string.btn_list));
            mView.setImageResource(R.drawable.buttonbar_list);
        }

        @Override
        public void switchToList() {
            mView.setContentDescription(mView.getResources().getString(R.string.map));
            mView.setImageResource(R.drawable.buttonbar_map);
        }

        @Override
        public void setOnClickListener(View.OnClickListener l) {
            mView.setOnClickListener(l);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        final String menuTitle = item.getTitle().toString();
        final List<com.cynovik.sdk.core.model.MenuItem> menuItems = LfyMaster.getInstance().getCatalogManager().getMenus();
        // With the built-in menu, items are dispatched by resource id, and unknown ids return
        // false.
        if (menuItems == null) {
            int id = item.getItemId();
            if (id == R.id.nav_about) {
                startActivity(new Intent(this, BlogActivity.class)
                    .putExtra("BlogActivity_extra_title", item.getTitle().toString())
                    .putExtra("extra_parent_activity_class", MainActivity.class.getName()));
                return true;
            } else if (id == R.id.nav_redeem) {
                if (mDrawer != null) {
                    mDrawer.closeDrawer(Gravity.START);
                }
                redeemCode(null);
                return true;
            } else if (id == R.id.nav_feedback) {
                MenuUrlUtil.INSTANCE.handleUrl(this, "cynovik://feedback?mail=" + BuildConfig.CONTACT_EMAIL, menuTitle);
                return true;
            } else if (id == R.id.nav_imprint) {
                startActivity(new Intent(this, AboutActivity.class)
                    .putExtra("extra_parent_activity_class", MainActivity.class.getName()));
                return true;
            } else if (id == R.id.nav_scoreboard) {
                if (mDrawer != null) {
                    mDrawer.closeDrawer(Gravity.START);
                }
                MenuUrlUtil.INSTANCE.openScoreboard(this, true, menuTitle);
                return true;
            } else if (id == R.id.nav_logout) {
                MenuUrlUtil.INSTANCE.loginOrOut(this);
                return true;
            } else if (id == R.id.nav_delete_tours) {
                MenuUrlUtil.INSTANCE.showDeleteContent(this);
                return true;
            } else if (id == R.id.nav_rate_app) {
                MenuUrlUtil.INSTANCE.rateApp(this);
                return true;
            }
            return false;
        } else {
            // With a server menu, the item's order minus one indexes the server list; for example,
            // order 3 runs menuItems.get(2). This holds only because initNavigationMenus advances
            // the order for skipped entries too.
            onMenuClicked(menuItems.get(item.getOrder() - 1));
            return false;
        }
    }

    /**
     * Runs a server menu entry by its type; types not tested here, such as GUIDES or MAP, do
     * nothing.
     */
    private void onMenuClicked(com.cynovik.sdk.core.model.MenuItem menuItem) {
        String menuTitle = menuItem.getTitle(LfyMaster.getInstance().getDefaultLocale());
        if (menuItem.getMenuType() == MenuItemType.URL) {
            // URLs the util cannot handle open in an in-app web view titled with the entry's name.
            if (!MenuUrlUtil.INSTANCE.handleUrl(this, menuItem.getUrl(), menuTitle)) {
                startActivity(WebViewActivity.createWithTitleAndUrl(this, menuTitle, menuItem.getUrl(), true, false)
                    .putExtra("extra_parent_activity_class", MainActivity.class.getName()));
            }
        } else if (menuItem.getMenuType() == MenuItemType.BLOG) {
            // A blog entry opens only when its announcement file is loaded, and the web view then
            // gets that local file's URI; otherwise the tap does nothing.
            if (LfyMaster.getInstance().getAnnouncementManager().isInitialized(menuItem.getBlogId())) {
                startActivity(WebViewActivity.createWithTitleAndUrl(this, menuTitle,
                    Uri.fromFile(LfyMaster.getInstance().getAnnouncementManager().getAnnouncementFile(menuItem.getBlogId().intValue())).toString(), false, false)
                    .putExtra("extra_parent_activity_class", MainActivity.class.getName()));
            }
        } else if (menuItem.getMenuType() == MenuItemType.REDEEM) {
            if (mDrawer != null) {
                mDrawer.closeDrawer(Gravity.START);
            }
            redeemCode(null);
        } else if (menuItem.getMenuType() == MenuItemType.RATE_APP) {
            MenuUrlUtil.INSTANCE.rateApp(this);
        } else if (menuItem.getMenuType() == MenuItemType.SCOREBOARD) {
            MenuUrlUtil.INSTANCE.openScoreboard(this, true, menuTitle);
        } else if (menuItem.getMenuType() == MenuItemType.DELETE_CONTENT) {
            MenuUrlUtil.INSTANCE.showDeleteContent(this);
        } else if (menuItem.getMenuType() == MenuItemType.LOGOUT) {
            MenuUrlUtil.INSTANCE.loginOrOut(this);
        }
    }
}
