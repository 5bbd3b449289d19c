/*
 * Signs the user in through a web page. If Settings already holds a user id, it leaves at once;
 * otherwise it shows the SDK's game login URL in a web view fragment. Every URL the page navigates
 * to is offered to the SDK parser. When the parser yields a login result, the user id, email and
 * human-guide flag are saved and the activity moves on. A load error on the login URL shows a
 * network error dialog whose reload button swaps in a fresh fragment. Where the activity goes next
 * depends on how it was started.
 */
package com.cynovik.guide;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.NavUtils;

import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LoginResult;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends BaseNavUpActivity implements SimpleWebViewFragment.WebViewCallback, NetworkErrorDialog.NetworkErrorCallback {

    /**
     * Built in onCreate. It is reused for reloads and for matching load errors.
     */
    private String loginUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Already signed in, so no web page is shown. The return keeps any fragment from being
        // added.
        if (StringUtils.isNotBlank(Settings.getInstance().getUserId())) {
            goToMain();
            return;
        }

        loginUrl = LfyMaster.getInstance().getGameManager().getGameLoginUrl("", "", LfyMaster.getInstance().getDefaultLocale());

        // Added only on first creation. After a recreation the FragmentManager restores the
        // "login" fragment, and adding another would stack a second web view.
        if (savedInstanceState == null) {
            SimpleWebViewFragment fragment = SimpleWebViewFragment.newInstance(loginUrl, false, 0);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "login")
                    .commit();
        }
    }

    @Override
    public void setupDialog(MaterialAlertDialogBuilder builder) {
        // The reload button replaces the fragment rather than adding one, so only one fragment
        // tagged "login" exists for onBackPressed to find.
        builder.setNegativeButton(R.string.reload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SimpleWebViewFragment fragment = SimpleWebViewFragment.newInstance(loginUrl, false, 0);
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "login")
                        .commit();
            }
        });
    }

    @Override
    public void onReceivedError(String url) {
        Log.w("LoginActivity", "onReceivedError: " + url);
        // Only a failure of the login URL itself, compared ignoring case, shows the dialog.
        // Failures of other URLs are only logged.
        if (StringUtils.equalsIgnoreCase(loginUrl, url)) {
            new NetworkErrorDialog().show(getSupportFragmentManager(), "error_dialog");
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A non-null result means the page reached the login result URL. Returning true stops the
        // web view from loading it. Returning false lets ordinary pages load.
        LoginResult result = LfyMaster.getInstance().getGameManager().parseGameLoginResultUrl(url);
        if (result != null) {
            // Blank values don't overwrite the stored user id or email, but the human-guide flag
            // is always written.
            if (StringUtils.isNotBlank(result.getUserId())) {
                Settings.getInstance().setUserId(result.getUserId());
            }
            if (StringUtils.isNotBlank(result.getEmail())) {
                Settings.getInstance().setEmail(result.getEmail());
            }
            Settings.getInstance().setHumanGuide(result.getHumanGuide());

            goToMain();
            return true;
        }

        return false;
    }

    private void goToMain() {
        // When started as the launcher entry, or alone in a cleared task (after a logout), the
        // after-login screen replaces the whole task. Otherwise the user returns to the caller.
        if (StringUtils.equals(getIntent().getAction(), "com.cynovik.intent.action.MAIN") || isTaskRoot()) {
            Intent intent = new Intent("com.cynovik.intent.action.AFTER_LOGIN");
            intent.setPackage("com.cynovik.guide.thingvellir");
            // CLEAR_TASK together with NEW_TASK clears the target task first, so back doesn't lead
            // to the login page again.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            goBack();
        }
    }

    @Override
    protected void navUpInternal() {
        // When started from the launcher entry, up sends the task to the background instead of
        // going to a parent.
        if (StringUtils.equals(getIntent().getAction(), "com.cynovik.intent.action.MAIN")) {
            moveTaskToBack(true);
        } else {
            goBack();
        }
    }

    @Override
    public void onBackPressed() {
        SimpleWebViewFragment fragment = (SimpleWebViewFragment) getSupportFragmentManager().findFragmentByTag("login");
        // Back first steps through the web view's history. Only when the history has nothing left
        // does the activity handle back itself.
        if (fragment != null && fragment.canGoBack()) {
            fragment.goBack();
        } else super.onBackPressed();
    }

    private void goBack() {
        // The extra holds a class name. If no such class exists, the code falls through to the
        // parent named in the manifest.
        if (getIntent().hasExtra("extra_parent_activity_class")) {
            // try to go back to caller of this activity
            try {
                NavUtils.navigateUpTo(this,
                        new Intent(this, Class.forName(getIntent().getStringExtra("extra_parent_activity_class")))
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // go back to default parent
        NavUtils.navigateUpTo(this,
                NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
