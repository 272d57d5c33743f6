/*
 * Formats one byte as two uppercase hex digits, e.g. -1 gives "FF".
 */
package com.elleto.staffapp.ui

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02X".format(b)
}
