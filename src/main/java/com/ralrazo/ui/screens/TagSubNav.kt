package com.ralrazo.ui.screens

import com.ralrazo.models.EventTag

/**
 * Navigation within the tags screen: the tag list, a new tag's form, or the
 * form editing an existing [EventTag].
 */
internal sealed interface TagSubNav {
    data object List : TagSubNav

    data object NewTag : TagSubNav
    /**
     * Only this case carries a tag; NewTag starts with no tag.
     */
    data class EditTag(val tag: EventTag) : TagSubNav

}
