/*
 * Shows a person's avatar as one of three things: a photo loaded from a URL, a short text made of
 * their initials, or a given drawable. It can also show a favorite badge tinted with a branding
 * color. Each setter first makes sure the child views have been looked up by id, then shows one
 * child and hides the other. currentPhotoUrl remembers the last URL handed to the image loader, so
 * setting the same URL again only refreshes the badge. Every path that shows anything other than a
 * loaded URL clears currentPhotoUrl, so a later URL is always loaded again.
 */
package com.telrerix.eventsential.layout

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.withScaleFactor
import com.telrerix.eventsential.util.PicassoHttp
import timber.log.Timber

class AvatarLayout : FrameLayout
{
    companion object
    {
        // Marker meaning "use defaultTextSize", checked by the setAvatar overloads.
        const val DEFAULT_TEXT_SIZE = -1
    }

    private lateinit var ctx: Context
    private var debug = false
    // Zero means the dimension resource has not been read yet; prepare reads it only once.
    private var defaultTextSize = 0
    private var initials: TextView? = null
    private var photo: ImageView? = null
    private var favoriteContainer: FrameLayout? = null
    private var favorite: ImageView? = null
    private var currentPhotoUrl: String? = null
    // Opaque black, used until a setAvatar call supplies a branding color; the hex literal is a
    // Long, hence toInt.
    private var favoriteTint: Int = 0xff000000.toInt()

    constructor(context: Context) : super(context)
    {
        ctx = context
        prepare()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {
        ctx = context
        prepare()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    {
        ctx = context
        prepare()
    }

    // Callers that want to fill the photo view themselves get it already shown. Clearing
    // currentPhotoUrl makes the next URL-based setAvatar reload even if its URL matches the
    // previous one.
    val imageViewReference: ImageView? get()
    {
        if (initials == null || photo == null)
        {
            prepare()
            if (initials == null || photo == null)
            {
                Timber.e("One or more expected child views weren't found in this AvatarLayout.")
                return null
            }
        }

        photo?.show()
        initials?.hide()
        currentPhotoUrl = null
        return photo
    }

    // The constructors run before any XML children are attached, so these lookups can return null
    // there; each setter retries this when a view is still missing.
    private fun prepare()
    {
        initials = findViewById(R.id.avatar_layout_initials)
        photo = findViewById(R.id.avatar_layout_photo)
        favoriteContainer = findViewById(R.id.avatar_layout_favorite_container)
        favorite = findViewById(R.id.avatar_layout_favorite)

        if (defaultTextSize == 0)
        {
            // getDimension returns pixels, and toInt truncates the fraction.
            defaultTextSize = resources.getDimension(R.dimen.default_initials_text_size).toInt()
        }
    }

    // This overload lets Kotlin callers pass four positional arguments. A default initialsTextSize
    // cannot be skipped positionally while brandingColor follows it.
    fun setAvatar(photoUrl: String?, firstName: String?, lastName: String?, brandingColor: Int, isFavorite: Boolean = false)
    {
        setAvatar(photoUrl, firstName, lastName, DEFAULT_TEXT_SIZE, brandingColor, isFavorite)
    }

    @JvmOverloads
    fun setAvatar(photoUrl: String?, firstName: String?, lastName: String?, initialsTextSize: Int = DEFAULT_TEXT_SIZE, brandingColor: Int, isFavorite: Boolean = false)
    {
        // Stored before the early returns, so a later setIsFavorite call uses this color.
        favoriteTint = brandingColor

        if (initials == null || photo == null)
        {
            prepare()
            if (initials == null || photo == null)
            {
                Timber.e("One or more expected child views weren't found in this AvatarLayout.")
                return
            }
        }

        val size = if (initialsTextSize == DEFAULT_TEXT_SIZE) defaultTextSize else initialsTextSize

        try
        {
            // The literal string "null" is treated like a missing URL.
            if (photoUrl != null && !photoUrl.isNullOrBlank() && photoUrl != "null")
            {
                photo?.show()
                initials?.hide()

                // Same URL as last load: skip reloading and only update the badge.
                if (!currentPhotoUrl.isNullOrEmpty() && currentPhotoUrl == photoUrl)
                {
                    if (debug) Timber.v("Photo URL is the same as current URL, skipping")
                    setIsFavorite(isFavorite)
                    return
                }

                val scaledUrl = photoUrl.withScaleFactor()
                if (debug) Timber.d("Loading photo: $scaledUrl")
                // Recorded before the load is started; the unscaled URL is what gets compared next
                // time.
                currentPhotoUrl = photoUrl
                PicassoHttp.getInstance(ctx)?.load(scaledUrl)?.into(photo)
            }
            else if ((firstName.isNullOrBlank() || firstName == "null") && (lastName.isNullOrBlank() || lastName == "null"))
            {
                initials?.hide()
                photo?.hide()
                currentPhotoUrl = null
                if (debug) Timber.w("No valid photo URL or name found for avatar")
            }
            else
            {
                initials?.show()
                photo?.hide()
                currentPhotoUrl = null

                // Takes the first non-space character of each usable name, e.g. " Ada" and "King"
                // give "AK"; case is kept as given.
                var textToSet = ""
                if (!firstName.isNullOrBlank() && firstName != "null")
                {
                    textToSet += firstName.trimStart().first().toString()
                }
                if (!lastName.isNullOrBlank() && lastName != "null")
                {
                    textToSet += lastName.trimStart().first().toString()
                }

                initials?.text = textToSet
                // In this overload both the default and a caller-given size are applied as pixels.
                initials?.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
            }

            setIsFavorite(isFavorite)
        }
        catch (e: Exception)
        {
            Timber.e(e, "Exception while setting up avatar (url: $photoUrl, name: $firstName $lastName)")
        }
    }

    fun setAvatar(d: Drawable?)
    {
        if (initials == null || photo == null)
        {
            prepare()
            if (initials == null || photo == null)
            {
                Timber.e("One or more expected child views weren't found in this AvatarLayout.")
                return
            }
        }

        photo?.show()
        initials?.hide()
        photo?.setImageDrawable(d)
        // A plain drawable never shows the badge.
        setIsFavorite(false)
        currentPhotoUrl = null
    }

    fun setAvatar(resId: Int)
    {
        setAvatar(AppCompatResources.getDrawable(ctx, resId))
    }

    fun setAvatar(text: String, textSize: Int)
    {
        if (initials == null || photo == null)
        {
            prepare()
            if (initials == null || photo == null)
            {
                Timber.e("One or more expected child views weren't found in this AvatarLayout.")
                return
            }
        }

        // Any negative size, not just DEFAULT_TEXT_SIZE, selects the default.
        val size = if (textSize < 0) defaultTextSize else textSize

        try
        {
            photo?.hide()
            initials?.show()
            initials?.text = text
            // The default size is in pixels; a caller-given size is in sp
            initials?.setTextSize(if (textSize < 0) TypedValue.COMPLEX_UNIT_PX else TypedValue.COMPLEX_UNIT_SP, size.toFloat())
            setIsFavorite(false)
            currentPhotoUrl = null
        }
        catch (e: Exception)
        {
            Timber.e(e, "Exception while setting up avatar (text: $text)")
        }
    }

    fun setIsFavorite(isFavorite: Boolean)
    {
        favoriteContainer?.showIf(isFavorite)
        if (isFavorite)
        {
            // SRC_ATOP keeps the icon's shape and alpha but paints its visible pixels in
            // favoriteTint. When the badge is hidden, the old filter stays on the icon.
            favorite?.setColorFilter(favoriteTint, PorterDuff.Mode.SRC_ATOP)
        }
    }

    fun setDebug(enabled: Boolean)
    {
        // Only gates the verbose and debug log lines in the URL path.
        debug = enabled
    }
}
