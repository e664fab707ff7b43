package com.telvalia.instagram.fragments

import org.json.JSONObject

/**
 * Implemented by the hosts of list screens; a tapped row hands over its JSON item.
 */
interface OnListFragmentInteractionListener {
    fun onListFragmentInteraction(item: JSONObject)
}
