/*
 * Deletes a guide's downloaded data when the dialog callback fires, clears its tour progress for
 * every locale, then asks the fragment to reset its install state.
 */
package com.cynovik.guide.fragment

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.cynovik.sdk.core.LfyMaster

class GuideDetailFragDeleteListener(
    private val downloadManager: LfyMaster.LfyDownloadManager,
    private val frag: GuideDetailFrag
) : Function1<MaterialDialog, Unit> {

    override fun invoke(dialog: MaterialDialog) {
        downloadManager.removeCacheForGuide(frag.mGuide)
        frag.mGuide!!.clearGameInfo()

        val sp = frag.requireContext().getSharedPreferences("LocaleTourStopPoint", Context.MODE_PRIVATE).edit()
        frag.mGuide!!.locales.forEach {
            // Keys join guide id and locale code, so guide 7 in locale en stores 0 under
            // 7_en_StopPoint and drops 7_en_pin_usage.
            sp?.putInt("${frag.mGuide!!.id}_${it.value.localeCode}_StopPoint", 0)?.remove("${frag.mGuide!!.id}_${it.value.localeCode}_pin_usage")
        }
        sp?.apply()

        frag.resetInstall()
    }
}
