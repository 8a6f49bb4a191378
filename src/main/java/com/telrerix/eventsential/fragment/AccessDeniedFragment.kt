/*
 * Builds the locked-item screen from its arguments: onCreateView inflates the binding, puts the
 * title and subtitle strings into its two texts and tints the lock icon with the branding colour,
 * and onDestroyView drops the binding.
 */
package com.telrerix.eventsential.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.telrerix.eventsential.databinding.FragmentAccessDeniedBinding
import com.telrerix.eventsential.util.Extensions.showText

/**
 * Shows that an item is locked: its name ("Title") and how to get access ("Subtitle", may be null).
 */
class AccessDeniedFragment : BaseFragment() {
    private var _binding: FragmentAccessDeniedBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, while _binding is null.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAccessDeniedBinding.inflate(inflater, container, false)
        binding.largeText.text = arguments?.getString("Title")
        binding.smallText.showText(arguments?.getString("Subtitle"))
        binding.lock.setColorFilter(brandingColor)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing it lets the old view hierarchy be freed while the fragment itself lives on.
        _binding = null
    }
}
