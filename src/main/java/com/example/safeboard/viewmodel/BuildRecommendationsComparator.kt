/*
 * Orders post–value pairs by their second value, largest first, by comparing o2 against o1.
 */
package com.example.safeboard.viewmodel

import com.example.safeboard.data.BooruPost

private class BuildRecommendationsComparator : Comparator<Pair<BooruPost, Comparable<*>>> {
    override fun compare(o1: Pair<BooruPost, Comparable<*>>, o2: Pair<BooruPost, Comparable<*>>): Int {
        return compareValues(o2.second, o1.second)
    }
}
