/*
 * Holds composable lambdas as single shared values. One renders LicencesContent as a preview with
 * the light sand palette, default and serif fonts, and a short fixed list of libraries and model
 * credits. The other supplies a fixed gap as a lazy-list item. Neither lambda keeps state of its
 * own.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.ralrazo.about.Licence
import com.ralrazo.about.ModelCredit
import com.ralrazo.about.ThirdPartyLibrary
import com.ralrazo.lightSandColors

object `ComposableSingletons$LicencesScreenKt` {
    /**
     * The two sample libraries cover different shapes of row: one has a licence and no website,
     * the other has an empty licence list and only a website. Both callbacks are no-ops wrapped in
     * remember, so the same lambda instances are passed to LicencesContent on each recomposition.
     */
    internal val licencesPreview: @Composable () -> Unit = {
        val p = lightSandColors
        LicencesContent(
            colors = p,
            inter = FontFamily.Default,
            headerFont = FontFamily.Serif,
            libraries = listOf(
                ThirdPartyLibrary(
                    coordinates = "androidx.activity:activity-compose",
                    name = "Activity Compose",
                    version = "1.9.3",
                    licences = listOf(
                        Licence(
                            name = "Apache-2.0",
                            url = "https://www.apache.org/licenses/LICENSE-2.0",
                        ),
                    ),
                    website = null,
                ),
                ThirdPartyLibrary(
                    coordinates = "net.zetetic:sqlcipher-android",
                    name = "sqlcipher-android",
                    version = "4.17.0",
                    licences = emptyList(),
                    website = "https://www.zetetic.net/sqlcipher/",
                ),
            ),
            modelCredits = listOf(
                ModelCredit(
                    name = "all-MiniLM-L6-v2",
                    by = "Nils Reimers and the sentence-transformers project",
                    usedFor = "Sentence embeddings behind tag matching and the neural colour model",
                    licence = "Apache-2.0",
                    licenceUrl = "https://www.apache.org/licenses/LICENSE-2.0",
                ),
            ),
            onBack = remember { {} },
            onOpen = remember { { _: String -> } },
        )
    }

    /**
     * Adds 120 dp of empty height. The LazyItemScope receiver lets it be passed directly as the
     * content of a lazy-list item.
     */
    internal val bottomGapItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(120.dp))
    }
}
