package com.app.bebinim

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.app.bebinim.data.websocket.ConnectionState
import com.app.bebinim.stubs.BackendStandIn
import com.app.bebinim.viewmodel.CreateLobbyState
import com.app.bebinim.viewmodel.LobbyViewModel
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicInteger

private val accounts = AtomicInteger()

/** A fresh account name, so tests sharing the stand-in never collide. */
fun uniqueName(prefix: String) = "$prefix${accounts.incrementAndGet()}t${System.nanoTime() % 1_000_000}"

/** Runs the main looper until [condition] holds, for work outside a compose rule. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Logs in, creates a lobby of [type] from the home screen and waits until it is connected. */
fun AppRule.openLobby(type: String): String {
    val name = uniqueName("host")
    logIn("$name@test.local", name)
    onAllNodesWithText(if (type == "movie") "ساخت لابی فیلم" else "ساخت لابی موزیک")[0].performClick()
    val model = lobbyViewModel()
    waitFor { model.connectionState.value is ConnectionState.Connected }
    return model.lobbyCode.value!!
}

/** A second member: its own account and view model, joined to [code] and connected. */
fun guestIn(code: String, name: String = "guest"): LobbyViewModel {
    BackendStandIn.start()
    val account = uniqueName(name)
    return LobbyViewModel().apply {
        authToken = BackendStandIn.registerAndLogin("$account@test.local", account, "secret12")
        joinLobby(code)
        idleUntil { createLobbyState.value is CreateLobbyState.Success }
        connect()
        idleUntil { connectionState.value is ConnectionState.Connected }
    }
}
