/*
 * Gives every flow root the same frame layout and names R.id.root_container as the container for
 * its child screens.
 */
package mob.exchange.tech.conn.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.navigation.NavigationRootFragment

/**
 * Base of the flow roots: a plain frame whose child FragmentManager holds the flow's screens.
 */
abstract class BaseRootFragmentNavigation : NavigationRootFragment() {

    override val container: Int = R.id.root_container

    /**
     * attachToRoot is false because the fragment system adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_root_navigation, container, false)
}
