package com.ralrazo.entitlements

// Base64-encoded Ed25519 public key for verifying grant signatures.
private const val GRANT_PUBLIC_KEY =
    "LPp2/F1hfEkSFCa+tkP9IaDI/wxQirc2J/KGGE0RCDo="
