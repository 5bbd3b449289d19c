/*
 * Routes menu URLs to app actions. handleUrl sends custom-scheme hosts to the helpers below, hands
 * WhatsApp and non-web links to the system, and leaves plain http(s) pages to its caller.
 * canHandleUrl checks the same host list ahead of time, so a host added to one must be added to
 * the other. The helpers read the Settings and LfyMaster singletons for user id, nickname, server
 * path and managers. The logout and account-deletion flows both end by clearing the stored user id
 * and calling goToLogin.
 */
package com.cynovik.guide.util

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.cynovik.guide.BuildConfig
import com.cynovik.guide.R
import com.cynovik.guide.WebViewActivity
import com.cynovik.guide.game.Settings
import com.cynovik.sdk.core.LfyMaster
import io.reactivex.android.schedulers.AndroidSchedulers
import org.apache.commons.lang3.StringUtils

object MenuUrlUtil {
    fun canHandleUrl(url: String?): Boolean {
        if (url == null || StringUtils.isBlank(url)) {
            return true
        }

        if (url.startsWith("cynovik://")) {
            val uri = Uri.parse(url)

            val isKnownAction = arrayOf(
                "rate_app",
                "feedback",
                "scoreboard",
                "delete_content",
                "delete_account",
                "logout",
                "showcategories",
                "show_category_page"
            ).contains(uri.host?.lowercase())
            return isKnownAction
        }

        return true
    }

    // Looks up the category list activity by name and starts it with the requested categories
    @Suppress("UNCHECKED_CAST")
    private fun showCategories(context: Context, uri: Uri, title: String) {
        val className = "com.cynovik.guide.IconListActivity"
        try {
            // The classes and getIntent are resolved by name at run time, and invoke gets a null
            // receiver, so getIntent must be static; a missing class or method is only printed and
            // nothing opens.
            val iconListActivityClass = Class.forName(className)
            val serviceListClass = Class.forName("com.cynovik.guide.ServicesList")
            val getIntentMethod = iconListActivityClass.getDeclaredMethod(
                "getIntent",
                Context::class.java,
                Class::class.java,
                String::class.java,
                Bundle::class.java
            )

            // Nothing is started while the marker manager reports no map markers.
            if (LfyMaster.getInstance().markerManager.getMapMarkers() != null) {
                val name = uri.getQueryParameter("name")

                // Without a name parameter the extras bundle is null; otherwise the
                // comma-separated value becomes the category array, e.g. name=food,bars gives
                // ["food","bars"].
                val intent = if (name == null) {
                    getIntentMethod.invoke(
                        null, context, serviceListClass, title, null
                    ) as Intent
                } else {
                    getIntentMethod.invoke(
                        null, context, serviceListClass,
                        title, Bundle().apply {
                            putStringArray(
                                "arg_categories",
                                name.split(',').toTypedArray()
                            )
                        }
                    ) as Intent
                }
                context.startActivity(intent)
            }
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        }
    }

    fun rateApp(context: Context) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=com.cynovik.guide.thingvellir")
                // NEW_TASK lets this start from a non-activity context; a missing store app is
                // only logged.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    fun openScoreboard(context: Context, disableNavigationUp: Boolean, title: String) {
        // Builds serverPath/index.html#/leaderboard/appId/locale?user_id=userId; a null user id is
        // formatted as the text "null".
        val url = String.format(
            "%s/index.html#/leaderboard/%s/%s?user_id=%s",
            LfyMaster.getInstance().serverPath,
            LfyMaster.getInstance().appId,
            LfyMaster.getInstance().defaultLocale,
            Settings.getInstance().userId
        )

        // handleUrl always passes true for the disable-up extra.
        context.startActivity(
            WebViewActivity.createWithTitleAndUrl(context, title, url, false, true)
                .putExtra("extra_disable_nav_up", disableNavigationUp)
        )
    }

    fun showDeleteContent(context: Context) {
        val downloadManager = LfyMaster.getInstance().downloadManager
        // The cached size is divided by 1024 twice and passed as a float, e.g. 5242880 becomes
        // 5.0; only OK removes the cached guides.
        if (downloadManager.hasCachedAnyGuide()) {
            MaterialDialog(context)
                .title(R.string.dialog_title_delete_content)
                .message(
                    text = context.getString(
                        R.string.dialog_message_delete_content,
                        downloadManager.allCachedGuideSize / 1024f / 1024f
                    )
                )
                .negativeButton(R.string.cancel)
                .positiveButton(R.string.ok) {
                    downloadManager.removeAllCachedGuides()
                }
                .show()
        } else {
            AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_no_content_downloaded)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    fun loginOrOut(context: Context) {
        // A blank user id means nobody is logged in, so login opens without confirmation.
        if (StringUtils.isBlank(Settings.getInstance().userId)) {
            goToLogin(context)
            return
        }

        // Cancel sits on the positive button and logout on the negative one; confirming clears the
        // user id before going to login.
        MaterialDialog(context)
            .title(
                text = context.getString(
                    R.string.dialog_title_logout,
                    Settings.getInstance().nickName
                )
            )
            .positiveButton(R.string.cancel)
            .negativeButton(R.string.yes) {
                Settings.getInstance().userId = null
                goToLogin(context)
            }
            .show()
    }

    @SuppressLint("CheckResult")
    fun deleteAccount(context: Context) {
        // Read once before the dialog, so the delete request targets the user current when it
        // opened.
        val userId = Settings.getInstance().userId
        if (StringUtils.isBlank(userId)) {
            return
        }

        MaterialDialog(context)
            .title(
                text = context.getString(
                    R.string.dialog_title_delete_account,
                    Settings.getInstance().nickName
                )
            )
            .positiveButton(R.string.cancel)
            .neutralButton(R.string.privacy_policy) {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://company.example/app-privacy-policy"))
                )
            }
            .negativeButton(R.string.yes) {
                // Observed on the main thread because the callbacks show a Toast or start an
                // activity; the returned disposable is dropped, hence the CheckResult suppression.
                // Success clears the id and opens login; any error only shows a Toast.
                LfyMaster.getInstance().gameManager.deleteGameUser(userId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { _, e ->
                        if (e == null) {
                            Settings.getInstance().userId = null
                            goToLogin(context)
                        } else {
                            Toast.makeText(context, "Delete failed", Toast.LENGTH_SHORT).show()
                        }
                    }
            }.show()
    }

    internal fun goToLogin(context: Context) {
        val intent = Intent("com.cynovik.intent.action.LOGIN")
        intent.setPackage("com.cynovik.guide.thingvellir")
        // CLEAR_TASK with NEW_TASK finishes the existing task, so Back cannot return to the
        // logged-out screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }

    /**
     * Returns false only for http/https URLs other than WhatsApp, telling the caller to load them
     * itself; true covers URLs acted on and those ignored, such as blank ones and unknown custom
     * hosts.
     */
    fun handleUrl(context: Context, url: String?, title: String): Boolean {
        if (url == null || StringUtils.isBlank(url)) {
            return true
        }

        if (url.startsWith("cynovik://")) {
            val uri = Uri.parse(url)

            when (uri.host?.lowercase()) {
                "rate_app" -> rateApp(context)
                "showcategories", "show_category_page" -> showCategories(context, uri, title)
                "feedback" -> {
                    val email = uri.getQueryParameter("mail")
                    val phone = uri.getQueryParameter("phone")
                    // Email takes precedence over phone; with neither, nothing happens. The app
                    // name is URI-encoded so spaces survive in the subject.
                    if (StringUtils.isNotBlank(email)) {
                        val emailIntent = Intent(Intent.ACTION_SENDTO)
                        emailIntent.data =
                            Uri.parse("mailto:$email?subject=${Uri.encode(context.resources.getString(R.string.app_name))}")
                        context.startActivity(Intent.createChooser(emailIntent, "Send Email"))
                    } else if (StringUtils.isNotBlank(phone)) {
                        try {
                            context.startActivity(
                                Intent(Intent.ACTION_DIAL)
                                    .setData(Uri.parse("tel:$phone"))
                            )
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                }
                "scoreboard" -> {
                    openScoreboard(context, true, title)
                }
                "delete_content" -> {
                    showDeleteContent(context)
                }
                "logout" -> {
                    loginOrOut(context)
                }
                "delete_account" -> {
                    deleteAccount(context)
                }
            }
        } else if (url.startsWith("https://api.whatsapp.com")) {
            // Checked before the generic http(s) branch because this prefix also starts with
            // https, so WhatsApp links go to an external app.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            return false
        } else {
            // Other schemes go to the system; if no app handles them the exception is only logged
            // and true is still returned.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
            } catch (exception: ActivityNotFoundException) {
                exception.printStackTrace()
            }
        }

        return true
    }
}
