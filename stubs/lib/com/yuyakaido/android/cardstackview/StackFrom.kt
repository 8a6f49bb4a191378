// Stand-in for CardStackView's StackFrom: the real library is not served. Top: the cards behind the top
// card show above it.
package com.yuyakaido.android.cardstackview

enum class StackFrom { Top }
