/*
 * Drives MainActivity's home screen through Compose semantics under Robolectric. Each test starts
 * from an empty project list, creates projects through the new-project dialog, then checks the
 * list, the delete confirmation or the screen a card leads to. The private helpers poll with
 * waitUntil, up to 30 seconds each, because list items, dialogs and enabled states appear only
 * after recomposition and background work. createProject chains these helpers so that it returns
 * only once the new card is composed.
 */
package app.cyrotix.capture

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home screen as MainActivity shows it: start, create, delete and open projects. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits until nodes matching [matcher] exist when [present] is true, or until none do when it
     * is false, so the same helper can also wait for a screen to go away.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) = compose.waitUntil(30_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** The screen is small: list items below it are composed only once scrolled to. */
    private fun scrollTo(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        // onNode needs exactly one scrollable container; while it or the target is missing the
        // call throws, runCatching turns that into false and the wait polls again.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
    }

    /** Clicks [text] once it is enabled: the last action's buttons stay off until it has ended. */
    private fun click(text: String) {
        // Polling the enabled state first keeps the click from landing on a disabled button, where
        // it would do nothing.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithText(text).assertIsEnabled() }.isSuccess }
        compose.onNodeWithText(text).performClick()
    }

    /** The card of [title]: its merged node holds the title, the scene and the badges. */
    private fun card(title: String, scene: String) = hasText(title) and hasText(scene) and hasText("0 FOTOS")

    /**
     * Needs the home list on screen; it returns only after the card with "0 FOTOS" is composed, so
     * the next step can act on it at once.
     */
    private fun createProject(title: String, scene: String) {
        scrollTo(hasText("Nou projecte"))
        compose.onNodeWithText("Nou projecte").performClick()
        // The dialog's single text field is the only node with a set-text action, which is how it
        // is found.
        compose.onNode(hasSetTextAction()).performTextInput(title)
        // The scene is chosen by clicking its label, so [scene] must match one of the dialog's
        // options exactly.
        compose.onNodeWithText(scene).performClick()
        click("Crea")
        scrollTo(card(title, scene))
    }

    @Test
    fun startShowsHome() {
        compose.onNodeWithText("Captura de Camp, Dron i 3DGS").assertIsDisplayed()
        scrollTo(hasText("0 projectes"))
        compose.onNodeWithText("Els teus projectes locals").assertIsDisplayed()
        compose.onNodeWithText("0 projectes").assertIsDisplayed()
    }

    @Test
    fun createTwoProjects() {
        createProject("Pont romà", "Monument")
        createProject("Façana nord", "Façana")
        // The count of two, plus both cards, shows that the second creation did not replace the
        // first.
        scrollTo(hasText("2 projectes"))
        scrollTo(card("Pont romà", "Monument"))
        compose.onNode(card("Pont romà", "Monument")).assertIsDisplayed()
        scrollTo(card("Façana nord", "Façana"))
        compose.onNode(card("Façana nord", "Façana")).assertIsDisplayed()
    }

    @Test
    fun deleteAfterConfirming() {
        createProject("Talús", "Terreny / Topografia")
        // Matched by content description; with a single project there is exactly one such icon.
        compose.onNode(hasContentDescription("Elimina el projecte")).performClick()
        compose.onNodeWithText("Vols eliminar el projecte?").assertIsDisplayed()
        click("Elimina")
        // The message is awaited before the count is read, since removal finishes asynchronously.
        waitFor(hasText("Projecte eliminat."))
        scrollTo(hasText("0 projectes"))
        compose.onNodeWithText("Talús").assertDoesNotExist()
    }

    @Test
    fun cardOpensProjectScreen() {
        createProject("Castell", "Edifici")
        compose.onNode(card("Castell", "Edifici")).performClick()
        // The home header vanishing shows the home screen was left; the title still existing shows
        // the opened screen belongs to this card.
        waitFor(hasText("Captura de Camp, Dron i 3DGS"), present = false)
        compose.onNodeWithText("Castell").assertExists()
    }

    @Test
    fun addCaptureOpensCamera() {
        createProject("Bust de bronze", "Escultura")
        compose.onNode(hasContentDescription("Afegeix captures")).performClick()
        // The camera's label names the project and its first pass.
        waitFor(hasText("Bust de bronze · passada 1"))
        compose.onNodeWithText("Captura de Camp, Dron i 3DGS").assertDoesNotExist()
    }
}
