/*
 * Shows the selected event's about text in a full-screen text view, inflated through view binding
 * that is released in onDestroyView.
 */
package com.telrerix.eventsential.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.databinding.EventDescriptionFullscreenBinding

class EventDescriptionFragment : BaseFragment() {

    private var _binding: EventDescriptionFullscreenBinding? = null
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        _binding = EventDescriptionFullscreenBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // The text is set on every resume rather than in onCreateView, so it follows the currently
        // selected event; with no selected event it is set to null.
        binding.textView.text = ESApp.instance.getSelectedEvent()?.aboutContent
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
