/*
 * Draws a three-step onboarding wizard under a step bar, showing interests, suggestions or premium
 * according to the counter value. The forward callbacks write the counter to 1 or 2. The bar's
 * back action lowers the counter, or calls onBack when it is at 0. Categories picked in the first
 * step are passed as a copy to the second.
 */
package sanity.freeaudiobooks.activity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import audiobook.realmdata.AudiobookDataRealm

@Suppress("FunctionName")
internal class OnboardingWizardContent(
    private val counter: MutableState<Int>,
    private val onBack: () -> Unit,
    private val wizardState: WizardState,
    private val categories: SnapshotStateList<String>,
    private val selected: SnapshotStateList<AudiobookDataRealm>,
    private val premium: Boolean,
    private val onDone: () -> Unit,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(innerPadding)) {
            // Back is offered only below step 2; for example, counter 2 gives canGoBack false.
            WizardStepBar(
                step = readWizardCounter(counter),
                canGoBack = readWizardCounter(counter) < 2,
                onBack = { stepBackOrFinish(onBack, counter) },
                state = wizardState,
            )
            when (readWizardCounter(counter)) {
                0 -> InterestsStep(categories, wizardState, { setStepOne(counter) })
                // toList hands the suggestions step a copy of the current categories.
                1 -> SuggestionsStep(categories.toList(), selected, wizardState, { setStepTwo(counter) })
                else -> PremiumStep(premium, wizardState, onDone, onBack)
            }
        }
    }

    /**
     * Used as the bar's back action: above 0 it decrements the counter (1→0), otherwise it calls
     * finish.
     */
    private fun stepBackOrFinish(finish: () -> Unit, stepCounter: MutableState<Int>) {
        // Counter 1 becomes 0; at 0, finish runs instead, so this path never makes the counter
        // negative.
        if (readWizardCounter(stepCounter) > 0) writeWizardCounter(stepCounter, readWizardCounter(stepCounter) - 1) else finish()
    }

    private fun setStepOne(stepCounter: MutableState<Int>) { writeWizardCounter(stepCounter, 1) }

    private fun setStepTwo(stepCounter: MutableState<Int>) { writeWizardCounter(stepCounter, 2) }
}
