package app.movies

import android.database.Cursor

// Readers that set item fields from a cursor row.

internal object DvdDiscIdBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.DVD_DISC_ID) {
            // getColumnIndex returns -1 when the query did not select this column. Each binder
            // then leaves the item untouched, so a projection may leave out any field.
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    ItemType.TV_SERIES -> {}
                    ItemType.TV_SERIES_EPISODE -> (this as TvSeriesEpisode).dvdDiscId = cursor.getString(index)
                    ItemType.MOVIE -> {}
                    ItemType.MOVIE_COLLECTION -> {}
                    ItemType.TITLE_LIST -> {}
                    ItemType.DISC -> {}
                    else -> TODO("Not implemented for $itemType")
                }
                }
            }
        }
    }
}

internal object PersonalCountBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.PERSONAL_COUNT_AS) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                // NULL is stored as -1 so that an unset count stays distinct from a stored count
                // of 0.
                if (cursor.isNull(index))
                    item.crew.personalCount = -1
                else
                    item.crew.personalCount = cursor.getInt(index)
            }
        }
    }
}

internal object SortTitleBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.SORT_TITLE) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1)
                item.originalTitle = cursor.getString(index)
        }
    }
}

internal object Is3dBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.IS_3D) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    // Only a stored value of exactly 1 counts as true; 0, 2 or any other number
                    // reads as false. Types other than DISC ignore the column.
                    ItemType.DISC -> (this as CollectionEntry).is3d = (cursor.getInt(index) == 1)
                    else -> {}
                }
                }
            }
        }
    }
}

internal object IsOwnCreationBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.IS_OWN_CREATION) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    // Only title lists take this flag; other item types ignore it without error.
                    ItemType.TITLE_LIST -> (this as TitleListItem).setOwnCreation(cursor.getInt(index) == 1)
                    else -> {}
                }
                }
            }
        }
    }
}

internal object YoutubeTrailerBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.YOUTUBE_TRAILER) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    // Only movies take a trailer; every other type skips the column without error.
                    ItemType.MOVIE -> (this as Movie).setYoutubeTrailer(cursor.getString(index))
                    else -> {}
                }
                }
            }
        }
    }
}

internal object DvdSeasonBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.DVD_SEASON) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    ItemType.TV_SERIES -> {}
                    // This follows the same type rules as the disc id: only episodes are set, and
                    // unlisted types throw.
                    ItemType.TV_SERIES_EPISODE -> (this as TvSeriesEpisode).dvdSeason = cursor.getString(index)
                    ItemType.MOVIE -> {}
                    ItemType.MOVIE_COLLECTION -> {}
                    ItemType.TITLE_LIST -> {}
                    ItemType.DISC -> {}
                    else -> TODO("Not implemented for $itemType")
                }
                }
            }
        }
    }
}

internal object PersonalRunningTimeBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.PERSONAL_RUNNING_TIME) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                item.crew.personalRunningTime = cursor.getInt(index)
            }
        }

    }
}

internal object IsPersonsCompleteBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.IS_PERSONS_COMPLETE) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    ItemType.MOVIE -> (this as Movie).cast.isComplete = (cursor.getInt(index) == 1)
                    ItemType.TV_SERIES_EPISODE -> {}
                    ItemType.TV_SERIES -> {}
                    ItemType.DISC -> (this as CollectionEntry).cast.isComplete = (cursor.getInt(index) == 1)
                    else -> TODO("Not implemented for $itemType")
                }
                }
            }
        }
    }
}

internal object IsBoxSetBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.IS_BOX_SET) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    // The box-set flag applies to discs only and, like the other flags, is true
                    // only for a stored 1.
                    ItemType.DISC -> {
                        val isBoxSet = cursor.getInt(index) == 1
                        (this as CollectionEntry).boxSetInfo.setBoxSet(isBoxSet)
                    }
                    else -> {}
                } }
            }
        }
    }
}

internal object IsMultilinguisticBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.IS_MULTILINGUISTIC) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    ItemType.TITLE_LIST -> (this as TitleListItem).setMultilinguistic(cursor.getInt(index) == 1)
                    else -> {}
                }
                }
            }
        }
    }
}
