/*
 * Tests the archive movie dialog in two ways. ArchiveMoviesDialogTest opens it from a real movie
 * lobby backed by BackendStandIn and takes the expected titles from the same JSON catalogue file,
 * so the checks follow that data. It also checks that picking a movie reaches a second member and
 * the player. ArchiveMoviesDialogRulesTest shows the dialog alone over four fixed movies, with an
 * onSearch lambda that filters by title, to check how the category menu and the search field
 * combine. Both find the grid as the scrollable node inside a dialog.
 */
package com.app.bebinim.ui.components

import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.media3.ui.PlayerView
import com.app.bebinim.*
import com.app.bebinim.data.model.ArchiveMovie
import com.app.bebinim.stubs.BackendStandIn
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The archive dialog through the movie lobby, against the stand-in's catalogue. */
@RunWith(RobolectricTestRunner::class)
class ArchiveMoviesDialogTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The relative path is resolved against the working directory of the test run; it is read
     * while the instance is built, so a missing file fails every test in the class.
     */
    private val catalogue = Gson().fromJson(File("stubs/backend/archive_movies.json").readText(), Array<ArchiveMovie>::class.java).toList()

    @Before fun backend() { BackendStandIn.start() }

    /**
     * Opens the playback-mode menu, picks the archive entry, and waits until the first catalogue
     * title shows, which means the list has loaded.
     */
    private fun openArchive() {
        rule.onNodeWithContentDescription("حالت پخش").performClick()
        rule.onNodeWithText("آرشیو فیلم").performClick()
        rule.waitForText(catalogue[0].title)
    }
    /**
     * hasScrollToIndexAction picks out the lazy grid, and the dialog ancestor keeps other
     * scrollable lists on the screen out of the match.
     */
    private fun grid() = rule.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog()))
    /**
     * Waits until the grid reports exactly n child nodes in its semantics tree.
     */
    private fun gridSize(n: Int) = rule.waitFor { grid().onChildren().fetchSemanticsNodes().size == n }

    @Test fun browseListsTheCatalogue() {
        rule.openLobby("movie")
        openArchive()
        // performScrollToNode fails if no item matches, so every catalogue title must be reachable
        // in the grid.
        catalogue.forEach { grid().performScrollToNode(hasText(it.title)) }
    }

    @Test fun searchNarrowsClearsAndShowsEmptyState() {
        rule.openLobby("movie")
        openArchive()
        val field = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextInput("harbour")
        // The lowercase query matches both capitalised "Harbour" titles, so the search ignores
        // case.
        gridSize(2)
        rule.onNodeWithText("The Quiet Harbour").assertExists()
        rule.onNodeWithText("Harbour Lights").assertExists()
        // The clear button is the clickable node inside the text field.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasSetTextAction())).performClick()
        // Only requires more than the two filtered results, because the lazy grid may not have
        // composed every item yet.
        rule.waitFor { grid().onChildren().fetchSemanticsNodes().size > 2 }
        catalogue.forEach { grid().performScrollToNode(hasText(it.title)) }
        // The field was just cleared, so the query is "zzz" alone, which matches no title and
        // brings up the empty-state text.
        field.performTextInput("zzz")
        rule.waitForText("فیلمی پیدا نشد")
    }

    @Test fun playSendsTheMovieToTheLobby() {
        // The guest joins and connects before the dialog opens, so it receives the broadcast pick.
        val guest = guestIn(rule.openLobby("movie"))
        openArchive()
        val movie = catalogue[2]
        grid().performScrollToNode(hasText(movie.title))
        rule.onNodeWithText(movie.title).performClick()
        // Picking a movie closes the dialog.
        rule.waitFor { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        // The guest view model lives outside the compose rule, so its state is awaited with
        // idleUntil.
        idleUntil { guest.selectedArchiveMovie.value == movie }
        assertEquals("archive", guest.receivedPlaybackMode.value)
        assertEquals(movie.videoUrl, guest.currentVideoUrl.value)
        assertEquals(movie.videoUrl, rule.lobbyViewModel().currentVideoUrl.value)
        rule.waitForText(movie.title)
        // Looks through the activity's view tree for the PlayerView and waits until its current
        // media item's URI matches the movie's videoUrl.
        rule.waitFor { playerView(rule.activity.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri.toString() == movie.videoUrl }
    }

    /**
     * Depth-first search that returns the first PlayerView found, or null if the tree has none.
     */
    private fun playerView(v: View): PlayerView? = v as? PlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }
}

/** Category menu and search rules of the dialog alone; onSearch narrows like the view model does. */
@RunWith(RobolectricTestRunner::class)
class ArchiveMoviesDialogRulesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Only id, title, the video URL, category and year are set; category may be null.
     */
    private fun movie(id: String, title: String, category: String?) = ArchiveMovie(id, title, null, null, "https://v/$id.mp4", null, category, 2020)
    /**
     * Beta and Gamma share a category, and Delta has none.
     */
    private val all = listOf(movie("a", "Alpha", "درام"), movie("b", "Beta", "کمدی"), movie("c", "Gamma", "کمدی"), movie("d", "Delta", null))
    private val shown = mutableStateOf(all)
    private val queries = mutableListOf<String>()

    @Before fun show() = rule.activity.setContent {
        // Records each query and then narrows to titles containing it, ignoring case; the other
        // two callbacks do nothing.
        ArchiveMoviesDialog(shown.value, { q -> queries += q; shown.value = all.filter { it.title.contains(q, true) } }, {}, {})
    }
    private fun choose(category: String) {
        rule.onNodeWithContentDescription("دسته\u200cبندی").performClick()
        rule.onNodeWithText(category).performClick()
    }
    private fun showing(vararg titles: String) {
        // Each listed title must appear exactly once and every other title not at all, so an extra
        // title also fails.
        all.forEach { rule.onAllNodesWithText(it.title).assertCountEquals(if (it.title in titles) 1 else 0) }
    }

    @Test fun categoryNarrowsTheGrid() {
        choose("کمدی")
        showing("Beta", "Gamma")
    }

    @Test fun categoryAndSearchCombineAndAllClears() {
        rule.onNodeWithContentDescription("دسته\u200cبندی").performClick()
        // Two movies share this category, but the menu lists it once, and Delta's null category
        // adds no entry.
        rule.onAllNodesWithText("کمدی").assertCountEquals(1) // distinct, null left out
        rule.onNodeWithText("درام").performClick()
        showing("Alpha")
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("ta")
        // "ta" matches Beta and Delta, and neither is in the chosen category, so the grid is
        // empty.
        rule.onNodeWithText("فیلمی پیدا نشد").assertExists()
        choose("همه دسته\u200cها")
        // With all categories, only the search applies: Beta and Delta.
        showing("Beta", "Delta")
        choose("کمدی")
        // The category and the search combine: of Beta and Delta, only Beta is in this category.
        showing("Beta")
        rule.onNode(hasClickAction() and hasAnyAncestor(hasSetTextAction())).performClick()
        // Clearing sends an empty query to onSearch, and the category filter stays, leaving Beta
        // and Gamma.
        assertEquals(listOf("ta", ""), queries)
        showing("Beta", "Gamma")
        // The clear button disappears once the field is empty.
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasSetTextAction())).assertCountEquals(0)
    }
}
