/*
 * Caps how many digits can be typed before and after the decimal point in an editable numeric
 * field. onTextChanged finds the dot and removes the just-inserted range [start, start + count)
 * when a limit is exceeded. Only integer-part trims call onTip, which subclasses can override.
 */
package com.meldatra.house.widget

import android.text.SpannableStringBuilder

import com.meldatra.house.widget.listener.SimpleTextWatcher

open class CountTextWatcher(val maxIntegerCount: Int, val maxDecimalCount: Int) : SimpleTextWatcher() {

    companion object {
        /**
         * Passing NO_LIMIT for either count disables that check.
         */
        const val NO_LIMIT = -1
        val TAG: String? = CountTextWatcher::class.simpleName
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Throws ClassCastException if the text is not a SpannableStringBuilder.
        val builder = s as SpannableStringBuilder
        if (builder.indexOf('.') == -1) {
            //没有小数点
            if (maxIntegerCount != NO_LIMIT) {
                // With maxIntegerCount 3, typing into "123" gives "1234", length 4 > 3, so the new
                // digit is removed.
                if (builder.length > maxIntegerCount)
                    deleteChars(builder, start, start + count)
            }
        } else {
            // Edits starting before the dot count against the integer part.
            if (start < builder.indexOf('.')) {
                if (maxIntegerCount != NO_LIMIT) {
                    if (builder.indexOf('.') > maxIntegerCount)
                        deleteChars(builder, start, start + count)
                }
            } else {
                if (maxDecimalCount != NO_LIMIT) {
                    // With maxDecimalCount 2, "1.234" has 5 - 1 - 1 = 3 decimals, so the insertion
                    // is deleted.
                    if (builder.length - builder.indexOf('.') - 1 > maxDecimalCount)
                        builder.delete(start, start + count)
                }
            }
        }
    }

    open fun onTip() {

    }

    private fun deleteChars(builder: SpannableStringBuilder, start: Int, end: Int) {
        builder.delete(start, end)
        onTip()
    }
}
