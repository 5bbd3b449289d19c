package com.cynovik.guide.manager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.annotation.KeepName;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.guide.game.Settings;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.redeem.RedeemResult;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Set;

public class BlogManager {
  /**
   * Created eagerly, so getInstance never returns null.
   */
  private static BlogManager sInstance = new BlogManager();
  private LfyMaster.LfyAnnouncementManager mAnnouncementManager;
  /**
   * Starts true, is set true again by every announcement update, and is cleared by showBlog.
   * Callers read it through shouldShowBlog to decide whether to open the page on their own.
   */
  private boolean    mShouldShowBlog = true;
  /**
   * The single fragment reused by every show call. It may be recovered from the FragmentManager by
   * tag after the activity is recreated.
   */
  private BlogFragment mBlogFrag;

  private BlogManager() {}

  public static BlogManager getInstance() {
    return sInstance;
  }

  /**
   * Only the first call subscribes, because the null check guards the whole block. The returned
   * disposable is not kept, so nothing here ever unsubscribes. Each update marks the blog for
   * showing and reloads a fragment that is already attached.
   */
  @SuppressLint("CheckResult")
  public void initManager() {
    if (mAnnouncementManager == null) {
      mAnnouncementManager = LfyMaster.getInstance().getAnnouncementManager();
      // Taken from isBlogAvailable, so the flag starts false when no announcement is ready yet.
      mShouldShowBlog = isBlogAvailable();
      mAnnouncementManager.observeUpdates().subscribe(updates -> {
        mShouldShowBlog = true;
        if (isShowing()) {
          mBlogFrag.updateBlog();
        }
      });
    }
  }

  public boolean shouldShowBlog() {
    return mShouldShowBlog;
  }

  public boolean isBlogAvailable() {
    // Always false until initManager has run.
    return mAnnouncementManager != null
        && mAnnouncementManager.isInitialized(0);
  }

  public void checkUpdate() {
    if (mAnnouncementManager != null) {
      mAnnouncementManager.checkUpdate();
    }
  }

  /**
   * Only records operations on ft and never commits. The caller must commit. Returns null when the
   * blog is unavailable and no fragment was ever created.
   */
  public Fragment showBlog(FragmentManager parentFragmentManager, FragmentTransaction ft,
                           int containerViewId, boolean showClose) {
    if (isBlogAvailable()) {
      mShouldShowBlog = false;
      // An attached fragment is only reloaded. Adding the same instance again would fail.
      if (isShowing()) {
        mBlogFrag.updateBlog();
      } else {
        if (mBlogFrag == null) {
          // After recreation the FragmentManager may already hold the tagged fragment. It is
          // reused and returned without another add, which would create a duplicate.
          mBlogFrag = (BlogFragment) parentFragmentManager.findFragmentByTag("blog_frag");
          if (mBlogFrag != null) {
            mBlogFrag.setShowClose(showClose);
            mBlogFrag.updateBlog();
            return mBlogFrag;
          }
          mBlogFrag = BlogFragment.newInstance(showClose);
        } else {
          mBlogFrag.setShowClose(showClose);
        }
        ft.add(containerViewId, mBlogFrag, "blog_frag");
        if (showClose) {
          // Only closeable instances go on the back stack. closeBlog and the close button rely on
          // this when they pop the stack.
          ft.addToBackStack(null);
        }
      }
    }
    return mBlogFrag;
  }

  public void closeBlog(FragmentManager parentFragmentManager) {
    if (isShowing()) {
      // The nested fragment's private flag is visible here. It chooses between popping the entry
      // that showBlog pushed and removing the fragment directly.
      if (mBlogFrag.mShowClose) {
        parentFragmentManager.popBackStack();
      } else {
        parentFragmentManager.beginTransaction().remove(mBlogFrag).commit();
      }
    }
  }

  public boolean isShowing() {
    return mBlogFrag != null && mBlogFrag.isAdded();
  }

  /**
   * Convenience form that builds and commits its own transaction. commitAllowingStateLoss lets it
   * run after the activity has saved its state, but the change may then be lost on restore.
   */
  public Fragment showBlog(FragmentManager parentFragmentManager, int containerViewId, boolean showClose) {
    FragmentTransaction ft = parentFragmentManager.beginTransaction();
    showBlog(parentFragmentManager, ft, containerViewId, showClose);
    ft.commitAllowingStateLoss();
    return mBlogFrag;
  }

  public interface BlogCallback {
    void openTour(int id);

    void openRedeem();
  }

  public static class BlogFragment extends Fragment {
    /**
     * Argument key written by newInstance. onCreate reads it back without a null check, so the
     * fragment must be created through newInstance.
     */
    private static final String ARG_SHOW_CLOSE = "arg_show_close";
    private WebView                             mWebView;
    /**
     * True when the title bar with its close button is shown. It decides how the fragment is
     * closed.
     */
    private boolean                             mShowClose = true;
    /**
     * The pending code-redemption subscription, kept so it can be disposed when a new one starts
     * or the view is destroyed.
     */
    private DisposableSingleObserver<RedeemResult> mObserver;

    public static BlogFragment newInstance(boolean showClose) {
      BlogFragment blogFragment = new BlogFragment();
      Bundle args = new Bundle();
      args.putBoolean(ARG_SHOW_CLOSE, showClose);
      blogFragment.setArguments(args);
      return blogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mShowClose = getArguments().getBoolean(ARG_SHOW_CLOSE);
    }

    @Nullable
    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
      FragmentActivity ctx = getActivity();
      LinearLayout container1 = new LinearLayout(ctx);
      container1.setOrientation(LinearLayout.VERTICAL);
      container1.setBackgroundColor(Color.WHITE);

      FrameLayout titleBar = new FrameLayout(ctx);
      // This id lets setShowClose find the bar again after the view exists.
      titleBar.setId(R.id.titlebar);
      titleBar.setPadding(0, 30, 20, 30);
      titleBar.setBackgroundColor(getResources().getColor(R.color.ios_default_bg));
      titleBar.setClickable(true);
      TextView title = new TextView(ctx);
      title.setTextColor(Color.BLACK);
      title.setText(R.string.menu_information);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
      titleBar.addView(title, params);

      TextView close = new TextView(ctx);
      close.setPadding(10, 10, 10, 10);
      close.setTextColor(getResources().getColor(R.color.ios_text_color));
      close.setText(R.string.blog_close);
      close.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Pops immediately. This matches the back-stack entry that showBlog pushes only for
          // closeable instances.
          getFragmentManager().popBackStackImmediate();
        }
      });
      params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      titleBar.addView(close, params);

      container1.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      if (!mShowClose) {
        titleBar.setVisibility(View.GONE);
      }
      mWebView = new WebView(ctx);
      mWebView.getSettings()
          .setDefaultTextEncodingName("utf-8");
      mWebView.getSettings().setUseWideViewPort(false);
      mWebView.getSettings().setLoadWithOverviewMode(false);
      mWebView.getSettings().setBuiltInZoomControls(false);
      mWebView.getSettings().setSupportZoom(false);
      mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      mWebView.getSettings().setAllowFileAccess(true);
      mWebView.getSettings().setDomStorageEnabled(true);
      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.getSettings().setDisplayZoomControls(false);

      // Kept hidden until onPageFinished, so a partly loaded page is never shown.
      mWebView.setVisibility(View.INVISIBLE);
      mWebView.setWebViewClient(new BlogWebViewClient());
      // Registered under the name "LfyHtmlChallenge". Page scripts call getConfig to get the
      // stored metadata JSON with code, email and team_name added on top.
      mWebView.addJavascriptInterface(new Object() {
        @Keep
        @KeepName()
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getConfig() {
          JSONObject meta = new JSONObject();
          try {
            String metedataStr = Settings.getInstance().getMetadata();
            // If the stored metadata is not valid JSON, the empty object created above is used,
            // and the three fields are still added.
            meta = new JSONObject(metedataStr);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          try {
            meta.put("code", Settings.getInstance().getInvitationCode());
            meta.put("email", Settings.getInstance().getEmail());
            meta.put("team_name", Settings.getInstance().getNickName());
          } catch (JSONException e) {
          }

          return meta.toString();
        }
      }, "LfyHtmlChallenge");
      container1.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      // Loads at view creation. updateBlog does nothing before mWebView exists, so a fragment
      // added by showBlog gets its content here.
      updateBlog();
      return container1;
    }

    /**
     * Does nothing once the view is destroyed, so a redemption that finishes late does not touch a
     * dead WebView.
     */
    private void executeJs(String js) {
      if (mWebView != null) {
        mWebView.evaluateJavascript(js, null);
      }
    }

    @Override
    public void onDestroyView() {
      super.onDestroyView();
      // Drops a pending redemption so its result does not reach a fragment without a view.
      if (mObserver != null && !mObserver.isDisposed()) {
        mObserver.dispose();
      }
      mWebView.clearHistory();
      // Nulling the field turns updateBlog, executeJs and onPageFinished into no-ops until the
      // view is created again.
      mWebView = null;
    }

    void updateBlog() {
      if (mWebView != null) {
        // Always loads announcement file 0 through the SDK singleton, not through the outer
        // manager's field.
        File file = LfyMaster.getInstance().getAnnouncementManager().getAnnouncementFile(0);
        mWebView.loadUrl(Uri.fromFile(file).toString());
      }
    }

    private class BlogWebViewClient extends WebViewClient {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("cynovik://show_tour/")) {
          if (getActivity() instanceof BlogCallback) {
            int id = Integer.parseInt(url.substring("cynovik://show_tour/".length()));
            ((BlogCallback) getActivity()).openTour(id);
          }
        } else if (url.startsWith("cynovik://show_redeem")) {
          if (getActivity() instanceof BlogCallback) {
            ((BlogCallback) getActivity()).openRedeem();
          }
        } else if (url.startsWith("cynovik://logout")) {
          // Clears the same four stored values that getConfig reports back to the page.
          Settings.getInstance().setMetadata("");
          Settings.getInstance().saveInvitationCode("");
          Settings.getInstance().setNickName("");
          Settings.getInstance().setEmail("");
        } else if (url.startsWith("cynovik://redeem_code")) {
          Uri uri = Uri.parse(url);
          String code = uri.getQueryParameter("code");
          String email = uri.getQueryParameter("email");
          String teamName = uri.getQueryParameter("team_name");
          if (StringUtils.isNotBlank(email)) {
            Settings.getInstance().setEmail(email);
          }
          if (StringUtils.isNotBlank(teamName)) {
            Settings.getInstance().setNickName(teamName);
          }
          JSONObject meta = new JSONObject();
          Set<String> parameterNames = uri.getQueryParameterNames();
          for (String key : parameterNames) {
            if (!StringUtils.equals(key, "code") && !StringUtils.equals(key, "email") && !StringUtils.equals(key, "team_name")) {
              try {
                String v = uri.getQueryParameter(key);
                if (StringUtils.isNotBlank(v)) {
                  meta.put(key, v);
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }

          // Metadata is replaced only when at least one extra non-blank parameter came in.
          // Otherwise the earlier metadata stays.
          if (meta.length() != 0) {
            Settings.getInstance().setMetadata(meta.toString());
          }
          if (StringUtils.isNotBlank(code)) {
            FragmentActivity activity = getActivity();
            // Redemption runs only when the host activity implements RedeemCallback. Otherwise the
            // code is ignored, and the page never gets redeemFinished.
            if (activity instanceof RedeemFragment.RedeemCallback) {
              Single redeem = LfyMaster.getInstance().getCatalogManager()
                  .redeemCode(code);
              if (redeem != null) {
                // Only one redemption is tracked at a time, so the earlier one is disposed first.
                if (mObserver != null && !mObserver.isDisposed()) {
                  mObserver.dispose();
                }
                mObserver = new RedeemFragment.RedeemResultObserver(getFragmentManager(), getContext(),
                    (RedeemFragment.RedeemCallback) activity);

                // The request runs on the io scheduler and delivers on the main thread. The doOn
                // hooks notify the page before the observer handles the result.
                redeem.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(result -> executeJs("window.redeemFinished(true);"))
                    .doOnError(error -> executeJs("window.redeemFinished(false);"))
                    .subscribe(mObserver);
              } else {
                // A null Single is treated as an invalid code. The user sees a toast, and the page
                // is told the redemption failed.
                Toast.makeText(getActivity(), R.string.dialog_title_invalid_code, Toast.LENGTH_SHORT)
                    .show();
                executeJs("window.redeemFinished(false);");
              }
            }
          }
        } else {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The view may already be destroyed when loading finishes.
        if (mWebView != null) {
          mWebView.setVisibility(View.VISIBLE);
        }
      }
    }

    /**
     * When the view exists, the title bar is shown or hidden at once. Otherwise only the flag
     * changes.
     */
    void setShowClose(boolean showClose) {
      mShowClose = showClose;
      View titleBar = getView() != null ? getView().findViewById(R.id.titlebar) : null;
      if (titleBar != null) {
        titleBar.setVisibility(mShowClose ? View.VISIBLE : View.GONE);
      }
    }
  }
}
