/*
 * Orders featured servers by ascending slot through compareValues, where a null slot sorts first.
 */
package io.valrinia.desktop

import io.valrinia.contracts.FeaturedServer

private class SlotComparator : Comparator<FeaturedServer> {
    override fun compare(a: FeaturedServer, b: FeaturedServer) = compareValues(a.slot, b.slot)
}
