// Stand-in for CardStackView's Direction: the real library is not served. The sides a card can be swiped to.
package com.yuyakaido.android.cardstackview

enum class Direction {
    Left, Right;

    companion object {
        @JvmField
        val HORIZONTAL = listOf(Left, Right)
    }
}
