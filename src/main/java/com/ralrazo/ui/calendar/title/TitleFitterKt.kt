package com.ralrazo.ui.calendar.title
