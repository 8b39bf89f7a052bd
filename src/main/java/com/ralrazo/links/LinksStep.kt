package com.ralrazo.links

// Steps of the links screen: the list of links, and adding one.
enum class LinksStep { List, Add }
