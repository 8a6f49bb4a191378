package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.model.ESAccountInfo
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.util.Tools
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Holds the signed-in session for the process. Every call below checks the session and token first
 * and reports failure through its returned NetworkResponse rather than throwing. Only
 * changePassword can throw, for blank input.
 */
object ESAccountManager {

	@JvmStatic
	private var authToken: ESAuthToken? = null
	@JvmStatic
	private var accountInfo: ESAccountInfo? = null

	fun changePassword(context: Context, oldPass: String, newPass: String): NetworkResponse {
		// This check is outside the try, so blank input reaches the caller as an exception instead
		// of NetworkResponse(false).
		if (oldPass.isBlank() || newPass.isBlank())
			throw IllegalArgumentException("Both old and new passwords are required.")

		try {
			val token = authToken?.token
			// A missing session returns status -998, so callers can tell it apart from the plain
			// NetworkResponse(false) returned after an exception.
			if (!validateSession(context) || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			val response = NetworkDelegate.changeESAccountPassword(context, token, oldPass, newPass)
			// The stored password changes only after the server accepts it, so a failed request
			// leaves the local copy matching the server.
			if (response.success) {
				val pref = context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE)
				val info = getAccountInfo(context)
				if (pref != null && info != null) {
					info.password = newPass
					setAccountInfo(context, pref, info)
				} else {
					Timber.e("Failed to update password locally.")
				}
			} else {
				Timber.e("Failed to update password: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}

			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to update password")
		}
		return NetworkResponse(false)
	}

	fun postTimelineComment(context: Context, postId: String, content: String): NetworkResponse {
		try {
			val token = authToken?.token
			if (!validateSession(context) || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			// Each call sends a fresh random id, so a retry counts as a new request.
			val requestId = UUID.randomUUID().toString()
			val response = NetworkDelegate.postTimelineComment(context, token, requestId, postId, content)
			if (response.success) {
				val responseData = response.data as? String
				// The comment is already posted on the server, but the caller is told it failed
				// because nothing can be stored locally.
				if (responseData == null) {
					Timber.e("API indicated that the timeline comment was posted successfully, but we couldn't the parse response")
					return NetworkResponse(false)
				}

				// Malformed JSON throws here and ends in the catch, so a comment that was posted
				// is still reported as a failure.
				val jo = JSONObject(responseData)
				val commentId = Tools.optString(jo, "id")
				val tmpPostId = Tools.optString(jo, "postID")
				val posterId = jo.optJSONObject("poster")?.let { Tools.optString(it, "userID") }
				val text = Tools.optString(jo, "content")
				val postedOn = Tools.optString(jo, "postedOn")
				// The current time is passed as the fallback for a missing or unreadable postedOn.
				val date = Tools.parseDateString(postedOn, null, Date())
				val isModeratorRemoved = jo.optBoolean("isRemoved")
				val tlCommentDao = ESApp.getInstance().daoSession.timelineCommentDao
				val entity = TimelineComment(commentId, tmpPostId, posterId, text, date, isModeratorRemoved, false)

				// Insert only when no row has this id, so the same comment is never stored twice.
				val nullable = tlCommentDao.queryBuilder().where(TimelineCommentDao.Properties.Id.eq(commentId)).unique()
				if (nullable != null)
					Timber.w("Database record already exists for newly-created timeline comment; not adding again.")
				else
					tlCommentDao.insert(entity)
			} else {
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to post timeline comment")
		}
		return NetworkResponse(false)
	}

	fun likeTimelinePost(context: Context, postId: String): NetworkResponse {
		try {
			val token = authToken?.token
			if (!validateSession(context) || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			val response = NetworkDelegate.likeTimelinePost(context, token, postId)
			if (!response.success) {
				Timber.e("Failed to like timeline post: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to like timeline post")
		}
		return NetworkResponse(false)
	}

	fun unlikeTimelinePost(context: Context, postId: String): NetworkResponse {
		try {
			val token = authToken?.token
			if (!validateSession(context) || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			val response = NetworkDelegate.unlikeTimelinePost(context, token, postId)
			if (!response.success) {
				Timber.e("Failed to unlike timeline post: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to unlike timeline post")
		}
		return NetworkResponse(false)
	}

	fun reportTimelinePost(context: Context, postId: String, reason: String): NetworkResponse {
		try {
			val token = authToken?.token
			if (!validateSession(context) || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			val response = NetworkDelegate.reportTimelinePost(context, token, postId, reason)
			if (!response.success) {
				Timber.e("Failed to report timeline post: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to report timeline post")
		}
		return NetworkResponse(false)
	}

	fun reportTimelineComment(context: Context, commentId: String, reason: String): NetworkResponse {
		try {
			val token = authToken?.token
			if (!validateSession(context) || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			val response = NetworkDelegate.reportTimelineComment(context, token, commentId, reason)
			if (!response.success) {
				Timber.e("Failed to report timeline comment: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to report timeline comment")
		}
		return NetworkResponse(false)
	}

	fun deleteEmail(context: Context, email: String): NetworkResponse {
		try {
			val token = authToken?.token
			if (!validateSession(context) || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			val response = NetworkDelegate.deleteEmailAddress(context, token, email)
			if (!response.success) {
				Timber.e("Failed to delete email address: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to delete email address")
		}
		return NetworkResponse(false)
	}

	fun getOrganizationIdentities(context: Context, orgId: Long): NetworkResponse {
		try {
			val token = authToken?.token
			if (!validateSession(context) || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			val response = NetworkDelegate.getOrganizationIdentities(context, token, orgId)
			if (response.success) {
				// A body that is not a String throws here and ends in the catch. The result of
				// parseOrgIdentities is not checked on this path.
				val responseData = response.data as String
				parseOrgIdentities(orgId, JSONArray(responseData))
			} else {
				Timber.e("Failed to retrieve list of organization identities: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to retrieve list of organization identities")
		}
		return NetworkResponse(false)
	}

	fun getOrganizationIdentityAuthForm(context: Context, sourceId: Long): NetworkResponse {
		try {
			val token = authToken?.token
			if (!validateSession(context) || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			val response = NetworkDelegate.getOrganizationIdentityAuthForm(context, token, sourceId)
			if (!response.success) {
				Timber.e("Failed to retrieve identity auth form info: ${response.statusCode}")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to retrieve identity auth form info")
		}
		return NetworkResponse(false)
	}

	fun authenticateOrganizationIdentity(context: Context, sourceId: Long, orgId: Long, username: String?, password: String?, generic1: String?, generic2: String?): NetworkResponse {
		try {
			val token = authToken?.token
			if (!validateSession(context) || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			var response = NetworkDelegate.addOrganizationIdentity(context, token, sourceId, username, password, generic1, generic2)
			if (response.success) {
				// A success without a String body returns failure without calling
				// onAPIRequestFailed.
				val responseData = response.data as? String ?: return NetworkResponse(false)
				// Organization details are refetched only after the returned identities are parsed
				// and stored.
				if (parseOrgIdentities(orgId, JSONArray(responseData))) {
					ESApp.getInstance().fetchOrganizationDetails(orgId, null)
				} else {
					Timber.e("Organization identity was authenticated successfully, but couldn't parse the response")
					// A success whose body cannot be parsed is turned into a failure, so callers
					// do not assume the local identities changed.
					response = NetworkResponse(false)
				}
			} else {
				Timber.e("Failed to authenticate organization identity")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to authenticate organization identity")
		}
		return NetworkResponse(false)
	}

	fun removeOrganizationIdentities(context: Context, orgId: Long, identityIds: List<String>): NetworkResponse {
		try {
			val token = authToken?.token
			if (!validateSession(context) || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			var response = NetworkDelegate.removeOrganizationIdentities(context, token, orgId, identityIds)
			if (response.success) {
				// Same handling as authenticateOrganizationIdentity: the response body is the
				// updated identity list for orgId.
				val responseData = response.data as? String ?: return NetworkResponse(false)
				if (parseOrgIdentities(orgId, JSONArray(responseData))) {
					ESApp.getInstance().fetchOrganizationDetails(orgId, null)
				} else {
					Timber.e("Organization identities were removed successfully, but couldn't parse the response")
					response = NetworkResponse(false)
				}
			} else {
				Timber.e("Failed to remove organization identities")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to remove organization identities")
		}
		return NetworkResponse(false)
	}

	fun relinkOrganizationIdentities(context: Context, orgId: Long, identityIds: List<String>): NetworkResponse {
		try {
			val token = authToken?.token
			if (!validateSession(context) || token.isNullOrBlank())
				return NetworkResponse(false, -998)

			var response = NetworkDelegate.relinkOrganizationIdentities(context, token, orgId, identityIds)
			if (response.success) {
				// Same handling as authenticateOrganizationIdentity: the response body is the
				// updated identity list for orgId.
				val responseData = response.data as? String ?: return NetworkResponse(false)
				if (parseOrgIdentities(orgId, JSONArray(responseData))) {
					ESApp.getInstance().fetchOrganizationDetails(orgId, null)
				} else {
					Timber.e("Organization identities were re-linked successfully, but couldn't parse the response")
					response = NetworkResponse(false)
				}
			} else {
				Timber.e("Failed to re-link organization identities")
				onAPIRequestFailed(context, response)
			}
			return response
		} catch (e: Exception) {
			Timber.e(e, "Failed to re-link organization identities")
		}
		return NetworkResponse(false)
	}

}
