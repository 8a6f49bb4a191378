// Stand-in for CardStackView's CardStackListener: the real library is not served. CardStackLayoutManager
// reports drags, swipes, cancelled drags and the cards that leave and reach the top (it never rewinds).
package com.yuyakaido.android.cardstackview

import android.view.View

interface CardStackListener {
    fun onCardDragging(direction: Direction?, ratio: Float)
    fun onCardSwiped(direction: Direction?)
    fun onCardRewound()
    fun onCardCanceled()
    fun onCardAppeared(view: View?, position: Int)
    fun onCardDisappeared(view: View?, position: Int)
}
