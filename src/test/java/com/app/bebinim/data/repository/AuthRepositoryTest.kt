/*
 * Runs AuthRepository's register, login, getUser and refreshToken calls against BackendStandIn,
 * which is started once for the whole class. Each test builds its own email and username from a
 * random id, so accounts made by earlier tests never get in the way. The registered() and token()
 * helpers set up the account or token a test needs before the call under test. Successful calls
 * are checked through body().data, and failed ones by parsing errorBody() as ApiResponse and
 * comparing the HTTP codes.
 */
package com.app.bebinim.data.repository

import com.app.bebinim.data.model.ApiResponse
import com.app.bebinim.stubs.BackendStandIn
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.util.UUID

/** AuthRepository's four calls end to end against the backend stand-in. */
class AuthRepositoryTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            BackendStandIn.start()
        }
    }

    private val repo = AuthRepository()
    private val id = UUID.randomUUID().toString().take(8)
    private val email = "user$id@example.com"
    private val username = "user$id"

    private fun registered() = runBlocking { repo.register("Sara", email, username, "secret1") }

    /**
     * Registers and then logs in; login's data field is the token string, and the !! makes the
     * test fail at once if it is missing.
     */
    private fun token(): String = runBlocking {
        registered()
        repo.login(email, "secret1").body()!!.data!!
    }

    @Test
    fun registerCreatesAccount() {
        val body = registered().body()!!
        assertTrue(body.success)
        assertEquals(username, body.data!!.username)
        assertEquals(email, body.data!!.email)
    }

    @Test
    fun loginReturnsToken() = runBlocking {
        registered()
        val response = repo.login(email, "secret1")
        assertTrue(response.isSuccessful && response.body()!!.success)
        assertTrue(response.body()!!.data!!.isNotBlank())
    }

    @Test
    fun getUserReturnsTokensUser() = runBlocking {
        val user = repo.getUser(token()).body()!!.data!!
        assertEquals(username, user.username)
        assertEquals("Sara", user.name)
    }

    @Test
    fun refreshTokenGivesTokenGetUserAccepts() = runBlocking {
        val old = token()
        val fresh = repo.refreshToken(old).body()!!.data!!
        // A refresh must return a different token, and the next line checks that getUser still
        // accepts the new one.
        assertNotEquals(old, fresh)
        assertEquals(email, repo.getUser(fresh).body()!!.data!!.email)
    }

    @Test
    fun failuresComeBackWithMessage() = runBlocking {
        // Registering first takes both the email and the username, so the first two calls below
        // clash with an existing account.
        registered()
        val errors = listOf(
            repo.register("X", email, "other$id", "secret1"), // used email
            repo.register("X", "other$id@example.com", username, "secret1"), // used username
            repo.login(email, "wrong-password"),
            repo.getUser("no-such-token"),
            repo.refreshToken("no-such-token")
        )
        for (r in errors) {
            assertFalse(r.isSuccessful)
            // Retrofit leaves body() null on a failed response and puts the payload in
            // errorBody(), which is read once here and parsed with Gson.
            val body = Gson().fromJson(r.errorBody()!!.string(), ApiResponse::class.java)
            assertFalse(body.success)
            assertNotNull(body.message)
        }
        // The codes follow the order of the list: 409 for the two clashes, then 401 for the wrong
        // password and both unknown tokens.
        assertEquals(listOf(409, 409, 401, 401, 401), errors.map { it.code() })
    }
}
