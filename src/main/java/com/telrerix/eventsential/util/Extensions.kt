/*
 * Gives Android views, menu items, text views, toasts, the soft keyboard, string builders, image
 * URLs, nullable numbers, auth tokens and check boxes short Kotlin extension helpers. The
 * visibility helpers build on show, hide and makeInvisible, and showText chooses between those, so
 * every change of visibility goes through the same three states. The plain functions at the end
 * only delegate to the extensions, taking the receiver as their first argument.
 */
package com.telrerix.eventsential.util

import android.content.Context
import android.content.res.ColorStateList
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.CompoundButtonCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.model.TextFormat

import kotlin.math.max

import timber.log.Timber

object Extensions {

  // Views

  fun View.showIf(b: Boolean) {
    if (b) {
      show()
    } else {
      hide()
    }
  }

  fun View.showIfNot(b: Boolean) {
    if (b) {
      hide()
    } else {
      show()
    }
  }

  /**
   * VISIBLE is the only state that show sets; isVisible and toggleVisibility compare against it.
   */
  fun View.show() {
    visibility = View.VISIBLE
  }

  fun View.hide() {
    // GONE drops the view from layout, unlike makeInvisible, whose INVISIBLE keeps its space.
    visibility = View.GONE
  }

  @Suppress("unused")
  fun View.makeInvisible() {
    visibility = View.INVISIBLE
  }

  @Suppress("unused")
  fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
  }

  fun View.toggleVisibility() {
    // Anything other than VISIBLE counts as hidden, so INVISIBLE becomes VISIBLE, while VISIBLE
    // becomes GONE and not INVISIBLE.
    visibility =
      if (visibility == View.VISIBLE) {
        View.GONE
      } else {
        View.VISIBLE
      }
  }

  // Menus

  fun MenuItem.show() {
    // Enabled state and visibility change together, so a hidden item is also disabled.
    isEnabled = true
    isVisible = true
  }

  fun MenuItem.hide() {
    isEnabled = false
    isVisible = false
  }

  fun MenuItem.showIf(b: Boolean) {
    if (b) {
      show()
    } else {
      hide()
    }
  }

  // Text

  fun TextView.showText(s: CharSequence?, preserveBounds: Boolean = false) {
    // The literal text "null" is handled like an empty or blank value and hides the view.
    if (s.isNullOrBlank() || s == "null") {
      if (preserveBounds) {
        // With preserveBounds the view goes INVISIBLE and keeps its layout space; otherwise it
        // goes GONE.
        makeInvisible()
      } else {
        hide()
      }
    } else {
      show()
      // Text is set only in this branch, so a hidden view keeps whatever text it had before.
      text = s
    }
  }

  // Toast

  fun Context.toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
  }

  @Suppress("unused")
  fun Context.toast(resourceId: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, this.getString(resourceId), duration).show()
  }

  // Keyboard

  fun Context.dismissKeyboard(v: View) {
    // The safe cast means that if the service is missing or of another type, nothing happens.
    val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(v.windowToken, 0)
  }

  fun EditText.clear() {
    setText("")
  }

  // Formatting

  fun StringBuilder.appendLinebreak(textFormat: TextFormat): StringBuilder {
    // HTML output gets a break tag and every other format a newline; the builder is returned so
    // calls can be chained.
    if (textFormat == TextFormat.HTML) {
      this.append("<br/>")
    } else {
      this.append("\n")
    }
    return this
  }

  // Image Urls

  fun String.withMaxSize(maxWidth: Int, maxHeight: Int? = maxWidth): String {
    val url = this.trim()
    // A URL with a query already present gets "&", otherwise "?": "a/img.jpg" with 200 becomes
    // "a/img.jpg?maxWidth=200&maxHeight=200", and "a?x=1" becomes
    // "a?x=1&maxWidth=200&maxHeight=200".
    val delimiter = if (url.contains("?")) "&" else "?"
    return "$url${delimiter}maxWidth=$maxWidth&maxHeight=$maxHeight"
  }

  fun String.withScaleFactor(): String {
    val url = this.trim()
    val delimiter = if (url.contains("?")) "&" else "?"
    // The scale is never below 1.0: a factor of 0.75 gives "zoom=1.0", and 2.0 gives "zoom=2.0".
    val scale = max(ESApp.instance.displayScaleFactor, 1.0f)
    return "$url${delimiter}zoom=$scale"
  }

  // Kotlin Null Safety

  fun ESAuthToken?.isComplete(): Boolean {
    // True only for a non-null token whose own isNotEmpty check passes.
    return this != null && this.isNotEmpty()
  }

  /**
   * Null, zero and negative values all return false.
   */
  fun Int?.isPositive(): Boolean {
    return this != null && this > 0
  }

  fun Long?.isPositive(): Boolean {
    return this != null && this > 0
  }

  // Dividers

  /**
   * Configure the dividers of the visible child ViewGroups. Here, the term
   * "divider" refers to the last child of a ViewGroup when it is tagged
   * "divider". Each divider is shown only if a later sibling is also a
   * visible ViewGroup.
   */
  fun ViewGroup.configureDividers() {
    try {
      var visibleFound = false
      // The walk runs from the last child to the first, so visibleFound means a visible ViewGroup
      // comes later; with three visible groups A, B, C, the divider of C is hidden and those of A
      // and B are shown.
      for (i in childCount - 1 downTo 0) {
        val childViewGroup = getChildAt(i) as? ViewGroup
        // Children that are not ViewGroups, and groups that are not VISIBLE, neither change a
        // divider nor set visibleFound.
        if (childViewGroup != null && childViewGroup.isVisible()) {
          // For an empty group the index is -1, and getChildAt then yields null, which the check
          // below skips.
          val divider = childViewGroup.getChildAt(childViewGroup.childCount - 1)
          if (divider != null && divider.tag != null && divider.tag == "divider") {
            divider.showIf(visibleFound)
          }
          visibleFound = true
        }
      }
    } catch (e: Exception) {
      // A failure is logged and swallowed, so dividers handled before it keep their new state.
      Timber.e(e, "Failed to configure dividers")
    }
  }

  // CheckBox

  fun CheckBox.setColor(color: Int) {
    // A negative attribute matches the unchecked state; both states map to the same color, so the
    // tint does not change when checking.
    val stateList = arrayOf(
      intArrayOf(-android.R.attr.state_checked),
      intArrayOf(android.R.attr.state_checked)
    )
    val colorList = intArrayOf(
      color,
      color
    )
    CompoundButtonCompat.setButtonTintList(this, ColorStateList(stateList, colorList))
  }

  // The same helpers in the plain call form most callers use: Extensions.hide(view), Extensions.toast(context, …)

  @JvmName("showIfOf") fun showIf(v: View, b: Boolean) = v.showIf(b)
  @JvmName("showIfMenuItemOf") fun showIf(m: MenuItem, b: Boolean) = m.showIf(b)
  @JvmName("showIfNotOf") fun showIfNot(v: View, b: Boolean) = v.showIfNot(b)
  /**
   * Distinct JVM names are needed because each wrapper compiles to the same signature as its
   * extension, which also takes the receiver as its first parameter.
   */
  @JvmName("showOf") fun show(v: View) = v.show()
  @JvmName("hideOf") fun hide(v: View) = v.hide()
  @JvmName("makeInvisibleOf") fun makeInvisible(v: View) = v.makeInvisible()
  @JvmName("isVisibleOf") fun isVisible(v: View) = v.isVisible()
  @JvmName("toggleVisibilityOf") fun toggleVisibility(v: View) = v.toggleVisibility()
  @JvmName("showTextOf") fun showText(v: TextView, s: CharSequence?, preserveBounds: Boolean = false) = v.showText(s, preserveBounds)
  @JvmName("toastOf") fun toast(c: Context, message: String, duration: Int = Toast.LENGTH_SHORT) = c.toast(message, duration)
  /**
   * Sharing "toastOf" with the String overload works because the second parameter types differ.
   */
  @JvmName("toastOf") fun toast(c: Context, resourceId: Int, duration: Int = Toast.LENGTH_SHORT) = c.toast(resourceId, duration)
  @JvmName("dismissKeyboardOf") fun dismissKeyboard(c: Context, v: View) = c.dismissKeyboard(v)
  @JvmName("clearOf") fun clear(e: EditText) = e.clear()
  @JvmName("appendLinebreakOf") fun appendLinebreak(sb: StringBuilder, textFormat: TextFormat) = sb.appendLinebreak(textFormat)
  @JvmName("withMaxSizeOf") fun withMaxSize(url: String, maxWidth: Int, maxHeight: Int? = maxWidth) = url.withMaxSize(maxWidth, maxHeight)
  @JvmName("isCompleteOf") fun isComplete(token: ESAuthToken?) = token.isComplete()
  @JvmName("isPositiveOf") fun isPositive(n: Int?) = n.isPositive()
  @JvmName("isPositiveOf") fun isPositive(n: Long?) = n.isPositive()
  @JvmName("configureDividersOf") fun configureDividers(g: ViewGroup) = g.configureDividers()
  @JvmName("setColorOf") fun setColor(c: CheckBox, color: Int) = c.setColor(color)
}
