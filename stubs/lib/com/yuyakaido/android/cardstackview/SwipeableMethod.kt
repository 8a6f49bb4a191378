// Stand-in for CardStackView's SwipeableMethod: the real library is not served. Whether the top card can
// be swiped, by CardStackView.swipe() and by dragging, or not at all.
package com.yuyakaido.android.cardstackview

enum class SwipeableMethod { AutomaticAndManual, None }
