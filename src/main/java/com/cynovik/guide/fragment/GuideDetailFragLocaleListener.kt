/*
 * Turns the index picked in the dialog's list into the guide's locale at that index and selects it
 * on the fragment.
 */
package com.cynovik.guide.fragment

import com.afollestad.materialdialogs.MaterialDialog

class GuideDetailFragLocaleListener(private val frag: GuideDetailFrag) :
    Function3<MaterialDialog, Int, CharSequence, Unit> {

    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        frag.selectLocale(frag.mGuide!!.getLocaleAtIndex(index))
    }
}
