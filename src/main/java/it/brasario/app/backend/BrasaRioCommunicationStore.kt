/*
 * Keeps one "active communication" record in the app's private shared preferences, one key per
 * field, in the same preferences file that BrasaRioDeviceIdentity uses. save writes every field in
 * a single editor batch, load rebuilds the record and returns null when any required field is
 * missing, and clear removes exactly these keys. A record survives only as a whole: a partly
 * present set of keys reads back as nothing.
 */
package it.brasario.app.backend

import android.content.Context
import android.content.SharedPreferences

object BrasaRioCommunicationStore {
    private const val PREFS_NAME = "MotoLinkPrefs"
    private const val SPACE_ID_KEY = "brasarioActiveSpaceId"
    private const val KIND_KEY = "brasarioActiveKind"
    private const val NAME_KEY = "brasarioActiveName"
    private const val PUBLIC_CODE_KEY = "brasarioActivePublicCode"
    private const val SESSION_ID_KEY = "brasarioActiveCommunicationSessionId"
    private const val JOIN_CODE_KEY = "brasarioActiveJoinCode"
    private const val RTC_ROOM_NAME_KEY = "brasarioActiveRtcRoomName"
    private const val IS_OWNER_KEY = "brasarioActiveIsOwner"

    /**
     * Only publicCode and rtcRoomName are optional; load treats every other string as required.
     */
    data class ActiveCommunication(
        val spaceId: String,
        val kind: String,
        val name: String,
        val publicCode: String?,
        val sessionId: String,
        val joinCode: String,
        val rtcRoomName: String?,
        val isOwner: Boolean,
    )

    fun save(context: Context, active: ActiveCommunication) {
        val editor = prefs(context).edit()
            .putString(SPACE_ID_KEY, active.spaceId)
            .putString(KIND_KEY, active.kind)
            .putString(NAME_KEY, active.name)
            .putString(SESSION_ID_KEY, active.sessionId)
            .putString(JOIN_CODE_KEY, active.joinCode)
            .putBoolean(IS_OWNER_KEY, active.isOwner)
        /**
         * A blank or null value removes the key rather than storing it, so a value left over from
         * an earlier save cannot come back, and a blank value loads as null.
         */
        if (active.publicCode.isNullOrBlank()) {
            editor.remove(PUBLIC_CODE_KEY)
        } else {
            editor.putString(PUBLIC_CODE_KEY, active.publicCode)
        }
        if (active.rtcRoomName.isNullOrBlank()) {
            editor.remove(RTC_ROOM_NAME_KEY)
        } else {
            editor.putString(RTC_ROOM_NAME_KEY, active.rtcRoomName)
        }
        /**
         * apply updates the in-memory preferences at once and writes to disk asynchronously.
         */
        editor.apply()
    }

    fun load(context: Context): ActiveCommunication? {
        val prefs = prefs(context)
        // Each elvis return exits load early, so a missing joinCode, for example, makes the whole
        // result null even if the other keys exist; a missing isOwner reads as false.
        return ActiveCommunication(
            spaceId = prefs.getString(SPACE_ID_KEY, null) ?: return null,
            kind = prefs.getString(KIND_KEY, null) ?: return null,
            name = prefs.getString(NAME_KEY, null) ?: return null,
            publicCode = prefs.getString(PUBLIC_CODE_KEY, null),
            sessionId = prefs.getString(SESSION_ID_KEY, null) ?: return null,
            joinCode = prefs.getString(JOIN_CODE_KEY, null) ?: return null,
            rtcRoomName = prefs.getString(RTC_ROOM_NAME_KEY, null),
            isOwner = prefs.getBoolean(IS_OWNER_KEY, false),
        )
    }

    /**
     * Only this record's keys go, so other entries in the shared file, such as the installation
     * id, stay.
     */
    fun clear(context: Context) {
        prefs(context).edit()
            .remove(SPACE_ID_KEY)
            .remove(KIND_KEY)
            .remove(NAME_KEY)
            .remove(PUBLIC_CODE_KEY)
            .remove(SESSION_ID_KEY)
            .remove(JOIN_CODE_KEY)
            .remove(RTC_ROOM_NAME_KEY)
            .remove(IS_OWNER_KEY)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
