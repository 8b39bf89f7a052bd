/*
 * Which data-source settings view is shown: the list, a blank form, or one source's form.
 */
package com.ralrazo.ui.screens

import com.ralrazo.datasource.FeedDataSource

sealed interface DataSourceSubNav {
    data object List : DataSourceSubNav
    data object NewDataSource : DataSourceSubNav
    data class EditDataSource(val source: FeedDataSource) : DataSourceSubNav
}
