/*
 * Captures the generic List<BooruPost> type so Gson can deserialize whole lists.
 */
package com.example.safeboard.viewmodel

import com.example.safeboard.data.BooruPost
import com.google.gson.reflect.TypeToken

private class SavedPostsTypeToken : TypeToken<List<BooruPost>>()
