package com.ralrazo.ui.new_event

import com.ralrazo.data.location.PhotonClient
import com.ralrazo.data.location.PhotonSearchResult
import com.ralrazo.location.GeoLocation

/** One forward geocode search for [q], biased towards [bias]. */
private suspend fun searchPlace(
    client: PhotonClient,
    q: String,
    bias: GeoLocation?,
): PhotonSearchResult = client.search(q, bias)
