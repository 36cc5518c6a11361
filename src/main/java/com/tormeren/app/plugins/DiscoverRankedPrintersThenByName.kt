package com.tormeren.app.plugins

import java.util.Locale

private class DiscoverRankedPrintersThenByName(
    private val comparator: Comparator<BluetoothSppPlugin.RankedPrinter>,
) : Comparator<BluetoothSppPlugin.RankedPrinter> {
    override fun compare(
        left: BluetoothSppPlugin.RankedPrinter,
        right: BluetoothSppPlugin.RankedPrinter,
    ): Int {
        var cmp = comparator.compare(left, right)
        if (cmp == 0) {
            val an = left.name.lowercase(Locale.ROOT)
            val bn = right.name.lowercase(Locale.ROOT)
            cmp = compareValues(an, bn)
        }
        return cmp
    }
}
