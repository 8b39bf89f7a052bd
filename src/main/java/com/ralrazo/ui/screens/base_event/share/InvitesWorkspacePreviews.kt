package com.ralrazo.ui.screens.base_event.share
