/*
 * Contract for views that can show and hide a loading state.
 */
package mob.exchange.tech.conn.views

interface BaseView {

    fun showLoading()

    fun hideLoading()

}
