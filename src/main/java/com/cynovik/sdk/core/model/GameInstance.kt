/*
 * A serializable record of a game instance reached through an invitation code, built from a server
 * reply in either plist or JSON form. Both factories first demand a status_code of SUCCESS,
 * ignoring case, and throw InvalidInvitationCodeException otherwise. They differ on absent fields:
 * the plist path throws on missing or non-numeric ids, while the JSON path falls back to 0, empty
 * strings and false. Only the JSON path fills teams; the plist path always leaves it null.
 */
package com.cynovik.sdk.core.model

import com.cynovik.plist.util.PListDict
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException
import com.cynovik.sdk.core.util.PListUtils
import org.apache.commons.lang3.StringUtils
import org.json.JSONObject
import java.io.Serializable
import java.util.ArrayList

data class GameInstance(
    val invitationCode: String?,
    val gameId: String?,
    val gameInstanceId: Int,
    val gameRevision: Int,
    val gameStatus: String?,
    val welcomeMessage: String?,
    val isTest: Boolean,
    val teams: List<GameTeam>?
) : Serializable {
    data class GameTeam(
        val id: Int,
        val name: String?,
    ) : Serializable

    companion object {
        /**
         * A fixed serialVersionUID means Java serialization does not compute one from the class
         * shape.
         */
        private const val serialVersionUID = -5676107061885732738L

        @JvmStatic
        @Throws(InvalidInvitationCodeException::class)
        fun fromPList(invitationCode: String, data: PListDict): GameInstance {
            val statusCode = PListUtils.getStringOrNull(data, "status_code")
            // A null status code, meaning the key is absent, also fails this comparison and raises
            // the exception.
            if (!StringUtils.equalsIgnoreCase("SUCCESS", statusCode)) {
                throw InvalidInvitationCodeException(invitationCode)
            }
            val gameId: String? = PListUtils.getStringOrNull(data, "game_id")
            // A missing key makes !! throw NullPointerException, and a non-numeric value makes
            // parseInt throw NumberFormatException. Neither one is InvalidInvitationCodeException.
            val gameInstanceId = Integer.parseInt(PListUtils.getStringOrNull(data, "game_instance_id")!!)
            val gameRevision = Integer.parseInt(PListUtils.getStringOrNull(data, "game_revision")!!)
            val gameStatus: String? = PListUtils.getStringOrNull(data, "game_status")
            val welcomeMessage: String? = PListUtils.getStringOrNull(data, "welcome_message")
            val isTest = PListUtils.getBooleanWithDefault(data, "is_test", false)
            return GameInstance(
                invitationCode,
                gameId,
                gameInstanceId,
                gameRevision,
                gameStatus,
                welcomeMessage,
                isTest,
                null
            )
        }

        @JvmStatic
        @Throws(InvalidInvitationCodeException::class)
        fun fromJson(invitationCode: String, data: JSONObject): GameInstance {
            // optString yields an empty string when the key is absent, so a missing status code is
            // rejected here too.
            val statusCode = data.optString("status_code")
            if (!StringUtils.equalsIgnoreCase("SUCCESS", statusCode)) {
                throw InvalidInvitationCodeException(invitationCode)
            }
            val gameId: String = data.optString("game_id")
            // optInt yields 0 for a missing or unparsable value instead of throwing.
            val gameInstanceId = data.optInt("game_instance_id")
            val gameRevision = data.optInt("game_revision")
            val gameStatus: String = data.optString("game_status")
            val welcomeMessage: String = data.optString("welcome_message")
            val isTest = data.optBoolean("is_test")
            // teams stays null when there is no "teams" array, and becomes an empty list when the
            // array is empty.
            var teams: MutableList<GameTeam>? = null
            // Teams parsed before a malformed entry are kept
            data.optJSONArray("teams")?.runCatching {
                val list = ArrayList<GameTeam>()
                teams = list
                for (it in 0 until length()) {
                    // getJSONObject throws for a non-object entry, which runCatching swallows,
                    // ending the loop.
                    val item = getJSONObject(it)
                    list.add(
                        GameTeam(
                            item.optInt("team_id"),
                            item.optString("name")
                        )
                    )
                }
            }
            return GameInstance(
                invitationCode,
                gameId,
                gameInstanceId,
                gameRevision,
                gameStatus,
                welcomeMessage,
                isTest,
                teams
            )
        }
    }
}
