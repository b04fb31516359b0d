// Stand-in for the maker's servers, which can't be had: a small working replacement with in-memory
// state on loopback ports, serving only the paths the app calls: the backend (BrasaRioApiService),
// the install-attribution API (TvInstallAttribution), the invite link's download page and, over
// HTTPS, the update site's versione-android.json. Its JSON is the app's own request and response
// classes; errors come as {"ok":false,"error":{"code":...}} with a non-2xx status. Billing is not
// rebuilt: a checkout answers a checkout link and nothing is ever marked paid. The host (start and
// tests) starts it, points the app at it and trusts the update site's certificate.
package standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import it.brasario.app.backend.*
import java.io.File
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class BackendStandIn(private val port: Int = 0, private val sitePort: Int = 0) {
    /** Settings, in seconds, so a run can reach expiry and the alone thresholds. */
    var accessTokenSeconds = 3600L
    var refreshTokenSeconds = 30L * 24 * 3600
    var rtcTokenSeconds = 3600L
    var challengeSeconds = 300L
    var presenceWindowSeconds = 90L
    var aloneWarnAfterSeconds = 240L
    var aloneLeaveAfterSeconds = 300L

    /** The version the update site offers. */
    var latestVersionCode = 1L
    var latestVersionName = "1.0"

    private val gson = Gson()
    private val random = SecureRandom()
    private lateinit var server: HttpServer
    private lateinit var site: HttpsServer

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"
    val versionUrl: String get() = "https://127.0.0.1:${site.address.port}/versione-android.json"

    /** A client TLS context that trusts the update site's certificate. */
    val siteTrust: SSLContext by lazy {
        SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(siteKeys) }.trustManagers, null)
        }
    }

    fun start(): BackendStandIn {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { handle(it) }
        server.start()
        site = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), sitePort), 0)
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(siteKeys, SITE_PASSWORD.toCharArray()) }
        site.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        site.createContext("/versione-android.json") {
            send(it, 200, gson.toJson(mapOf("versionCode" to latestVersionCode, "versionName" to latestVersionName)))
        }
        site.start()
        return this
    }

    fun stop() {
        server.stop(0)
        site.stop(0)
    }

    private class Fail(val status: Int, val code: String) : Exception(code)

    private class User(val id: String, val displayName: String, val supportCode: String, val installationId: String, val publicKey: ByteArray, val inviteCode: String) {
        var invitedBy: String? = null
        var usedSeconds = 0L
        var downloadStarts = 0
        val lots = mutableListOf<Lot>()
    }
    /** A lot of hours; gift lots come from friends' paid top-ups, and nothing is paid here, so none are made. */
    private class Lot(val productCode: String, val tier: String, val seconds: Long, val createdAt: Long)
    private class Ticket(val inviterId: String) {
        var installClaimed = false
        var friendClaimed = false
    }
    private class Order(val productCode: String, val checkoutUrl: String)
    private class Challenge(val id: String, val purpose: String, val installationId: String, val fingerprint: String, val payload: String, val expiresAt: Long)
    private class Login(val id: String, val userId: String, var access: String, var accessExp: Long, var refresh: String, var refreshExp: Long)
    private class Space(val id: String, val kind: String, val name: String, val publicCode: String, val ownerUserId: String, val createdAt: Long) {
        var status = "active"
        var updatedAt = createdAt
        val members = LinkedHashMap<String, Long>()
    }
    private class Room(val id: String, val space: Space, val joinCode: String, val createdByUserId: String, val startedAt: Long) {
        val rtcRoomName get() = "room_$id"
        var status = "open"
        val members = LinkedHashMap<String, Member>()
    }
    private class Member(val userId: String, val role: String, val firstJoinedAt: Long) {
        var status = "joined"
        var lastJoinedAt = firstJoinedAt
        var lastSeenAt = firstJoinedAt
        var reconnectCount = 0
        var voice = false
        var voiceAt = 0L
        var aloneSince: Long? = null
    }
    private class PrivatePair(val id: String, val room: Room, val pilotUserId: String, val passengerUserId: String, val createdAt: Long) {
        var status = "active"
        var updatedAt = createdAt
        var closedAt: Long? = null
        var closeReason: String? = null
    }

    private val users = LinkedHashMap<String, User>()
    private val challenges = HashMap<String, Challenge>()
    private val logins = HashMap<String, Login>()
    private val spaces = LinkedHashMap<String, Space>()
    private val spaceRequests = HashMap<String, Space>()
    private val rooms = LinkedHashMap<String, Room>()
    private val pairs = LinkedHashMap<String, PrivatePair>()
    private val pairRequests = HashMap<String, PrivatePair>()
    private val tickets = HashMap<String, Ticket>()
    private val orders = HashMap<String, Order>()

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            200 to route(exchange)
        } catch (fail: Fail) {
            fail.status to GenericActionResponse(ok = false, error = ApiError(fail.code))
        } catch (e: Exception) {
            400 to GenericActionResponse(ok = false, error = ApiError("BAD_REQUEST"))
        }
        send(exchange, status, gson.toJson(reply))
    }

    private fun send(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun route(exchange: HttpExchange): Any {
        val parts = exchange.requestURI.path.trim('/').split('/')
        if (parts.size == 2 && parts[0] == "invito") return download(parts[1])
        // The id in v1/communication-*/{id}/action
        val id = if (parts.size == 4 && parts[1].startsWith("communication-")) parts[2] else ""
        val template = if (id.isEmpty()) parts.joinToString("/") else parts.toMutableList().also { it[2] = "{id}" }.joinToString("/")
        return when ("${exchange.requestMethod} $template") {
            "POST v1/auth/challenge" -> challenge(body(exchange))
            "POST v1/auth/register/complete" -> register(body(exchange))
            "POST v1/auth/login/complete" -> login(body(exchange))
            "POST v1/auth/session/refresh" -> refresh(body(exchange))
            "GET v1/communication-spaces" -> listSpaces(user(exchange))
            "POST v1/communication-spaces" -> createSpace(user(exchange), body(exchange))
            "POST v1/communication-spaces/{id}/sessions" -> openSession(user(exchange), id)
            "POST v1/communication-sessions/join" -> join(user(exchange), body(exchange))
            "POST v1/communication-sessions/{id}/rtc-token" -> rtcToken(user(exchange), id)
            "POST v1/communication-spaces/{id}/end" -> endSpace(user(exchange), id, "ride")
            "POST v1/communication-spaces/{id}/delete" -> endSpace(user(exchange), id, "group")
            "POST v1/communication-sessions/{id}/voice-state" -> voiceState(user(exchange), id, body(exchange))
            "POST v1/communication-sessions/{id}/heartbeat" -> heartbeat(user(exchange), id)
            "GET v1/communication-sessions/{id}/participants" -> participants(user(exchange), id)
            "POST v1/communication-sessions/{id}/leave" -> leave(user(exchange), id)
            "POST v1/communication-sessions/{id}/close" -> closeSession(user(exchange), id)
            "POST v1/communication-sessions/{id}/private-pairs" -> createPair(user(exchange), id, body(exchange))
            "GET v1/communication-sessions/{id}/private-pair" -> activePair(user(exchange), id)
            "POST v1/communication-private-pairs/{id}/rtc-token" -> pairRtcToken(user(exchange), id)
            "POST v1/communication-private-pairs/{id}/close" -> closePair(user(exchange), id)
            "GET v1/usage/me" -> usage(user(exchange))
            "GET v1/credits/me" -> walletHistory(user(exchange))
            "GET v1/credits/catalog" -> TvCreditCatalogResponse(ok = true, data = TvCreditCatalogData(PRODUCTS))
            "POST v1/credits/checkout" -> checkout(user(exchange), body(exchange))
            "GET v1/friends/me" -> friends(user(exchange))
            "GET v1/points/install/lookup" -> lookup(exchange.requestURI.query.orEmpty().split('&').first { it.startsWith("ticket=") }.removePrefix("ticket="))
            "POST v1/points/install/claim" -> claimInstall(user(exchange), body<TvPointClaimRequest>(exchange).ticket)
            "POST v1/friends/install/claim" -> claimFriend(user(exchange), body<TvFriendClaimRequest>(exchange).ticket)
            else -> throw Fail(404, "NOT_FOUND")
        }
    }

    private inline fun <reified T> body(exchange: HttpExchange): T =
        gson.fromJson(InputStreamReader(exchange.requestBody, Charsets.UTF_8), T::class.java)

    private fun now() = System.currentTimeMillis() / 1000

    private fun randomId(prefix: String) = prefix + BigInteger(64, random).toString(16)

    private fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })

    private fun code(length: Int) = String(CharArray(length) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] })

    // Auth

    private fun challenge(request: AuthChallengeRequest): AuthChallengeResponse {
        if (request.purpose != "register" && request.purpose != "login") throw Fail(400, "AUTH_PURPOSE_INVALID")
        val known = users.values.any { it.installationId == request.installationId }
        if (request.purpose == "register" && known) throw Fail(409, "INSTALLATION_ALREADY_REGISTERED")
        if (request.purpose == "login" && !known) throw Fail(404, "INSTALLATION_NOT_REGISTERED")
        val id = randomId("chl_")
        val nonce = token()
        val text = "brasario-auth-v1|${request.purpose}|$id|${request.installationId}|${request.keyFingerprintSha256}|$nonce"
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
        val challenge = Challenge(id, request.purpose, request.installationId, request.keyFingerprintSha256, payload, now() + challengeSeconds)
        challenges[id] = challenge
        return AuthChallengeResponse(ok = true, data = AuthChallengeData(id, challenge.purpose, nonce, challenge.expiresAt, payload))
    }

    /** Takes the challenge once and checks that it was made for this installation and key. */
    private fun takeChallenge(id: String, purpose: String, installationId: String, fingerprint: String): Challenge {
        val challenge = challenges.remove(id) ?: throw Fail(401, "AUTH_CHALLENGE_INVALID")
        if (challenge.expiresAt <= now()) throw Fail(401, "AUTH_CHALLENGE_EXPIRED")
        if (challenge.purpose != purpose || challenge.installationId != installationId || challenge.fingerprint != fingerprint) {
            throw Fail(401, "AUTH_CHALLENGE_MISMATCH")
        }
        return challenge
    }

    private fun verify(publicKeyX963: ByteArray, payload: String, signatureB64Url: String) {
        val valid = try {
            val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
                .getParameterSpec(ECParameterSpec::class.java)
            val point = ECPoint(BigInteger(1, publicKeyX963.copyOfRange(1, 33)), BigInteger(1, publicKeyX963.copyOfRange(33, 65)))
            val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(payload.toByteArray())
                verify(Base64.getUrlDecoder().decode(signatureB64Url))
            }
        } catch (_: Exception) {
            false
        }
        if (!valid) throw Fail(401, "SIGNATURE_INVALID")
    }

    private fun fingerprint(publicKeyX963: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(publicKeyX963).joinToString("") { "%02x".format(it) }

    private fun register(request: RegisterCompleteRequest): AuthCompleteResponse {
        val challenge = takeChallenge(request.challengeId, "register", request.installationId, request.keyFingerprintSha256)
        val publicKey = Base64.getUrlDecoder().decode(request.publicKeyX963B64Url)
        if (publicKey.size != 65 || publicKey[0] != 4.toByte()) throw Fail(400, "PUBLIC_KEY_INVALID")
        if (fingerprint(publicKey) != request.keyFingerprintSha256) throw Fail(400, "KEY_FINGERPRINT_MISMATCH")
        verify(publicKey, challenge.payload, request.signatureB64Url)
        if (users.values.any { it.installationId == request.installationId }) throw Fail(409, "INSTALLATION_ALREADY_REGISTERED")
        if (request.displayName.isBlank()) throw Fail(400, "DISPLAY_NAME_REQUIRED")
        val user = User(randomId("usr_"), request.displayName.trim(), "BR-" + code(6), request.installationId, publicKey, code(8))
        user.lots += Lot("welcome_5h", "", 5 * 3600L, now())
        // A ticket from an invite link makes the new user that inviter's friend.
        user.invitedBy = tickets[request.friendInstallTicket]?.inviterId
        users[user.id] = user
        return signedIn(user)
    }

    private fun login(request: LoginCompleteRequest): AuthCompleteResponse {
        val challenge = takeChallenge(request.challengeId, "login", request.installationId, request.keyFingerprintSha256)
        val user = users.values.firstOrNull { it.installationId == request.installationId } ?: throw Fail(404, "INSTALLATION_NOT_REGISTERED")
        if (fingerprint(user.publicKey) != request.keyFingerprintSha256) throw Fail(401, "KEY_FINGERPRINT_MISMATCH")
        verify(user.publicKey, challenge.payload, request.signatureB64Url)
        return signedIn(user)
    }

    private fun signedIn(user: User): AuthCompleteResponse {
        val now = now()
        val login = Login(randomId("ses_"), user.id, token(), now + accessTokenSeconds, token(), now + refreshTokenSeconds)
        logins[login.id] = login
        return AuthCompleteResponse(
            ok = true,
            data = AuthCompleteData(
                user = BrasaRioUser(user.id, user.displayName, "active", user.supportCode),
                device = BrasaRioDevice(randomId("dev_"), user.installationId, "android"),
                session = sessionView(login)
            )
        )
    }

    private fun sessionView(login: Login) = BrasaRioSession(login.id, login.access, login.accessExp, login.refresh, login.refreshExp)

    /** The refresh token is single use: each refresh rotates both tokens. */
    private fun refresh(request: RefreshSessionRequest): RefreshSessionResponse {
        val login = logins[request.sessionId]
        if (login == null || login.refresh != request.refreshToken || login.refreshExp <= now()) throw Fail(401, "REFRESH_TOKEN_INVALID")
        val now = now()
        login.access = token()
        login.accessExp = now + accessTokenSeconds
        login.refresh = token()
        login.refreshExp = now + refreshTokenSeconds
        return RefreshSessionResponse(ok = true, data = RefreshSessionData(sessionView(login)))
    }

    private fun user(exchange: HttpExchange): User {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val login = logins.values.firstOrNull { it.access == bearer && it.accessExp > now() } ?: throw Fail(401, "ACCESS_TOKEN_INVALID")
        return users.getValue(login.userId)
    }

    // Spaces and sessions

    private fun spaceView(space: Space, viewer: User) = CommunicationSpace(
        id = space.id,
        kind = space.kind,
        name = space.name,
        publicCode = space.publicCode,
        status = space.status,
        ownerUserId = space.ownerUserId,
        isOwner = space.ownerUserId == viewer.id,
        createdAt = space.createdAt,
        updatedAt = space.updatedAt,
        membership = space.members[viewer.id]?.let { CommunicationSpaceMembership(role(space, viewer), "active", it) },
        session = openRoom(space)?.let { roomView(it, viewer) }
    )

    private fun roomView(room: Room, viewer: User) = CommunicationSession(
        id = room.id,
        status = room.status,
        joinCode = room.joinCode,
        rtcRoomName = room.rtcRoomName,
        activeParticipants = room.members.values.count { it.status == "joined" },
        startedAt = room.startedAt,
        createdByUserId = room.createdByUserId,
        membership = room.members[viewer.id]?.let { CommunicationSessionMembership(it.role, it.status, it.lastSeenAt) }
    )

    private fun role(space: Space, user: User) = if (space.ownerUserId == user.id) "owner" else "member"

    private fun openRoom(space: Space) = rooms.values.firstOrNull { it.space == space && it.status == "open" }

    /** A repeated clientRequestId is a replay of the first request, not a second space. */
    private fun createSpace(user: User, request: CommunicationSpaceRequest): CommunicationResponse {
        spaceRequests["${user.id}/${request.clientRequestId}"]?.let {
            return CommunicationResponse(ok = true, data = CommunicationData(space = spaceView(it, user), idempotentReplay = true))
        }
        if (request.kind != "ride" && request.kind != "group") throw Fail(400, "COMMUNICATION_KIND_INVALID")
        if (request.name.isBlank()) throw Fail(400, "COMMUNICATION_NAME_REQUIRED")
        val space = Space(randomId("spc_"), request.kind, request.name.trim(), code(8), user.id, now())
        space.members[user.id] = space.createdAt
        spaces[space.id] = space
        spaceRequests["${user.id}/${request.clientRequestId}"] = space
        return CommunicationResponse(ok = true, data = CommunicationData(space = spaceView(space, user), idempotentReplay = false))
    }

    private fun listSpaces(user: User) = CommunicationSpacesResponse(
        ok = true,
        data = CommunicationSpacesData(now(), spaces.values.filter { it.status == "active" && user.id in it.members }.map { spaceView(it, user) })
    )

    /** One open session a space: opening again answers the open one. */
    private fun openSession(user: User, spaceId: String): CommunicationResponse {
        val space = spaces[spaceId] ?: throw Fail(404, "SPACE_NOT_FOUND")
        if (space.status != "active") throw Fail(409, "SPACE_NOT_ACTIVE")
        if (user.id !in space.members) throw Fail(403, "SPACE_ACCESS_DENIED")
        val room = openRoom(space) ?: Room(randomId("cs_"), space, code(6), user.id, now()).also { rooms[it.id] = it }
        return CommunicationResponse(ok = true, data = CommunicationData(space = spaceView(space, user), session = roomView(room, user)))
    }

    private fun join(user: User, request: JoinCommunicationSessionRequest): CommunicationResponse {
        val room = rooms.values.firstOrNull { it.status == "open" && it.joinCode == request.joinCode.trim().uppercase() }
            ?: throw Fail(404, "SESSION_JOIN_CODE_INVALID")
        val now = now()
        val earlier = room.members[user.id]
        val member = earlier ?: Member(user.id, role(room.space, user), now).also { room.members[user.id] = it }
        if (earlier != null) {
            member.reconnectCount += 1
            member.lastJoinedAt = now
        }
        member.status = "joined"
        member.lastSeenAt = now
        room.space.members.putIfAbsent(user.id, now)
        return CommunicationResponse(
            ok = true,
            data = CommunicationData(
                space = spaceView(room.space, user),
                session = roomView(room, user),
                membership = CommunicationMembership(member.role, member.status, member.firstJoinedAt, member.lastJoinedAt, member.reconnectCount, earlier != null)
            )
        )
    }

    /** The session and the caller's membership in it, which must be joined. */
    private fun member(user: User, sessionId: String): Pair<Room, Member> {
        val room = rooms[sessionId] ?: throw Fail(404, "SESSION_NOT_FOUND")
        if (room.status != "open") throw Fail(409, "SESSION_NOT_OPEN")
        val member = room.members[user.id]?.takeIf { it.status == "joined" } ?: throw Fail(403, "SESSION_MEMBERSHIP_REQUIRED")
        return room to member
    }

    private fun rtcToken(user: User, sessionId: String): RtcTokenResponse {
        val (room, _) = member(user, sessionId)
        return RtcTokenResponse(ok = true, data = rtcData("session", room.rtcRoomName, user, sessionId = room.id))
    }

    private fun rtcData(channelType: String, channelName: String, user: User, sessionId: String? = null, pairId: String? = null, pairRole: String? = null): RtcTokenData {
        val now = now()
        return RtcTokenData(
            provider = "standin",
            channelType = channelType,
            pairId = pairId,
            pairRole = pairRole,
            sessionId = sessionId,
            channelName = channelName,
            userAccount = user.id,
            token = token(),
            tokenIssuedAt = now,
            tokenExpiresAt = now + rtcTokenSeconds,
            tokenTtlSeconds = rtcTokenSeconds,
            permissions = RtcPermissions(joinChannel = true, publishAudio = true, publishVideo = false, publishData = false)
        )
    }

    /**
     * Billing is active while two or more voices are in. A voice alone counts its alone seconds;
     * past the warning threshold it is told how long it has left, past the leave threshold to leave.
     */
    private fun voiceState(user: User, sessionId: String, request: VoiceStateRequest): VoiceStateResponse {
        val (room, member) = member(user, sessionId)
        if (request.event != "joined" && request.event != "heartbeat" && request.event != "left") throw Fail(400, "VOICE_EVENT_INVALID")
        val now = now()
        // Billed voice time: since the member's last voice event, while two or more voices were in.
        val billed = room.members.values.count { it.voice } >= 2
        if (member.voice && billed) user.usedSeconds += now - member.voiceAt
        member.voice = request.event != "left"
        member.voiceAt = now
        member.lastSeenAt = now
        val billing = room.members.values.count { it.voice } >= 2
        if (billing && !billed) room.members.values.forEach { it.voiceAt = now }
        if (billing) room.members.values.forEach { it.aloneSince = null }
        if (!member.voice) member.aloneSince = null
        val groupRemainsOpen = room.space.kind == "group"
        val aloneSeconds = if (billing || !member.voice) null else now - (member.aloneSince ?: now.also { member.aloneSince = it })
        val info = when {
            !member.voice -> VoiceStateInfo(status = "left", billingActive = billing)
            aloneSeconds == null -> VoiceStateInfo(status = "active", billingActive = true)
            aloneSeconds >= aloneLeaveAfterSeconds -> {
                member.voice = false
                VoiceStateInfo("alone", "leave", false, "ALONE_TIMEOUT", aloneSeconds, 0, groupRemainsOpen)
            }
            aloneSeconds >= aloneWarnAfterSeconds ->
                VoiceStateInfo("alone", null, false, "ALONE", aloneSeconds, aloneLeaveAfterSeconds - aloneSeconds, groupRemainsOpen)
            else -> VoiceStateInfo(status = "alone", billingActive = false, reason = "ALONE", aloneSeconds = aloneSeconds)
        }
        return VoiceStateResponse(ok = true, data = VoiceStateData(room.id, info))
    }

    private fun heartbeat(user: User, sessionId: String): GenericActionResponse {
        member(user, sessionId).second.lastSeenAt = now()
        return GenericActionResponse(ok = true)
    }

    /** The joined members, online while seen within the presence window. */
    private fun participants(user: User, sessionId: String): CommunicationParticipantsResponse {
        val (room, _) = member(user, sessionId)
        val now = now()
        val joined = room.members.values.filter { it.status == "joined" }.map {
            val since = now - it.lastSeenAt
            CommunicationParticipant(
                userId = it.userId,
                displayName = users.getValue(it.userId).displayName,
                role = it.role,
                status = it.status,
                firstJoinedAt = it.firstJoinedAt,
                lastJoinedAt = it.lastJoinedAt,
                lastSeenAt = it.lastSeenAt,
                reconnectCount = it.reconnectCount,
                presence = ParticipantPresence(online = since <= presenceWindowSeconds, secondsSinceLastSeen = since)
            )
        }
        return CommunicationParticipantsResponse(
            ok = true,
            data = CommunicationParticipantsData(spaceView(room.space, user), roomView(room, user), presenceWindowSeconds.toInt(), joined)
        )
    }

    private fun leave(user: User, sessionId: String): GenericActionResponse {
        val (room, member) = member(user, sessionId)
        member.status = "left"
        member.voice = false
        pairs.values.filter { it.room == room && it.status == "active" && user.id in listOf(it.pilotUserId, it.passengerUserId) }
            .forEach { closePair(it, "member_left") }
        return GenericActionResponse(ok = true)
    }

    private fun closeSession(user: User, sessionId: String): GenericActionResponse {
        val room = rooms[sessionId] ?: throw Fail(404, "SESSION_NOT_FOUND")
        if (room.space.ownerUserId != user.id) throw Fail(403, "SPACE_OWNER_REQUIRED")
        if (room.status != "open") throw Fail(409, "SESSION_NOT_OPEN")
        closeRoom(room, "session_closed")
        return GenericActionResponse(ok = true)
    }

    /** Ends a ride or deletes a group: owner only, and only a space of that kind. */
    private fun endSpace(user: User, spaceId: String, kind: String): GenericActionResponse {
        val space = spaces[spaceId]?.takeIf { it.status == "active" } ?: throw Fail(404, "SPACE_NOT_FOUND")
        if (space.ownerUserId != user.id) throw Fail(403, "SPACE_OWNER_REQUIRED")
        if (space.kind != kind) throw Fail(409, if (kind == "ride") "SPACE_NOT_RIDE" else "SPACE_NOT_GROUP")
        space.status = if (kind == "ride") "ended" else "deleted"
        space.updatedAt = now()
        openRoom(space)?.let { closeRoom(it, space.status) }
        return GenericActionResponse(ok = true)
    }

    private fun closeRoom(room: Room, reason: String) {
        room.status = "closed"
        room.members.values.forEach { it.status = "left"; it.voice = false }
        pairs.values.filter { it.room == room && it.status == "active" }.forEach { closePair(it, reason) }
    }

    // Private pairs

    private fun pairView(pair: PrivatePair, viewer: User) = CommunicationPrivatePair(
        id = pair.id,
        sessionId = pair.room.id,
        status = pair.status,
        rtcRoomName = "pair_${pair.id}",
        pairRole = if (pair.pilotUserId == viewer.id) "pilot" else "passenger",
        pilotUserId = pair.pilotUserId,
        passengerUserId = pair.passengerUserId,
        createdByUserId = pair.pilotUserId,
        createdAt = pair.createdAt,
        updatedAt = pair.updatedAt,
        closedAt = pair.closedAt,
        closeReason = pair.closeReason
    )

    /** One active pair a session, with a participant passenger; a repeated clientRequestId is a replay. */
    private fun createPair(user: User, sessionId: String, request: CreatePrivatePairRequest): PrivatePairResponse {
        val (room, _) = member(user, sessionId)
        pairRequests["${user.id}/${request.clientRequestId}"]?.let {
            return PrivatePairResponse(ok = true, data = PrivatePairData(room.id, pairView(it, user), idempotentReplay = true))
        }
        if (request.passengerUserId == user.id) throw Fail(400, "PRIVATE_PAIR_SELF")
        if (room.members[request.passengerUserId]?.status != "joined") throw Fail(409, "PRIVATE_PAIR_PASSENGER_NOT_PARTICIPANT")
        if (pairs.values.any { it.room == room && it.status == "active" }) throw Fail(409, "PRIVATE_PAIR_ALREADY_ACTIVE")
        val pair = PrivatePair(randomId("pp_"), room, user.id, request.passengerUserId, now())
        pairs[pair.id] = pair
        pairRequests["${user.id}/${request.clientRequestId}"] = pair
        return PrivatePairResponse(ok = true, data = PrivatePairData(room.id, pairView(pair, user), idempotentReplay = false))
    }

    private fun activePair(user: User, sessionId: String): PrivatePairResponse {
        val (room, _) = member(user, sessionId)
        val pair = pairs.values.firstOrNull { it.room == room && it.status == "active" && user.id in listOf(it.pilotUserId, it.passengerUserId) }
        return PrivatePairResponse(ok = true, data = PrivatePairData(room.id, pair?.let { pairView(it, user) }))
    }

    /** An active pair that the caller is one of the two members of. */
    private fun pairOf(user: User, pairId: String): PrivatePair {
        val pair = pairs[pairId] ?: throw Fail(404, "PRIVATE_PAIR_NOT_FOUND")
        if (user.id != pair.pilotUserId && user.id != pair.passengerUserId) throw Fail(403, "PRIVATE_PAIR_MEMBERSHIP_REQUIRED")
        if (pair.status != "active") throw Fail(409, "PRIVATE_PAIR_NOT_ACTIVE")
        return pair
    }

    private fun pairRtcToken(user: User, pairId: String): RtcTokenResponse {
        val pair = pairOf(user, pairId)
        val view = pairView(pair, user)
        return RtcTokenResponse(ok = true, data = rtcData("private_pair", view.rtcRoomName!!, user, pair.room.id, pair.id, view.pairRole))
    }

    private fun closePair(user: User, pairId: String): GenericActionResponse {
        closePair(pairOf(user, pairId), "closed_by_member")
        return GenericActionResponse(ok = true)
    }

    private fun closePair(pair: PrivatePair, reason: String) {
        pair.status = "closed"
        pair.updatedAt = now()
        pair.closedAt = pair.updatedAt
        pair.closeReason = reason
    }

    // Hours, credits and friends

    /** The lots in purchase order, the used time consumed from the oldest first. */
    private fun lots(user: User): List<TvWalletLot> {
        var used = user.usedSeconds
        return user.lots.sortedBy { it.createdAt }.map { lot ->
            val remaining = lot.seconds - minOf(used, lot.seconds)
            used -= lot.seconds - remaining
            TvWalletLot(lot.productCode, lot.tier, lot.seconds, remaining, if (remaining > 0) "available" else "exhausted", lot.createdAt, isGift = false)
        }
    }

    private fun usage(user: User): UsageResponse {
        val lots = lots(user)
        val allowance = lots.sumOf { it.creditedSeconds }
        val remaining = lots.sumOf { it.remainingSeconds }
        // The plan and tier of the lot now being consumed.
        val current = lots.firstOrNull { it.remainingSeconds > 0 }
        val activeSessions = rooms.values.count { it.status == "open" && it.members[user.id]?.status == "joined" }
        return UsageResponse(
            ok = true,
            data = UsageData(
                supportCode = user.supportCode,
                planCode = current?.productCode,
                usage = UsageCounters(allowance - remaining, allowance, remaining, remaining == 0L, activeSessions),
                currentTier = current?.tier?.takeIf { it.isNotEmpty() },
                accountingMode = "prepaid"
            )
        )
    }

    private fun walletHistory(user: User): TvWalletHistoryResponse {
        return TvWalletHistoryResponse(ok = true, data = TvWalletHistory(lots(user), totalGiftSeconds = 0, remainingGiftSeconds = 0))
    }

    /** An order and its checkout link; the same order id answers the same link. Nothing is ever paid. */
    private fun checkout(user: User, request: TvCreditCheckoutRequest): TvCreditCheckoutResponse {
        val product = PRODUCTS.firstOrNull { it.code == request.productCode && it.purchasable } ?: throw Fail(404, "PRODUCT_NOT_FOUND")
        if (request.orderId.isBlank()) throw Fail(400, "ORDER_ID_REQUIRED")
        // The link only takes the form of a Stripe Checkout address: its session id is a random
        // local token, and no session is ever created with Stripe, so unlike a real checkout it
        // leads to no payment that could be made.
        val order = orders.getOrPut("${user.id}/${request.orderId}") { Order(product.code, "https://checkout.stripe.com/c/pay/cs_standin_${token()}") }
        if (order.productCode != product.code) throw Fail(409, "ORDER_ID_CONFLICT")
        return TvCreditCheckoutResponse(ok = true, data = TvCreditCheckoutData(order.checkoutUrl))
    }

    private fun friends(user: User): TvFriendInfoResponse {
        return TvFriendInfoResponse(
            ok = true,
            data = TvFriendInfo(
                code = user.inviteCode,
                link = "${baseUrl}invito/${user.inviteCode}",
                friends = users.values.count { it.invitedBy == user.id },
                // Nothing is paid here: no friend has bought, so no gift hours.
                totalGiftSeconds = 0,
                remainingGiftSeconds = 0,
                downloadStarts = user.downloadStarts,
                buyers = 0
            )
        )
    }

    /** The invite link's download page: counts a download start and issues a ticket for that inviter. */
    private fun download(inviteCode: String): Any {
        val inviter = users.values.firstOrNull { it.inviteCode == inviteCode } ?: throw Fail(404, "INVITE_NOT_FOUND")
        inviter.downloadStarts += 1
        val ticket = "TVI1_" + token()
        tickets[ticket] = Ticket(inviter.id)
        return mapOf("ok" to true, "data" to mapOf("ticket" to ticket))
    }

    private fun lookup(ticket: String): Any {
        val inviter = users.getValue((tickets[ticket] ?: throw Fail(404, "TICKET_NOT_FOUND")).inviterId)
        return mapOf("ok" to true, "data" to mapOf("displayName" to inviter.displayName))
    }

    private fun claimInstall(user: User, ticket: String): GenericActionResponse {
        val claim = tickets[ticket] ?: throw Fail(404, "TICKET_NOT_FOUND")
        if (claim.installClaimed) throw Fail(409, "TICKET_ALREADY_CLAIMED")
        claim.installClaimed = true
        return GenericActionResponse(ok = true)
    }

    /** A friend claim makes the caller the inviter's friend, unless someone invited them already. */
    private fun claimFriend(user: User, ticket: String): GenericActionResponse {
        val claim = tickets[ticket] ?: throw Fail(404, "TICKET_NOT_FOUND")
        if (claim.inviterId == user.id) throw Fail(409, "FRIEND_SELF_INVITE")
        if (claim.friendClaimed) throw Fail(409, "TICKET_ALREADY_CLAIMED")
        claim.friendClaimed = true
        if (user.invitedBy == null) user.invitedBy = claim.inviterId
        return GenericActionResponse(ok = true)
    }

    private companion object {
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        const val SITE_PASSWORD = "standin"

        /** The products the app names, with the stand-in's own prices. */
        val PRODUCTS = listOf(
            TvCreditProduct("base_12h", "Base 12", "base", 990, 12 * 3600L, true),
            TvCreditProduct("base_150h", "Base 150", "base", 9900, 150 * 3600L, true),
            TvCreditProduct("plus_25h", "Plus 25", "plus", 1990, 25 * 3600L, true),
            TvCreditProduct("plus_320h", "Plus 320", "plus", 19900, 320 * 3600L, true),
            TvCreditProduct("top_50h", "Top 50", "top", 3490, 50 * 3600L, true),
            TvCreditProduct("top_660h", "Top 660", "top", 34900, 660 * 3600L, true),
        )

        /** The update site's key and self-signed certificate for 127.0.0.1, made once with the JDK's keytool. */
        val siteKeys: KeyStore by lazy {
            val file = File.createTempFile("standin-site", ".p12").apply { delete() }
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12",
                "-storepass", SITE_PASSWORD, "-alias", "site", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2"
            ).redirectErrorStream(true).start()
            val output = keytool.inputStream.readBytes()
            check(keytool.waitFor() == 0) { String(output) }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, SITE_PASSWORD.toCharArray()) } }.also { file.delete() }
        }
    }
}
