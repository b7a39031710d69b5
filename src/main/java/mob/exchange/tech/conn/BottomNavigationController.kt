/*
 * Lets screens ask their host to show or hide bottom navigation.
 */
package mob.exchange.tech.conn

interface BottomNavigationController {

    fun showBottomNavigation()

    fun hideBottomNavigation()
}
