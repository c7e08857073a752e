package com.example.safeboard.viewmodel

/**
 * Orders string–number pairs by the number, largest first. Equal numbers compare as 0.
 */
private class BuildSavedInterestProfileComparator : Comparator<Pair<String, Double>> {
                override fun compare(o1: Pair<String, Double>, o2: Pair<String, Double>): Int {
                    return compareValues(o2.second, o1.second)
                }
            }
