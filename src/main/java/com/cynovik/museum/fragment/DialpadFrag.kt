/*
 * A numeric keypad that lets the typed entry grow only while it is the start of some region's
 * numberPad, searching every floor of the guide that the host activity supplies on attach.
 * checkValue is the only gate: digit presses and deletes send it a candidate, and it decides
 * whether to show it and how to tint the entry and checkmark. tvResult, btnCheckmark and guide are
 * shared by all listeners, so onAttach and onViewCreated must run before any click. Otherwise the
 * !! dereferences throw.
 */
package com.cynovik.museum.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.cynovik.guide.R
import com.cynovik.museum.IndoorGuideActivity
import com.cynovik.sdk.core.model.indoor.IndoorGuide
import org.apache.commons.lang3.StringUtils

/**
 * Handle user inputs, and call [IndoorGuideActivity.activateNumberPad] if value is a correct
 * numberPad.
 */
class DialpadFrag : Fragment() {
    private var tvResult: TextView? = null
    private var btnCheckmark: View? = null
    /**
     * Opaque green that tints both the entry and the checkmark, but only on an exact numberPad
     * match.
     */
    private val rightColor = Color.argb(255, 14, 181, 46)
    private var guide: IndoorGuide? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host is not IndoorGuideActivity. The guide is read once here, and
        // checkValue relies on it being non-null.
        guide = (context as IndoorGuideActivity).guide
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dialpad, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val frag = this
        tvResult = view.findViewById(R.id.tvResult)
        btnCheckmark = view.findViewById<View>(R.id.btn_checkmark).apply {
            // The checkmark starts disabled, and only an exact match in checkValue enables it.
            isEnabled = false
            setOnClickListener {
                // Leading zeros are stripped before sending, so an entry of "007" activates "7",
                // and "000" sends "0".
                val number = frag.getPrefixValue(tvResult!!.text.toString().trim())
                (requireActivity() as IndoorGuideActivity).activateNumberPad(number)
                it.postDelayed(
                    {
                        // Resets after 500 ms. The empty candidate has an empty prefix, which
                        // StringUtils.startsWith accepts for any region with a non-null numberPad,
                        // so the entry is cleared and the checkmark is disabled.
                        frag.checkValue("")
                    },
                    500
                )
            }
        }
        view.findViewById<View>(R.id.btn_delete).setOnClickListener {
            val text = tvResult!!.text
            // The shortened text is written here before validation, so the entry shrinks even if
            // checkValue then refuses it.
            tvResult!!.text = if (text.isNotEmpty()) text.subSequence(0, text.length - 1) else ""
            frag.checkValue(tvResult!!.text.toString())
        }

        val btnResIds = intArrayOf(
            R.id.btn_number0,
            R.id.btn_number1,
            R.id.btn_number2,
            R.id.btn_number3,
            R.id.btn_number4,
            R.id.btn_number5,
            R.id.btn_number6,
            R.id.btn_number7,
            R.id.btn_number8,
            R.id.btn_number9,
        )
        for (resId in btnResIds) {
            (view.findViewById<View>(resId) as TextView).apply {
                setOnClickListener {
                    // The digit is only proposed. tvResult changes only if checkValue accepts the
                    // extended entry; otherwise it stays as it was and flashes red.
                    frag.checkValue(tvResult!!.text.toString().trim() + this.text.toString().trim())
                }
            }
        }
    }

    private fun getPrefixValue(number: String): String {
        val remainingValue = number.trim().trimStart('0')
        // Examples: "0012" gives "12", "000" gives "0" rather than empty, and a blank entry gives
        // "".
        return if (number.isNotBlank() && remainingValue.isEmpty()) "0" else remainingValue
    }

    private fun checkValue(number: String) {
        var isPrefixCorrect = false
        val prefixNumber = getPrefixValue(number)
        // An all-zero entry counts as a valid prefix, so leading zeros can be typed before the
        // significant digits.
        if ("0" == prefixNumber) isPrefixCorrect = true
        // Every region on every floor is scanned, and the first exact match wins and returns. For
        // example, with numberPads 12 and 130, typing "1", "13" and then "130" is accepted step by
        // step and ends green, while "14" is refused.
        for (floorIndex in 0 until guide!!.floorNumber) {
            for (region in guide!!.getFloor(floorIndex).regions) {
                val numberPad = region.numberPad?.toString()
                // StringUtils.equals and startsWith are null-safe, so a region with a null
                // numberPad never matches either test.
                if (StringUtils.equals(numberPad, prefixNumber)) {
                    tvResult!!.text = number
                    btnCheckmark!!.isEnabled = true
                    ViewCompat.setBackgroundTintList(tvResult!!, ColorStateList.valueOf(rightColor))
                    ViewCompat.setBackgroundTintList(btnCheckmark!!, ColorStateList.valueOf(rightColor))
                    return
                }
                if (StringUtils.startsWith(numberPad, prefixNumber)) isPrefixCorrect = true
            }
        }
        // The checkmark tint is cleared on every path that does not find an exact match, so only
        // an exact match leaves it green; an accepted prefix also disables it, while a refused
        // digit leaves the entry, and whether it can be checked, as they were.
        ViewCompat.setBackgroundTintList(btnCheckmark!!, null)
        if (isPrefixCorrect) {
            btnCheckmark!!.isEnabled = false
            tvResult!!.text = number
            ViewCompat.setBackgroundTintList(tvResult!!, ColorStateList.valueOf(Color.TRANSPARENT))
        } else {
            // On a refused candidate, the text and checkmark state stay untouched, and the entry
            // flashes red for 500 ms.
            ViewCompat.setBackgroundTintList(
                tvResult!!, ColorStateList.valueOf(Color.RED)
            )
            tvResult!!.postDelayed(
                {
                    ViewCompat.setBackgroundTintList(
                        tvResult!!, ColorStateList.valueOf(Color.TRANSPARENT)
                    )
                }, 500
            )
        }
    }
}
