package com.ixledor.screentime.util

/** The time ranges of the usage list, in the order of R.array.duration. */
enum class SortEnum {
    TODAY, YESTERDAY, THIS_WEEK, THIS_MONTH;

    companion object {
        fun getSortEnum(position: Int) = values()[position]
    }
}
