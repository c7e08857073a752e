/*
 * Wraps another pair comparator and breaks its ties by post id, largest first.
 */
package com.example.safeboard.viewmodel

import com.example.safeboard.data.BooruPost

private class BuildRecommendationsThenByComparator(private val previous: Comparator<Pair<BooruPost, Comparable<*>>>) : Comparator<Pair<BooruPost, Comparable<*>>> {
                override fun compare(o1: Pair<BooruPost, Comparable<*>>, o2: Pair<BooruPost, Comparable<*>>): Int {
                    val byPrevious = previous.compare(o1, o2)
                    if (byPrevious != 0) return byPrevious
                    // The operands are reversed, so id 9 sorts before id 4 when the wrapped
                    // comparator returns 0.
                    return compareValues(o2.first.id, o1.first.id)
                }
            }
