/*
 * Runs login and registration requests and publishes each outcome through one AuthState flow. Each
 * public call goes through request, which sets Loading at once and then stores whatever the
 * launched coroutine returns. If the call throws, that value is an Error. Registration ends in the
 * same logIn step as a plain login, so both lead to Success with a token or to Error with the
 * server's message. Screens collect authState and call resetState to go back to Idle.
 */
package com.app.bebinim.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.bebinim.data.model.serverMessage
import com.app.bebinim.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Idle before any request and after resetState. Loading from the moment a request starts until its
 * coroutine assigns a result.
 */
sealed class AuthState {
    object Idle : AuthState()
    object Loading : AuthState()
    data class Success(val token: String) : AuthState()
    data class Error(val message: String) : AuthState()
}

/**
 * Login and registration for the login/register screens; Success carries the session token.
 */
class AuthViewModel : ViewModel() {
    // Built on first use, so the backend address setting is read when the first request is made.
    private val repository by lazy { AuthRepository() }

    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState

    fun login(email: String, password: String) = request { logIn(email, password) }

    /** Creates the account, then logs in with it. */
    fun register(name: String, email: String, username: String, password: String) = request {
        val response = repository.register(name, email, username, password)
        // Both the HTTP status and the body's success flag must be positive. A null body counts as
        // failure, and only then is the second, login request sent.
        if (response.isSuccessful && response.body()?.success == true) logIn(email, password)
        else AuthState.Error(response.serverMessage())
    }

    fun resetState() {
        _authState.value = AuthState.Idle
    }

    /**
     * Loading is set before launch so the screen sees it on the same frame. Two overlapping calls
     * each launch a coroutine, and whichever assigns last decides the final state.
     */
    private fun request(call: suspend () -> AuthState) {
        _authState.value = AuthState.Loading
        viewModelScope.launch {
            _authState.value = try {
                call()
            } catch (e: Exception) {
                Log.e(TAG, "Auth request failed", e)
                AuthState.Error("خطا در اتصال به سرور: ${e.message}")
            }
        }
    }

    private suspend fun logIn(email: String, password: String): AuthState {
        val response = repository.login(email, password)
        // The token is taken only when the body says success. A 2xx response with success false or
        // null data therefore still ends in Error.
        val token = response.body()?.takeIf { it.success }?.data
        return if (response.isSuccessful && token != null) AuthState.Success(token) else AuthState.Error(response.serverMessage())
    }

    private companion object {
        const val TAG = "AuthViewModel"
    }
}
