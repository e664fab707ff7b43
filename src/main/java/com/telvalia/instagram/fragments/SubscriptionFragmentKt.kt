@file:JvmName("SubscriptionFragmentKt")

package com.telvalia.instagram.fragments

/**
 * Bundle keys read in onCreate. newInstance sets no arguments, so both params stay null.
 */
internal const val ARG_PARAM1 = "param1"

internal const val ARG_PARAM2 = "param2"
